package com.velbetro.langren.activity.gameroom;

import com.velbetro.langren.R;

/**
 * Game constants: role definitions, phrase lists, mode definitions, etc.
 */
public class RoomConstants {

    // 游戏模式
    public static Object[][] modes = {{0, "学生专区"}, {1, "标准模式"}, {2, "烧脑模式"}};

    // 角色图标
    public static int[] roleIcons = {
        R.drawable.icon_langren,    // 狼人
        R.drawable.icon_cunming,    // 村民
        R.drawable.icon_nvwu,       // 女巫
        R.drawable.icon_lieren,     // 猎人
        R.drawable.icon_yuyanjia,   // 预言家
        R.drawable.icon_yehaizi,    // 野孩子
        R.drawable.icon_shushi,     // 术士
        R.drawable.icon_aishenbq    // 爱神
    };

    // 角色图标（另一套）
    public static int[] roleIconsAlt = {
        R.drawable.icon_langrena,   // 狼人
        R.drawable.icon_cunminga,   // 村民
        R.drawable.icon_nvwua,      // 女巫
        R.drawable.icon_lierena,    // 猎人
        R.drawable.icon_yuyanjiaa,  // 预言家
        R.drawable.icon_yehaizia,   // 野孩子
        R.drawable.icon_shushia,    // 术士
        R.drawable.icon_aishen      // 爱神
    };

    // 角色卡牌图片
    public static int[] roleCardImages = {
        R.drawable.sf_langren,      // 狼人卡
        R.drawable.sf_cunming,      // 村民卡
        R.drawable.sf_nvwu,         // 女巫卡
        R.drawable.sf_lieren,       // 猎人卡
        R.drawable.sf_yuyanjia,     // 预言家卡
        R.drawable.sf_yehaizi,      // 野孩子卡
        R.drawable.sf_shushi,       // 术士卡
        R.drawable.sf_aishen        // 爱神卡
    };

    // 角色名称
    public static String[] roleNames = {
        "狼人", "村民", "女巫", "猎人", "预言家", "野孩子", "术士", "爱神"
    };

    // 角色描述（长）
    public static String[] roleDescriptions = {
        "狼人\n人生如戏，全靠演技，你需要尽力把自己伪装成好人\n如果你能穿上神职的衣服，那就更有趣了\n好了，请开始你的表演吧！",
        "村民\n虽然你是一张淡牌，但对于队友而言，你的作用却超乎了你的想象\n请积极发言，协助好人阵营，判断出谁是狼人，并将他们一一票决！",
        "女巫\n你有两瓶药，解药请记得留给神职或自己，毒药留给那些狡猾而又猥琐的狼人",
        "猎人\n如果遇到不测，请将你的枪口对准狼人，如果被女巫误毒，那就呵呵哒\n作为一名神枪手，谁敢穿你衣服就带走他，对，没毛病",
        "预言家\n你的使命非常重要，狼人们总想第一个把你弄死，务必隐藏好自己\n真相只有一个，晚上请擦亮你的双眼，查出藏匿的狼人，并揭穿他们\n对了，千万别让狼人穿上你的衣服！",
        "野孩子\n一旦你的主人死亡，你就会暴怒变成狼人，你的身份很有趣但也很尴尬\n在你变狼之前，好人狼人都想票死你，所以在任何时候都不要暴露自己是野孩子",
        "术士\n灵魂石务必绑给好人或者自己，不要看谁帅或漂亮就乱绑，否则，呵呵，后果很严重",
        "爱神\n这是一张有趣的牌，你可以用你手里的箭射中两个玩家，让他们坠入爱海\n如果绑定了两个狼人，你也会变成狼人~"
    };

    // 角色快捷称呼
    public static String[] roleTitles = {
        "村民", "狼人", "预言家", "女巫", "猎人", "野孩子", "术士", "爱神"
    };

    // 角色配置（轮次）
    public static String[] roundComposition = {
        "本轮共有2个狼人，1个女巫，3个村民",
        "本轮共有2个狼人，1个女巫，4个村民",
        "本轮共有3个狼人，1个女巫，1个预言家，3个村民",
        "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，3个村民",
        "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，4个村民",
        "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，4个村民，1个野孩子",
        "本轮共有4个狼人，1个女巫，1个预言家，1个猎人，4个村民，1个"
    };

    // 聊天快捷短语
    public static String[] chatPhrases = {
        "我真不是狼", "我是个小村民", "如果我是狼，我直播吃桌子", "好人弃票，预言家查杀单飞",
        "我是猎人", "我是预言家", "我是女巫", "你们套路太深了",
        "查杀有惊喜，预言家单飞", "速度准备，再来一把", "明天再来玩，不见不散",
        "加我好友，一起开黑吧", "我是狼人，票我吧，不想活了", "我死了，好人就输了",
        "谁怼我，我怼谁", "房主开始", "再等几个人", "这个房间有毒，我们换个房吧",
        "不要走，决战到天亮", "不怕神一样的对手，就怕猪一样的队友", "如果我是狼，我直播吃翔",
        "我是野孩子", "我是术士", "房主锁上空位，直接开始吧", "野孩子已经变狼了",
        "灵魂石已被使用", "我只是个种地的", "稳住，我们能赢", "别插麦，轮流发言",
        "猥琐发育，别浪", "都点个准备啊！我等得花儿都谢了", "你们不准备，房主怎么开游戏",
        "票我，你们会后悔的"
    };

    // 玩家状态 / 死亡原因
    public static String[] deathCauses = {
        "存活", "狼杀", "毒杀", "枪杀", "票死", "逃跑"
    };
}
