/*
 * Holds the API name strings, each the prefix "wolf." followed by an operation name. Every field
 * has a DataResult constant with the same suffix, such as WOLF_GIFTS and RESULT_WOLF_GIFTS. The
 * fields are public static but not final, so any code can reassign them, and later readers then
 * see the new string.
 */
package com.velbetro.langren.engine.networkutil.netwrokconstart;

public class CommonAPI {
    /**
     * 游客获取个人信息
     */
    public static String WOLF_GETUSER = "wolf.getUser";
    /**
     * 添加好友
     */
    public static String WOLF_ADDFRIEND = "wolf.addFriend";

    /**
     * 游客获取可赠送礼物列表
     */
    public static String WOLF_GIFTS = "wolf.gifts";
    /**
     * 用户发起异常退出
     */
    public static String WOLF_OUTROOM = "wolf.outRoom";
    /**
     * It pairs with DataResult.RESULT_WOLF_POIOPERATE, value 5.
     */
    public static String WOLF_POIOPERATE = "wolf.poiOperate";
    /**
     * 游客给其他用户发起赠送礼物
     */
    public static String WOLF_GIVEGIFT = "wolf.giveGift";
    /**
     * 游客赠送给其他用户禁言操作
     */
    public static String WOLF_FORBIDSAY = "wolf.forbidSay";
    /**
     * 创建房间
     */
    public static String WOLF_CREATEROOM = "wolf.createRoom";
    /**
     * 游客随机加入房间
     */
    public static String WOLF_RANDOMJOINTALK = "wolf.randomJoinTalk";
    /**
     * 游客加入指定房间
     */
    public static String WOLF_JOINTALKROOM = "wolf.joinTalkRoom";
    /**
     * 服务器通知结果
     */
    public static String WOLF_CHECKINFO  = "wolf.checkInfo";
    /**
     * 获取最新apk包信息
     */
    public static String WOLF_GETVERSION ="wolf.getVersion";
    /**
     * 从第三方网页进入App
     */
    public static String WOLF_THIRD ="wolf.third";



}
