/*
 * Hosts the app's four main tabs and the chat handling that runs behind them. onCreate builds a
 * ViewPager of home, ranking, message and profile fragments kept in step with a CommonTabLayout,
 * and starts a version check and a gift list request. It then logs into the chat SDK. Incoming
 * one-to-one text, image and voice messages become small JSON strings that saveChatMessage stores
 * and announces; a sender with no summary row triggers a profile request, and the reply in
 * onSuccess completes that row. Room ids posted on the EventBus become room joins through the home
 * fragment.
 */
package com.velbetro.langren.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Window;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.util.NetUtils;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.TabEntity;
import com.velbetro.langren.adapter.TabPagerAdapter;
import com.velbetro.langren.fragment.HomeFragment;
import com.velbetro.langren.fragment.MyFragment;
import com.velbetro.langren.fragment.NewsFragment;
import com.velbetro.langren.fragment.RankingFragment;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.ChatMessageBean;
import com.velbetro.langren.bean.GiftBean;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.bean.UpdateDefaultBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.dao.ChatMessageBeanDao;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.netwrokconstart.DataResult;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.views.SearchDialog;
import com.velbetro.langren.views.UpdateDialog;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity implements RequestManager.ResponseCallback, FailureListener, SearchDialog.OnSearchListener {
    private ViewPager viewPager;
    /**
     * Set on the first "logged in on another device" disconnect, so the logout and app exit in
     * onDisconnected run once even if the event repeats.
     */
    private boolean kickedOut = false;
    /**
     * Overwritten from the "isInvitation" attribute of each received message. saveChatMessage and
     * showNotification read it later to choose the invitation wording, so it holds the value of
     * the most recently processed message.
     */
    private boolean isInvitation;
    private NotificationManager notificationManager;

    private ChatMessageBeanDao chatMessageDao;
    private NewsMessageBeanDao newsMessageDao;
    private BaseModel networkRequest;
    /**
     * Reused for every room join: cleared and refilled just before each onSearch call.
     */
    private HashMap<Object, Object> requestParams = new HashMap<>();
    private HomeFragment homeFragment;
    private RankingFragment rankFragment;
    private NewsFragment messageFragment;
    private MyFragment mineFragment;
    private EMConnectionListener connectionListener;
    private EMMessageListener messageListener;
    private Subscription subscription;
    /**
     * The conversation summary row last touched by saveChatMessage or by the profile reply in
     * onSuccess.
     */
    private NewsMessageBean currentNewsMessage;
    /**
     * Summary rows for senders that had no stored row, keyed by sender user id, waiting for the
     * profile request (code 27). onSuccess removes the entry whose key matches the returned user's
     * id and inserts it.
     */
    private Map<Integer, NewsMessageBean> pendingNewsMessages = new HashMap<>();
    private List<Fragment> fragments = new ArrayList<>();


    /**
     * normalIcons, pressedIcons and tabTitles are read by the same index in initTabs, so all three
     * must keep the same length and the same order as the fragments list.
     */
    private int[] normalIcons = {R.drawable.btn_shouye_normal, R.drawable.btn_paihangbang_normal,
            R.drawable.btn_xiaoxi_normal, R.drawable.btn_wode_normal};
    private int[] pressedIcons = {R.drawable.btn_shouye_press, R.drawable.btn_paihangbang_press,
            R.drawable.btn_xiaoxi_press, R.drawable.btn_wode_press};
    private String[] tabTitles = {"首页", "排行榜", "消息", "我的"};
    private CommonTabLayout tabLayout;
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();


    /**
     * networkRequest must exist before initViews, which sends the version request through it. Chat
     * listeners are registered after the fragments exist, because message and room events call
     * into them.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BaseApplication.addActivity(this);
        networkRequest = new BaseModel(this);
        initViews();
        initChatListeners();
    }

    /**
     * Adds the fragments in the same order as the tab arrays. It then sends two startup requests:
     * the version check, whose result is handled in onFailed under
     * DataResult.RESULT_WOLF_GETVERSION, and the gift list, handled in onSuccess under code 35.
     */
    private void initViews() {
        homeFragment = new HomeFragment();
        rankFragment = new RankingFragment();
        messageFragment = new NewsFragment();
        mineFragment = new MyFragment();
        fragments.add(homeFragment);
        fragments.add(rankFragment);
        fragments.add(messageFragment);
        fragments.add(mineFragment);
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        tabLayout = (CommonTabLayout) findViewById(R.id.com_tab);
        initTabs();
        //获取版本信息
        networkRequest.fetchUpdate(CommonAPI.WOLF_GETVERSION, DataResult.RESULT_WOLF_GETVERSION);
        //获取礼物列表
        RequestManager.getInstance().setCallback(this).request("wolf.gifts", "", 35);

    }

    /**
     * Links tabs and pages both ways: picking a tab moves the pager, and a swiped page selects the
     * matching tab, so both always show the same index. Reselecting a tab does nothing.
     */
    private void initTabs() {
        for (int i = 0; i < tabTitles.length; i++) {
            tabEntities.add(new TabEntity(tabTitles[i], pressedIcons[i], normalIcons[i]));
        }
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles));//添加adapter
        tabLayout.setTabData(tabEntities);//添加数据
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {//添加切换事件
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {//添加页面事件
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(0);//设置显示第一页
    }

    /**
     * Gets both DAOs, then sets up in order the chat login, the message listener, the contact
     * listener, the connection listener and the EventBus room subscription. onDestroy removes the
     * message listener, the connection listener and the subscription.
     */
    private void initChatListeners() {
        //获取聊天消息数据库
        chatMessageDao = BaseApplication.getChatMessageBeanDao();
        //获取消息列表数据库
        newsMessageDao = BaseApplication.getNewsMessageBeanDao();
        //登录环信
        final String uid = "" + PrefUtil.getInt(this, "uid");
        // The uid saved in preferences is used as both account name and password. On success all
        // groups and conversations are loaded into memory.
        EMClient.getInstance().login(uid, uid, new EMCallBack() {
            @Override
            public void onSuccess() {
                // 加载所有会话到内存
                EMClient.getInstance().groupManager().loadAllGroups();
                EMClient.getInstance().chatManager().loadAllConversations();
                LogUtil.logWay("登录聊天服务器成功！");
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(final int code, String error) {
                LogUtil.logWay("登录聊天服务器失败！");
                // The toast is shown through runOnUiThread. Codes 202, 204 and 301 add a reason to
                // the text; any other code shows only the general failure message.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String reason = "";
                        if (code == 202) {
                            reason = ":密码错误，请重新输入";
                        } else if (code == 204) {
                            reason = ":账号不存在，请先注册";
                        } else if (code == 301) {
                            reason = ":网络异常，请检查网络是否连接";
                        }
                        ToastUtils.show(MainActivity.this, "登录失败,请重新登录" + reason);
                    }
                });
            }
        });
        //消息监听
        messageListener = new EMMessageListener() {
            // Processes each message in the batch in turn. Chat room messages are skipped at once.
            // For text, image and voice bodies only the Chat type is saved, and saving is posted
            // to the UI thread. Other body types are ignored.
            @Override
            public void onMessageReceived(List<EMMessage> message) {
                //收到消息
                for (final EMMessage emMessage : message) {
                    if (emMessage.getChatType() == EMMessage.ChatType.ChatRoom) {
                        //过滤掉房间消息
                        continue;
                    }
                    LogUtil.logWay("data:" + emMessage.getBody().toString());
                    if (emMessage.getBody() instanceof EMTextMessageBody) {
                        final EMTextMessageBody textBody = (EMTextMessageBody) emMessage.getBody();
                        final long time = emMessage.getMsgTime();
                        // Read before msg is built, because the stored format depends on it.
                        isInvitation = emMessage.getBooleanAttribute("isInvitation", false);
                        // Invitation text is stored unchanged. Any other text is wrapped as a JSON
                        // object, so hi becomes {"text":"hi"}, and JSONObject.quote escapes any
                        // quotes or backslashes inside it.
                        final String msg = isInvitation ? textBody.getMessage() : "{\"text\":" + JSONObject.quote(textBody.getMessage()) + "}";
                        final String fromId = emMessage.getFrom();
                        switch (emMessage.getChatType()) {
                            case Chat: //单聊信息
                                LogUtil.logWay("收到好友消息");
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveChatMessage(fromId, msg, time);
                                    }
                                });
                                break;
                            case ChatRoom:
                                break;
                            case GroupChat:
                                break;
                        }
                    } else if (emMessage.getBody() instanceof EMImageMessageBody) {
                        final EMImageMessageBody emImageMessageBody = (EMImageMessageBody) emMessage.getBody();
                        // If the thumbnail is already downloaded, the message is saved at once as
                        // {"image": thumbnail path}. Otherwise a status callback saves it once the
                        // download succeeds, and a failed download saves nothing.
                        if (emImageMessageBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                            final long time_suc = emMessage.getMsgTime();
                            final String msg_suc = "{\"image\":" + JSONObject.quote(emImageMessageBody.thumbnailLocalPath()) + "}";
                            final String fromId_suc = emMessage.getFrom();
                            isInvitation = emMessage.getBooleanAttribute("isInvitation", false);
                            switch (emMessage.getChatType()) {
                                case Chat: //单聊信息
                                    LogUtil.logWay("收到好友消息");
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveChatMessage(fromId_suc, msg_suc, time_suc);
                                        }
                                    });
                                    break;
                            }
                        } else {
                            emMessage.setMessageStatusCallback(new EMCallBack() {
                                // The callback keeps its own reference to the message. It reads
                                // the time and sender from it, and the thumbnail path from the
                                // captured body once the download has finished.
                                EMMessage message = emMessage;

                                @Override
                                public void onSuccess() {
                                    final long time = message.getMsgTime();
                                    final String msg = "{\"image\":" + JSONObject.quote(emImageMessageBody.thumbnailLocalPath()) + "}";
                                    final String fromId = message.getFrom();
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveChatMessage(fromId, msg, time);
                                        }
                                    });
                                }

                                @Override
                                public void onError(int code, String error) {

                                }

                                @Override
                                public void onProgress(int progress, String status) {
                                }
                            });
                        }
                    } else if (emMessage.getBody() instanceof EMVoiceMessageBody) {
                        final EMVoiceMessageBody emVoiceMessageBody = (EMVoiceMessageBody) emMessage.getBody();
                        // Follows the same two paths as images, but stores the body's local URL
                        // under the "voice" key.
                        if (emVoiceMessageBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.SUCCESSED) {
                            final long time_suc = emMessage.getMsgTime();
                            final String msg_suc = "{\"voice\":" + JSONObject.quote(emVoiceMessageBody.getLocalUrl()) + "}";
                            final String fromId_suc = emMessage.getFrom();
                            isInvitation = emMessage.getBooleanAttribute("isInvitation", false);
                            switch (emMessage.getChatType()) {
                                case Chat: //单聊信息
                                    LogUtil.logWay("收到好友消息");
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveChatMessage(fromId_suc, msg_suc, time_suc);
                                        }
                                    });
                                    break;
                            }
                        } else {
                            emMessage.setMessageStatusCallback(new EMCallBack() {
                                EMMessage message = emMessage;

                                @Override
                                public void onSuccess() {
                                    final long time = message.getMsgTime();
                                    final String msg = "{\"voice\":" + JSONObject.quote(emVoiceMessageBody.getLocalUrl()) + "}";
                                    final String fromId = message.getFrom();
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveChatMessage(fromId, msg, time);
                                        }
                                    });
                                }

                                @Override
                                public void onError(int code, String error) {

                                }

                                @Override
                                public void onProgress(int progress, String status) {
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {

            }

            @Override
            public void onMessageRead(List<EMMessage> messages) {

            }

            @Override
            public void onMessageDelivered(List<EMMessage> messages) {

            }

            @Override
            public void onMessageChanged(EMMessage emMessage, Object change) {

            }
        };
        // The same listener reference is kept in a field so onDestroy can remove exactly this
        // instance.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        EMClient.getInstance().contactManager().setContactListener(new EMContactListener() {
            @Override
            public void onContactAdded(String s) {

            }

            @Override
            public void onContactDeleted(String s) {

            }

            // A friend request shows a system notification (flag 1) naming the requester from the
            // second argument. All other contact events are ignored.
            @Override
            public void onContactInvited(String s, final String s1) {
                showNotification("系统提示", s1 + "玩家申请添加好友", 1, null);
            }

            @Override
            public void onFriendRequestAccepted(String s) {

            }

            @Override
            public void onFriendRequestDeclined(String s) {

            }
        });
        //添加连接状态监听
        connectionListener = new EMConnectionListener() {
            @Override
            public void onConnected() {
                AppState.isChatConnected = true;
            }

            @Override
            public void onDisconnected(final int error) {
                // Handling is posted to the application handler. Two cases log out with code 1: a
                // removed account, or a login on another device (handled once). Any other error
                // only logs, and it clears isChatConnected only when the device has no network at
                // all.
                BaseApplication.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == EMError.USER_REMOVED) { //帐号已经被移除
                            logout(1);
                            AppState.isChatConnected = true;
                        } else if (error == EMError.USER_LOGIN_ANOTHER_DEVICE) { //帐号在其他设备登录
                            if (!kickedOut) {
                                kickedOut = true;
                                logout(1);
                                // A RoomMessageBean(true) is posted only when currentRoomId is
                                // non-zero. After that the app exits and both room fields are
                                // reset to 0.
                                if (AppState.currentRoomId != 0) {
                                    EventBus.getInstance().post(new RoomMessageBean(true));
                                }
                                BaseApplication.exitApp();
                                AppState.currentRoomId = 0;
                                AppState.roomState = 0;
                                AppState.isChatConnected = true;
                            }
                        } else {
                            if (NetUtils.hasNetwork(MainActivity.this)) {
                                //连接不到聊天服务器
                                LogUtil.logWay("连接不到聊天服务器");
                            } else {
                                //当前网络不可用，请检查网络设置
                                AppState.isChatConnected = false;
                                LogUtil.logWay("当前网络不可用，请检查网络设置");
                            }
                        }
                    }
                });
            }
        };
        EMClient.getInstance().addConnectionListener(connectionListener);
        //房间消息接收
        subscription = EventBus.getInstance().observe(Integer.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    // Room ids posted as Integer on the EventBus are subscribed on the io
                    // scheduler but delivered on the main thread, so joinRoom runs on the UI
                    // thread.
                    @Override
                    public void onNext(Object o) {
                        onIdReceived((Integer) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    // Sends the id through onSearch with code 6, which passes it on to
                    // homeFragment.joinRoom.
                    public void onIdReceived(Integer roomId) {
                        requestParams.clear();
                        requestParams.put("id", roomId);
                        onSearch(requestParams, 6);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 shows a dialog naming the room the user was removed from (0 if the extra
        // is missing). Code 3 rejoins the room through onSearch with code 6, with the id as a
        // String here. Every other result is passed to UMShareAPI for its login and share
        // callbacks. Any exception, such as a null data intent with code 2 or 3, is caught and
        // dropped.
        try {
            if (resultCode == 2) {
                int roomId = data.getIntExtra("roomId", 0);
                //显示被移出房间的dialog
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                String msg = "您已被移除 " + roomId + "房";
                b.setMessage(msg);
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = b.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } else if (resultCode == 3) {
                int roomId = data.getIntExtra("roomId", 0);
                requestParams.clear();
                requestParams.put("id", "" + roomId);
                onSearch(requestParams, 6);
            } else {
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onSearch(HashMap<Object, Object> params, int requestCode) {
        // Code 6 goes to homeFragment.joinRoom and code 7 to messageFragment.queryFriends. Any
        // other code, or a null fragment, does nothing.
        if (homeFragment != null && requestCode == 6) {
            homeFragment.joinRoom(params);
        } else if (messageFragment != null && requestCode == 7) {
            messageFragment.queryFriends(params);
        }
    }

    @Override
    public void onFailure(Throwable error, int requestCode) {
    }

    /**
     * 消息通知
     *
     * @param title   标题
     * @param text    文字内容
     * @param flag    标示
     * @param message 消息实体
     */
    private void showNotification(String title, String text, int flag, NewsMessageBean message) {
        // Fetched once and kept, so handleBackPress can cancel every notification this activity
        // posted.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        PendingIntent intent = null;
        // Flag 0 opens ChatActivity for the sender and needs a non-null message. Its PendingIntent
        // request code is the sender id, so each sender gets its own PendingIntent. Flag 1 opens
        // SystemMessageActivity. Any other flag leaves the content intent null.
        switch (flag) {
            case 0:  //好友
                Intent intent1 = new Intent(MainActivity.this, ChatActivity.class);
                intent1.putExtra("nick", message.getUserName());
                intent1.putExtra("userImg", message.getImgUrl());
                intent1.putExtra("userId", message.getUserId());
                intent = PendingIntent.getActivity(MainActivity.this, message.getUserId(), intent1, 0);
                break;
            case 1:  //系统消息
                Intent intent2 = new Intent(MainActivity.this, SystemMessageActivity.class);
                intent = PendingIntent.getActivity(MainActivity.this, 1, intent2, 0);
                break;
        }
        // The content text is replaced by "好友邀请" whenever isInvitation is set, whatever text was
        // passed in.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(isInvitation ? "好友邀请" : text)
                        .setContentIntent(intent);
        // For flag 0 the tag is the current user's id and the notification id is the sender's id.
        // For example, sender 42 messaging user 7 posts tag "7" and id 42, so each new message
        // from 42 replaces the last one. Other flags use tag "system" with the flag as id, so
        // friend requests replace each other.
        notificationManager.notify(flag == 0 ? "" + AppState.currentUser.getId() : "system", flag == 0 ? message.getUserId() : flag, mBuilder.build());
    }

    @Override
    public void onSuccess(Object apiResponse, int requestCode) {
        // Code 27 is the profile reply requested by saveChatMessage; code 35 is the gift list
        // requested in initViews. Other codes are ignored.
        switch (requestCode) {
            case 27: //获取单人信息
                //获取消息成功
                try {
                    String userInfo = (String) apiResponse;
                    LogUtil.logWay(userInfo);
                    JSONObject jsonObject = new JSONObject(userInfo);
                    JSONObject value = jsonObject.getJSONObject("value");
                    // Nothing is stored unless the outer code is 0, the msg is "success" and the
                    // inner value code is 0. Otherwise the pending entry stays in
                    // pendingNewsMessages.
                    if (jsonObject.getInt("code") == 0 && jsonObject.getString("msg").equals("success")) { //查找成功
                        if (value.getInt("code") == 0) {
                            UserInfo mUserInfo = UserParser.parseUserInfo(value);
                            if (mUserInfo == null) {
                                throw new JSONException("解析失败");
                            }
                            // The entry is found by the returned user's id, so replies pair with
                            // their messages by user id, not by arrival order. The row then gets
                            // the image and nick, unread is set to 1, and it is inserted. The
                            // message list reloads only if its view exists, and the notification
                            // is shown last.
                            currentNewsMessage = pendingNewsMessages.remove(mUserInfo.getId());
                            currentNewsMessage.setImgUrl(mUserInfo.getImg_min());
                            currentNewsMessage.setUserName(mUserInfo.getNick());
                            currentNewsMessage.setNotRead(1);
                            newsMessageDao.insert(currentNewsMessage);
                            if (messageFragment != null && messageFragment.getView() != null) { //消息列表不为空
                                //更新消息列表
                                messageFragment.loadMessages();
                            }
                            LogUtil.logWay("消息不存在");
                            showNotification("新的消息", currentNewsMessage.getUserName() + ":" + currentNewsMessage.getTextDes(), 0, currentNewsMessage);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logWay("消息存储失败");
                    e.printStackTrace();
                }
                break;
            case 35: //获取礼物
                try {
                    JSONObject jsonObject = new JSONObject((String) apiResponse);
                    JSONObject value = jsonObject.getJSONObject("value");
                    if (jsonObject.getInt("code") == 0 && jsonObject.getString("msg").equals("success")
                            && value.getInt("code") == 0) { //查找成功
                        // dataList is a JSON array string. Gson parses it with a TypeToken, so the
                        // element type GiftBean survives erasure, and the list is cached in
                        // AppState.giftList. Code 1006 logs out with code 2, the session timeout
                        // message.
                        String json = value.getString("dataList");
                        //缓存到本地备用
                        AppState.giftList = new Gson().fromJson(json, new TypeToken<List<GiftBean>>() {
                        }.getType());
                        LogUtil.logWay("当前礼物个数：" + (AppState.giftList != null ? AppState.giftList.size() + "" : "空"));
                    } else if (jsonObject.getInt("code") == 1006) { //登录超时
                        logout(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 缓存聊天信息
     *
     * @param userId 发送消息的userId
     * @param text   文字消息内容
     * @param time   消息发送时间
     */
    private void saveChatMessage(final String userId, String text, long time) {
        // Summary rows are matched on both the sender id and the current user's id, so each
        // account on the device keeps its own rows. Only the first match is used.
        List<NewsMessageBean> msgList = newsMessageDao.queryBuilder().
                where(NewsMessageBeanDao.Properties.userId.eq(userId), NewsMessageBeanDao.Properties.myId.eq(AppState.currentUser.getId())).list();
        if (msgList != null && msgList.size() > 0) {
            currentNewsMessage = msgList.get(0);
            currentNewsMessage.setTime(time);
            currentNewsMessage.setTextDes(isInvitation ? "邀请游戏" : text);
            // The unread count stops at 99: 5 becomes 6, 98 becomes 99, and 99 stays 99.
            currentNewsMessage.setNotRead(currentNewsMessage.getNotRead() == 99 ? 99 : currentNewsMessage.getNotRead() + 1);
            newsMessageDao.update(currentNewsMessage);
            showNotification("新的消息", currentNewsMessage.getUserName() + ":" + (isInvitation ? "邀请游戏" : text), 0, currentNewsMessage);
        } else {
            //数据库中不存在，请求网络
            currentNewsMessage = new NewsMessageBean();
            // The new row is not inserted here. onSuccess inserts it, with unread set to 1, once
            // the profile reply for this sender arrives, and the notification waits for that reply
            // too.
            currentNewsMessage.setTextDes(isInvitation ? "邀请游戏" : text);
            currentNewsMessage.setTime(time);
            // The sender id must be numeric, because Integer.parseInt throws on any other text.
            currentNewsMessage.setUserId(Integer.parseInt(userId));
            currentNewsMessage.setMyId(AppState.currentUser.getId());
            pendingNewsMessages.put(currentNewsMessage.getUserId(), currentNewsMessage);
            // The request body is a one-element JSON array, so sender "42" sends [{"id":42}].
            RequestManager.getInstance().setCallback(this).request("wolf.getUser", "[{\"id\":" + userId + "}]", 27);
        }
        //存储聊天消息到数据库
        ChatMessageBean messageBean = new ChatMessageBean();
        // Every received message is stored in the chat table, whichever branch ran above. It is
        // marked as received, keeps the invitation flag, and is then posted on the EventBus for
        // any subscriber.
        messageBean.setMyId(AppState.currentUser.getId());
        messageBean.setTime(time);
        messageBean.setUserId(Integer.parseInt(userId));
        messageBean.setText(text);
        messageBean.setIsMeSend(false);
        messageBean.setIsInvitation(isInvitation);
        chatMessageDao.insert(messageBean);
        EventBus.getInstance().post(messageBean);
    }

    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        // Unsubscribes and removes the chat listeners, so events stop reaching this activity once
        // it is destroyed. The toast is cancelled before super.onDestroy.
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        //关闭聊天监听
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        EMClient.getInstance().removeConnectionListener(connectionListener);
        ToastUtils.cancel();
        super.onDestroy();
    }

    /**
     * 退出登录
     */
    public void logout(int code) {
        //判断是否为第三方登录
        int loginType = PrefUtil.getInt(this, "login_type", 0);
        // login_type 1 revokes SHARE_MEDIA.WEIXIN authorization and any other non-zero value
        // revokes SHARE_MEDIA.QQ. A value of 0 skips this step, and the result callbacks do
        // nothing.
        if (loginType != 0) {
            UMShareAPI.get(this).deleteOauth(MainActivity.this, loginType == 1 ? SHARE_MEDIA.WEIXIN : SHARE_MEDIA.QQ
                    , new UMAuthListener() {
                        @Override
                        public void onStart(SHARE_MEDIA share_media) {

                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

                        }

                        @Override
                        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(SHARE_MEDIA share_media, int i) {

                        }
                    });
        }
        // Logs out of chat, then clears every saved preference (including uid and login_type), the
        // current user and the session headers. Code 0 shows the logged-out text, 1 the "logged in
        // elsewhere" text, and any other value the timeout text. It then starts SplashActivity
        // with start=true and finishes.
        EMClient.getInstance().logout(true);
        PrefUtil.clearPrefs(this);
        AppState.currentUser = null;
        RequestManager.getInstance().clearSessionHeaders();
        ToastUtils.show(this, code == 0 ? "成功退出！" : code == 1 ? "其他账号已在其他客户端登录" : "登录超时，请重新登录");
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("start", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onFailed(Object result, int requestCode) {
        // Version check results are handled here under DataResult.RESULT_WOLF_GETVERSION; all
        // other codes are ignored.
        switch (requestCode) {
            case DataResult.RESULT_WOLF_GETVERSION:  //获取版本信息
                UpdateDefaultBean updateDefaultBean = (UpdateDefaultBean) result;
                if (updateDefaultBean.getCode() == 0) { //返回成功
                    // Only the first list entry is read. The dialog shows when the server version
                    // is non-zero and higher than the installed version code: installed 12 with
                    // server 13 shows it, and server 0 never does. isForce is true when getForce()
                    // returns 0.
                    UpdateDefaultBean.DataListBean datalist = updateDefaultBean.getDataList().get(0);
                    int currentVersion = BaseApplication.getVersionCode(this);
                    if (datalist.getVersion() != 0 && currentVersion < datalist.getVersion()) {  //版本更新
                        boolean isForce = datalist.getForce() == 0;
                        new UpdateDialog(datalist.getViewName(), datalist.getContent(), datalist.getUrl(), isForce).show(getSupportFragmentManager(), "");
                    }
                } else if (updateDefaultBean.getCode() == 1006) { //登录超时
                    logout(2);
                }
                break;
        }
    }

    /**
     * Static, so it is shared by every instance. exitHandler clears it 2000 ms after the first
     * back press.
     */
    private static boolean exitPending = false;
    private Handler exitHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            exitPending = false;
        }

        ;
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here: super is not called, so the default finish never runs.
        // All other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    private void handleBackPress() {
        // The first press shows a hint and schedules the reset. A second press inside the 2000 ms
        // window cancels the toast, clears notifications and exits the app. Presses at 0 ms and
        // 1500 ms exit; presses at 0 ms and 2500 ms show the hint twice.
        if (!exitPending) {
            exitPending = true;
            ToastUtils.show(this, "再按一次退出程序");
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            ToastUtils.cancel();
            if (null != notificationManager) {
                notificationManager.cancelAll();
            }
            BaseApplication.exitApp();
        }
    }

    /**
     * 刷新首页
     */
    public void refreshHomeFragment() {
        // Does nothing while homeFragment is null.
        if (homeFragment != null) {
            homeFragment.refreshUserInfo();
        }
    }


    @Override
    public void onResume() {
        //保存当前的FragmentManager
        AppState.fragmentManager = getSupportFragmentManager();
        super.onResume();
    }

    /**
     * Transport failures for any request code are ignored. A failed profile request therefore
     * leaves its row in pendingNewsMessages, and a failed gift request leaves AppState.giftList
     * unchanged.
     */
    @Override
    public void onFailed(NormalFailed<okhttp3.Call> exception, int requestCode) {

    }
}
