/*
 * Maps a score to a tier shown as a star count and an icon. Three entry points repeat the same
 * thresholds: one returns both as a map, one returns only the icon drawable and one returns only
 * the count. Scores may arrive as a String or an Integer; each method parses them the same way and
 * reports failure with null or -1. The bands are at most 0, 1 to 99, 100 to 999, 1000 to 4999,
 * 5000 to 9999, 10000 to 29999, 30000 to 69999, 70000 to 99999, and 100000 or more, so changing
 * one method's bands means changing all three.
 */
package com.velbetro.langren.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.velbetro.langren.R;

import java.util.HashMap;

/**
 * 描述:根据积分定星级的工具类
 */

public class RatingUtils {

    /**
     * 根据积分计算星级,返回集合内容为starNum=星数，img=所对应的图标
     *
     * @param score 积分
     * @return 星级数
     */
    public static HashMap<String, Integer> getStarInfo(Object score) {
        int mScore;
        if (score instanceof String) {
            try {
                // Integer.parseInt does not trim, so " 100", "1.5" and a value beyond int range
                // such as "3000000000" all fail and give null.
                mScore = Integer.parseInt((String) score);
            } catch (Exception e) {
                return null;
            }
        } else if (score instanceof Integer) {
            mScore = (int) score;
        } else {
            // Any other type, including Long and null, gives null rather than a map.
            return null;
        }

        HashMap<String, Integer> star = new HashMap<>();
        // The map always holds the keys starNum and img. For example, 4500 falls in 1000 to 4999,
        // giving starNum 1 and img zuan.
        if (mScore <= 0) {
            star.put("starNum", 1);
            // Zero and negative scores get one star with the huihuo icon, which keeps them apart
            // from scores of 1 to 99.
            star.put("img", R.drawable.huihuo);
        } else if (mScore >= 1 && mScore < 100) {
            star.put("starNum", 1);
            star.put("img", R.drawable.honghuo);
        } else if (mScore >= 100 && mScore < 1000) {
            star.put("starNum", 2);
            star.put("img", R.drawable.honghuo);
        } else if (mScore >= 1000 && mScore < 5000) {
            star.put("starNum", 1);
            star.put("img", R.drawable.zuan);
        } else if (mScore >= 5000 && mScore < 10000) {
            star.put("starNum", 2);
            star.put("img", R.drawable.zuan);
        } else if (mScore >= 10000 && mScore < 30000) {
            star.put("starNum", 3);
            star.put("img", R.drawable.zuan);
        } else if (mScore >= 30000 && mScore < 70000) {
            star.put("starNum", 1);
            star.put("img", R.drawable.huangguan);
        } else if (mScore >= 70000 && mScore < 100000) {
            star.put("starNum", 2);
            star.put("img", R.drawable.huangguan);
        } else {
            // 100000 and above, up to Integer.MAX_VALUE, give three stars with huangguan.
            star.put("starNum", 3);
            star.put("img", R.drawable.huangguan);
        }
        return star;
    }

    /**
     * 根据积分计算星级
     *
     * @param score 积分
     * @return 星级图标
     */
    public static Drawable getStarDrawable(Context context, Object score) {
        Drawable star = null;
        int mScore;
        if (score instanceof String) {
            try {
                mScore = Integer.parseInt((String) score);
            } catch (Exception e) {
                return star;
            }
        } else if (score instanceof Integer) {
            mScore = (int) score;
        } else {
            return star;
        }
        // Only the icon is chosen here. Bands that share an icon differ only in star count, which
        // this method does not return, so 50 and 150 both give honghuo.
        if (mScore <= 0) {
            star = ContextCompat.getDrawable(context, R.drawable.huihuo);
        } else if (mScore >= 1 && mScore < 100) {
            star = ContextCompat.getDrawable(context, R.drawable.honghuo);
        } else if (mScore >= 100 && mScore < 1000) {
            star = ContextCompat.getDrawable(context, R.drawable.honghuo);
        } else if (mScore >= 1000 && mScore < 5000) {
            star = ContextCompat.getDrawable(context, R.drawable.zuan);
        } else if (mScore >= 5000 && mScore < 10000) {
            star = ContextCompat.getDrawable(context, R.drawable.zuan);
        } else if (mScore >= 10000 && mScore < 30000) {
            star = ContextCompat.getDrawable(context, R.drawable.zuan);
        } else if (mScore >= 30000 && mScore < 70000) {
            star = ContextCompat.getDrawable(context, R.drawable.huangguan);
        } else if (mScore >= 70000 && mScore < 100000) {
            star = ContextCompat.getDrawable(context, R.drawable.huangguan);
        } else {
            star = ContextCompat.getDrawable(context, R.drawable.huangguan);
        }
        return star;
    }

    /**
     * 根据积分计算星级
     *
     * @param score 积分
     * @return 星星数
     */
    public static int getStarCount(Object score) {
        int mScore;
        if (score instanceof String) {
            try {
                mScore = Integer.parseInt((String) score);
            } catch (Exception e) {
                // -1 marks unparsable input, which a caller can tell apart from a valid count of 1
                // to 3.
                return -1;
            }
        } else if (score instanceof Integer) {
            mScore = (int) score;
        } else {
            return -1;
        }

        // The count restarts at 1 each time the icon changes, so 250 gives 2, 2500 gives 1 and
        // 25000 gives 3.
        int star = 1;
        if (mScore <= 0) {
            star = 1;
        } else if (mScore >= 1 && mScore < 100) {
            star = 1;
        } else if (mScore >= 100 && mScore < 1000) {
            star = 2;
        } else if (mScore >= 1000 && mScore < 5000) {
            star = 1;
        } else if (mScore >= 5000 && mScore < 10000) {
            star = 2;
        } else if (mScore >= 10000 && mScore < 30000) {
            star = 3;
        } else if (mScore >= 30000 && mScore < 70000) {
            star = 1;
        } else if (mScore >= 70000 && mScore < 100000) {
            star = 2;
        } else {
            star = 3;
        }

        return star;
    }
}
