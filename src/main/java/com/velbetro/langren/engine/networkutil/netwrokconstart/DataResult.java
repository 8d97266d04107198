/*
 * Integer result codes, one for each API name in CommonAPI with the same suffix. The values are
 * not consecutive: they run 1 to 9, then 16 to 19. Code must therefore compare against these
 * constants rather than derive a code from a position in the list.
 */
package com.velbetro.langren.engine.networkutil.netwrokconstart;

public class DataResult {
    /**
     * 游客获取个人信息
     */
    public static final int RESULT_WOLF_GETUSER = 1;
    /**
     * 添加好友
     */
    public static final int RESULT_WOLF_ADDFRIEND = 2;

    /**
     * 游客获取可赠送礼物列表
     */
    public static final int RESULT_WOLF_GIFTS = 3;
    /**
     * 用户发起异常退出
     */
    public static final int RESULT_WOLF_OUTROOM = 4;

    public static final int RESULT_WOLF_POIOPERATE = 5;

    /**
     * 游客给其他用户发起赠送礼物
     */
    public static final int RESULT_WOLF_GIVEGIFT = 6;
    /**
     * 游客赠送给其他用户禁言操作
     */
    public static final int RESULT_WOLF_FORBIDSAY = 7;
    /**
     * 创建房间
     */
    public static final int RESULT_WOLF_CREATEROOM = 8;
    /**
     * 游客随机加入房间
     */
    public static final int RESULT_WOLF_RANDOMJOINTALK = 9;
    /**
     * 游客加入指定房间
     */
    public static final int RESULT_WOLF_JOINTALKROOM = 16;

    /**
     * Pairs with CommonAPI.WOLF_CHECKINFO; 17 continues the run that begins at 16.
     */
    public static final int RESULT_WOLF_CHECKINFO  = 17;

    public static final int RESULT_WOLF_GETVERSION  = 18;
    /**从第三方网页进入App*/
    public static final int RESULT_WOLF_THIRD = 19;


}
