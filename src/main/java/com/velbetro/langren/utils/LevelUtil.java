/*
 * Maps an experience total to a level index, a label, progress text and a percentage using
 * LEVEL_EXP_TABLE, where entry i is the first exp that no longer counts as level i. Each method
 * scans for the first entry greater than exp and treats non-positive exp as no match.
 */
package com.velbetro.langren.utils;

public class LevelUtil {

    /**
     * 每个等级对应的经验，也就是等级所在的区间。比如1-28属于1级，29-66属于2级
     */
    private static int[] LEVEL_EXP_TABLE = new int[]{0, 29, 67, 114, 190, 285, 409, 580, 770, 998, 1283, 1615, 1995, 2423, 2907, 3477, 4142, 4883, 5691, 6527, 7401, 8332, 9329, 10393, 11581, 12835, 14155, 15542, 16996, 18516, 20102, 21755, 23475, 25261, 27113, 271130};

    /**
     * 根据经验获取等级
     *
     * @return 范围在0~35
     */
    public static int getLevel(int exp) {
        for (int i = 0; i < LEVEL_EXP_TABLE.length; i++) {
            // exp 28 stops at i=1 because 28 < 29, while exp 29 moves on to i=2 because 29 < 67.
            // exp at or above the last entry matches nothing and falls through to the return
            // below.
            if (exp > 0 && exp < LEVEL_EXP_TABLE[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 根据经验获取等级显示文字
     *
     * @return 形如"Lv.1"
     */
    public static String getLevelLabel(int exp) {
        for (int i = 0; i < LEVEL_EXP_TABLE.length; i++) {
            if (exp > 0 && exp < LEVEL_EXP_TABLE[i]) {
                return "Lv." + i;
            }
        }
        // Fallback for non-positive exp and for exp at or beyond the last table entry.
        return "Lv.1";
    }

    /**
     * 根据经验获取等级经验进度文字
     *
     * @return 形如"当前经验/升级所需经验"
     */
    public static String getLevelProgressText(int exp) {
        for (int i = 0; i < LEVEL_EXP_TABLE.length; i++) {
            if (exp > 0 && exp < LEVEL_EXP_TABLE[i]) {
                // i is at least 1 here because exp > 0 can never be less than entry 0, so i - 1 is
                // valid. For exp 50, i=2 gives "21/38".
                if (i < LEVEL_EXP_TABLE.length - 1) {
                    return (exp - LEVEL_EXP_TABLE[i - 1]) + "/" + (LEVEL_EXP_TABLE[i] - LEVEL_EXP_TABLE[i - 1]);
                } else {
                    // Only the last index reaches this, covering exp from 27113 to 271129.
                    return "等级已满";
                }
            }
        }
        return "0/29";
    }

    /**
     * 根据经验获取等级经验进度的百分比
     *
     * @return 范围在0~100
     */
    public static double getLevelProgressPercent(int exp) {
        for (int i = 0; i < LEVEL_EXP_TABLE.length; i++) {
            if (exp > 0 && exp < LEVEL_EXP_TABLE[i]) {
                if (i < LEVEL_EXP_TABLE.length - 1) {
                    double levelExp = (LEVEL_EXP_TABLE[i] - LEVEL_EXP_TABLE[i-1]);
                    if (exp - LEVEL_EXP_TABLE[i - 1] != 0) {
                        // levelExp is a double, so the division is not truncated. For exp 50: (50
                        // - 29) / 38.0 * 100 ≈ 55.26.
                        return (exp - LEVEL_EXP_TABLE[i - 1]) / levelExp * 100;
                    } else {
                        return 0;
                    }
                } else {
                    return 100;
                }
            }
        }
        return 0;
    }
}
