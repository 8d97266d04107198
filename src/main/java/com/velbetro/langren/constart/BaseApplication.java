/*
 * Application subclass that sets up the app's libraries when the process starts and exposes shared
 * objects through static members. onCreate initializes Fresco, crash reporting, the EMClient chat
 * client, the greenDAO session, FileDownloader, the share API and the gift maps in AppState. It
 * also stores the context, the instance and the main-thread Handler. The static getters for these,
 * and the DAO and version getters, depend on onCreate having run. The RtcEngine is created lazily
 * with a static handler that turns its callbacks into RoomMessageBean events, and a static
 * activity list lets exitApp finish tracked screens before killing the process.
 */
package com.velbetro.langren.constart;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.velbetro.langren.R;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.engine.dao.ChatMessageBeanDao;
import com.velbetro.langren.engine.dao.DaoMaster;
import com.velbetro.langren.engine.dao.DaoSession;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.liulishuo.filedownloader.FileDownloader;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseApplication extends MultiDexApplication {

    /**
     * Set in onCreate and null until then.
     */
    public static BaseApplication instance;
    private static Context context;
    public static boolean debugMode = false;
    /**
     * Created in onCreate, which runs on the main thread, so work posted through it runs on the
     * main looper.
     */
    private static Handler handler;
    public static RtcEngine rtcEngine;


    /**
     * Runs when the system instantiates the application, before attachBaseContext and onCreate, so
     * the share platform keys are registered before UMShareAPI.get is first called.
     */
    public BaseApplication() {
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        context = this;
        instance = this;
        handler = new Handler();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        Config.DEBUG = false;
        initIm();
        initDatabase();
        FileDownloader.setup(this);
        UMShareAPI.get(this);
        initGifts();
    }

    /**
     * Builds three lookup maps keyed by gift key from parallel arrays: entry i of gift_key maps to
     * entry i of gift_name, gift_img and gift_img_alt. For example, "gift_rose" gives the name
     * "玫瑰花" and the icon R.drawable.gift_rose. Every loop runs to gift_name.length, so a shorter
     * key or image array throws ArrayIndexOutOfBoundsException, and extra trailing entries are
     * ignored. Reordering one array alone pairs keys with the wrong name or image.
     */
    private void initGifts() {
        String[] gift_name = new String[]{"玫瑰花", "拖鞋", "棒棒糖", "好人牌", "狼人牌", "炸弹",
                "666", "便便", "臭鸡蛋", "赞", "黄瓜", "药别停", "喜欢你", "么么哒", "皮皮虾我们走", "钻石", "跑车", "飞机", "游艇", "火箭"};
        String[] gift_key = new String[]{"gift_rose", "gift_shoes", "gift_sugar", "gift_goodman",
                "gift_wolf", "gift_bomb", "gift_verygood", "gift_bianbian", "gift_egg", "gift_zan", "gift_cuke", "gift_medicine",
                "gift_like", "gift_kiss", "gift_pipixia", "gift_diamond", "gift_car", "gift_plane", "gift_youting", "gift_rocket"};
        int[] gift_img = new int[]{R.drawable.gift_rose, R.drawable.gift_shoes, R.drawable.gift_sugar, R.drawable.gift_goodman,
                R.drawable.gift_wolf, R.drawable.gift_bomb, R.drawable.gift_verygood, R.drawable.gift_bianbian, R.drawable.gift_egg, R.drawable.gift_zan,
                R.drawable.gift_cuke, R.drawable.gift_medicine, R.drawable.gift_like, R.drawable.gift_kiss, R.drawable.gift_pipixia, R.drawable.gift_diamond,
                R.drawable.gift_car, R.drawable.gift_plane, R.drawable.gift_youting, R.drawable.gift_rocket};
        // Same as gift_img except the last four entries, which take the car, plane, youting and
        // rocket images from R.mipmap instead of R.drawable.
        int[] gift_img_alt = new int[]{R.drawable.gift_rose, R.drawable.gift_shoes, R.drawable.gift_sugar, R.drawable.gift_goodman,
                R.drawable.gift_wolf, R.drawable.gift_bomb, R.drawable.gift_verygood, R.drawable.gift_bianbian, R.drawable.gift_egg, R.drawable.gift_zan,
                R.drawable.gift_cuke, R.drawable.gift_medicine, R.drawable.gift_like, R.drawable.gift_kiss, R.drawable.gift_pipixia, R.drawable.gift_diamond,
                R.mipmap.gift_car, R.mipmap.gift_plane, R.mipmap.gift_youting, R.mipmap.gift_rocket};
        // Each call replaces any earlier maps in AppState with new ones; a repeated key would keep
        // only its last value.
        AppState.giftIconMapAlt = new HashMap<>();
        AppState.giftIconMap = new HashMap<>();
        AppState.giftNameMap = new HashMap<>();
        for (int i = 0; i < gift_name.length; i++) {
            AppState.giftIconMapAlt.put(gift_key[i], gift_img_alt[i]);
        }
        for (int i = 0; i < gift_name.length; i++) {
            AppState.giftIconMap.put(gift_key[i], gift_img[i]);
        }
        for (int i = 0; i < gift_name.length; i++) {
            AppState.giftNameMap.put(gift_key[i], gift_name[i]);
        }
    }

    private void initIm() {
        EMOptions options = new EMOptions();
        // Invitations are not accepted automatically, and the client does not log in by itself at
        // startup.
        options.setAcceptInvitationAlways(false);
        options.setAutoLogin(false);
        EMClient.getInstance().init(this, options);
        LogUtil.logWay("初始化环信");
        // 添加友盟支持
        UMShareAPI.get(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate, so classes outside the main dex can
        // load during initialization.
        MultiDex.install(this);
    }

    /**
     * Creates the engine on the first call, using the static rtcEventHandler and the context saved
     * in onCreate, then returns that same instance on every later call.
     */
    public static RtcEngine getRtcEngine() {
        if (rtcEngine == null) {
            rtcEngine = RtcEngine.create(context, "YOUR_AGORA_APP_ID", rtcEventHandler);
        }
        return rtcEngine;
    }

    /**
     * 声网事件监听
     */
    static IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {

        // Both callbacks only log and post to EventBus. Subscribers get a bean built by the
        // uid/boolean constructor here and by the array constructor below.
        @Override
        public void onUserMuteAudio(int uid, boolean isSpeaker) {
            LogUtil.logWay("收到用户发言：" + uid);
            EventBus.getInstance().post(new RoomMessageBean(uid, isSpeaker));
        }


        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // totalVolume is only logged; the posted bean carries just the per-speaker array.
            LogUtil.logWay("收到消息：" + totalVolume);
            EventBus.getInstance().post(new RoomMessageBean(speakers));
        }
    };

    public static Handler getHandler() {
        return handler;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Reads versionName through the static context and returns "" when the package lookup fails.
     */
    public static String getVersionName() {
        String packageName;
        String version = "";
        try {
            packageName = context.getPackageName();
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    /**
     * 再备用一个获取设备ID的函数
     */
    public static String getTelephonyDeviceId() {
        // Without the READ_PHONE_STATE permission (or on a system that keeps the id from apps) it
        // answers "" instead; getDeviceId can return null.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * GreenDao
     */
    private static DaoSession daoSession;

    /**
     * Opens shop.db for writing once at startup and keeps a single DaoSession for the process; the
     * DAO getters below take their DAOs from it.
     */
    private void initDatabase() {
        //获取数据库相关绑定对象
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "shop.db", null);
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        daoSession = new DaoMaster(sqLiteDatabase).newSession();
    }

    /**
     * 获取daoSession
     */

    private static DaoSession getDaoSession() {
        return daoSession;
    }
    /**
     * 获取有用的dao
     */

    public static NewsMessageBeanDao getNewsMessageBeanDao() {
        // getDaoSession returns null until initDatabase has run in onCreate, so calling this
        // earlier throws a NullPointerException.
        return getDaoSession().getNewsMessageBeanDao();
    }
    public static ChatMessageBeanDao getChatMessageBeanDao() {
        return getDaoSession().getChatMessageBeanDao();
    }



    //  activity list

    private static List<Activity> activities;

    /**
     * The list is created on the first add. The same activity added twice is stored twice, and
     * removeActivity takes out only the first match, because List.remove(Object) removes one
     * element.
     */
    public static void addActivity(Activity activity) {
        if (activities == null) {
            activities = new ArrayList<>();
        }
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        if (activities != null) {
            activities.remove(activity);
        }
    }


    /**
     * Finishes the tracked activities in the order they were added, removing each one from the
     * list, then kills the current process.
     */
    public static void exitApp() {
        if (activities != null) {
            while (activities.size() > 0) {
                activities.get(0).finish();
                activities.remove(0);
            }
        }
        // 还有一种搞死自己的方法
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Shared listener for share actions: onStart does nothing, and the other three callbacks show
     * a toast with the platform's name and the outcome.
     */
    public static UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }


        @Override
        public void onResult(SHARE_MEDIA platform) {

            ToastUtils.show(getContext(), platform + " 分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtils.show(getContext(), platform + " 分享失败啦");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtils.show(getContext(), platform + " 分享取消了");
        }
    };


    /**
     * 获取当前本地apk的版本
     */
    public static int getVersionCode(Context mContext) {
        // Stays 0 when the package lookup fails; unlike getVersionName, this method reads the
        // caller's context, not the static one.
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageManager packageManager = mContext.getPackageManager();
            String packageName = mContext.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            LogUtil.logWay("pn:" + packageName);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }



}
