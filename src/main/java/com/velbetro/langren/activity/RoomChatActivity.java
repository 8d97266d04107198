/*
 * Runs the room screen for a seated social-deduction game: up to twelve users sit in two seat
 * columns around a chat panel that shows chat, gift and judge lines, while a phase timer drives
 * the game. Input arrives from three sources, all handled on the UI thread: chat-room messages
 * from the EMClient chat manager, '#'-separated text commands from the NettyManager socket, and
 * room events (leave signals, speaker changes, audio volumes) from the EventBus. Outgoing actions
 * go through postRequest as HTTP calls whose results come back to onSuccess or onFailure, keyed by
 * an int request type. Phase countdowns run on ChatHandler, which reposts its own message code
 * every tickMillis and reads and writes shared fields such as countdown, roundNum, pendingCount
 * and nightAction. initViews must run before initListeners, because the listeners use the views
 * and readIntent sets roomId before the socket connects.
 */
package com.velbetro.langren.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.R;
import com.velbetro.langren.adapter.RoomMessageAdapter;
import com.velbetro.langren.adapter.UserListAdapter;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.backstage.EngineService;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.view.UserSeat;
import com.velbetro.langren.utils.AppUtils;
import com.velbetro.langren.utils.DensityUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ShareUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.views.GiftAnimationDialog;
import com.velbetro.langren.views.GiftDialog;
import com.velbetro.langren.views.GrabDialog;
import com.velbetro.langren.views.IdentityDialog;
import com.velbetro.langren.views.InvitationDialog;
import com.velbetro.langren.views.LeaveRoomDialog;
import com.velbetro.langren.views.PlayerCardDialog;
import com.velbetro.langren.views.RoleActionDialog;
import com.velbetro.langren.views.UserInfoDialog;
import com.velbetro.langren.weight.gifgift.Gift;
import com.velbetro.langren.weight.gifgift.GiftFrameLayout;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 房间聊天界面
 */
public class RoomChatActivity extends BaseActivity implements View.OnClickListener, RequestManager.ResponseCallback, UserSeat.SeatEventListener, GiftDialog.GiftListener, UserInfoDialog.UserDialogListener {

    /**
     * Every line shown in messageList goes through this adapter: chat from seated senders, the
     * local user's own chat, and the system, gift and judge lines built by addSystemMessage.
     */
    RoomMessageAdapter messageAdapter;
    /**
     * Seat column that getSeat returns for any position above 6, so positions 7 to 12 live here.
     */
    UserSeat rightSeats;
    /**
     * Seat column that getSeat returns for any position of 6 or less; getSeatPoi adds a column's
     * firstSeatNumber to the index it finds there.
     */
    UserSeat leftSeats;
    private TextView roomModeText, timeText, titleText, descText, timerText;
    private LinearLayout inputContainer, inputBar, seatContainer, giftContainer;
    private ListView messageList;
    private ImageView inputSwitchIcon, identityImage, speakerIcon, speakButtonIcon, jinmaiIcon, lienIcon;
    private RelativeLayout roomBg, bottomChatLayout, countdownLayout;
    private ImageButton languageButton;
    /**
     * Cycled by the change-background button; bgIndex only grows and the % 5 at use keeps the
     * index inside these five entries, so the fifth click selects the first entry again.
     */
    private int[] roomBackgrounds = {
            R.drawable.chat_room1, R.drawable.chat_room2, R.drawable.chat_room3,
            R.drawable.chatroom4, R.drawable.chat_room5
    };
    private int bgIndex = 0;
    private SimpleDraweeView ownerAvatar;
    private TextView ownerName;
    private ImageView ownerSexIcon;
    private EditText inputEditText;
    private View footView, headView, activityRootView;
    private GridView gridView;
    private AlertDialog identityDialog;
    private ProgressDialog progressDialog;
    private UserListAdapter seatAdapter;
    /**
     * Stays 0 until watchKeyboard measures the soft keyboard; togglePhraseList uses it only for
     * the list's first layout height, which it then overrides with 200 dp.
     */
    private int keyboardHeight;
    private IdentityDialog seatActionDialog;
    private boolean unusedFlag3 = false;
    /**
     * True between onResume and onPause; passed as the third argument to the custom dialogs' show
     * calls.
     */
    private boolean resumed;
    /**
     * Filled by addSeatUser in arrival order, not seat order, and beginDay walks it in that order
     * to pick the first speaker. handleUserLeave takes users off the seat views but leaves them in
     * this list.
     */
    private List<UserBean> seatUsers = new ArrayList<>();
    /**
     * Makes releaseResources run its teardown at most once.
     */
    private boolean destroyed = false;
    /**
     * Indexed by the position picked in IdentityDialog when the player long-presses another
     * occupied seat during a game to mark a guessed role on it.
     */
    private int[] roleIcons = {R.drawable.icon_langren, R.drawable.icon_cunming, R.drawable.icon_nvwu, R.drawable.icon_lieren, R.drawable.icon_yuyanjia, R.drawable.icon_yehaizi, R.drawable.icon_shushi, R.drawable.icon_aishenbq};  // 身份图标数组
    /**
     * True while the text input row is hidden and the push-to-talk button shows; the keyboard and
     * input-switch clicks flip it.
     */
    private boolean inputHidden = true;
    private boolean micOn = false;  // 标记是否开麦
    /**
     * Set from the entry list in readIntent and turned on by owner-handover commands 2 and 28; it
     * gates seat locking, muting and starting the game.
     */
    private boolean isOwner = false;
    private boolean isReady = false;
    private boolean skillPending = false;
    private boolean gameStarted = false;
    private boolean dayVoting = false;
    private boolean isDead = false;
    private boolean skipSpeak = false;
    /**
     * myPoi is the local seat; roundNum is set by command 5 and raised by beginDay and timer case
     * 17, and its parity picks day or night requests; countdown holds seconds left, with -1 used
     * to halt a timer; pendingCount is a second counter shown in timerText while skillPending;
     * speakPoi 0 means no one holds the floor.
     */
    private int myPoi, roomId, myRole = -1, roundNum = 0, tickMillis = 1000, countdown = 0, pendingCount = -1, speakPoi = 0;
    /**
     * Sent as the start field of wolf.sayEnd; beginDay sets it to 1, while command 10 and
     * endSpeakPhase set it to 0.
     */
    private int sayStart = 1;
    /**
     * When 1, declining the antidote or letting the witch timer run out opens dialog 24 and skips
     * wolf.nwActionEnd; the timer path also resets it to 0.
     */
    private int poisonUsed = 0;
    /**
     * Local ready flag, toggled between 0 and 1 before wolf.readyStatus is sent; onSuccess shows
     * the ready mark only on success and flips the flag back if the server refuses.
     */
    private int readyStatus = 0;
    private String[] wolfTeammates;
    private int[] roleIconsAlt = {
            R.drawable.icon_langrena, R.drawable.icon_cunminga, R.drawable.icon_nvwua,
            R.drawable.icon_lierena, R.drawable.icon_yuyanjiaa, R.drawable.icon_yehaizia,
            R.drawable.icon_shushia, R.drawable.icon_aishen
    };
    private int[] roleSmallIcons = {
            R.drawable.sf_langren, R.drawable.sf_cunming, R.drawable.sf_nvwu,
            R.drawable.sf_lieren, R.drawable.sf_yuyanjia, R.drawable.sf_yehaizi,
            R.drawable.sf_shushi, R.drawable.sf_aishen
    };
    /**
     * startPhase reads it by index: index 3 gives the 12-second vote and index 2 gives 40 seconds.
     */
    private int[] dayCountdowns = {12, 50, 40, 12, 20};// 各阶段倒计时秒数
    /**
     * -1 outside a night action; while no death data has arrived, values 1, 2 and 3 make timer
     * case 18 send a fallback end request once countdown falls below 36, 14 or 2 seconds. beginDay
     * resets it.
     */
    private int nightAction = -1;
    /**
     * Sent as nextUid by wolf.wordsEnd; any value other than "-1" also adds lr=1 to that request.
     */
    private String lrTargetUid = "-1";
    /**
     * Sent as desUid with wolf.lrActionEnd; beginDay resets it to "-1".
     */
    private String lrDesUid = "-1";
    /**
     * First-night guards for timer case 18 with no death data yet: while nightDoneWitch is false,
     * wolf.yhzActionEnd fires at exactly 33 seconds, and while loveBound is false,
     * wolf.asActionEnd fires at exactly 37. loveBound turns true once any love choice is sent.
     */
    private boolean nightDoneWitch = false, loveBound = false;
    /**
     * "-1" stands for no value; witch and hunter requests add it as uid only when it holds
     * something else. beginDay resets it.
     */
    private String actionUid = "-1";
    /**
     * The '#'-split fields beginDay reads death positions from; null means none arrived, and
     * during the night a non-null value with 15 seconds or less left ends the night early.
     */
    private String[] lastNightDeaths = null;
    /**
     * chatGroupId comes from the hxId extra and names the chat room that messages go to and that
     * releaseResources leaves; dayMessage is rebuilt by beginDay into the daybreak announcement.
     */
    private String chatGroupId, myName, roomName, dayMessage = "";
    private boolean noSpeak = false;
    private boolean speakerFlag = false;
    /**
     * True when the owner has muted this user; set by command 24, flipped by a successful
     * wolf.forbidSay, and checked by push-to-talk before any audio change.
     */
    private boolean muted = false;
    private int roomType = 0;
    private boolean yeHaiZiFlag = false;
    private boolean unusedFlag = false;
    /**
     * Read when a type 13 binding result succeeds for myRole 6, to mark that user's seat with the
     * bound-stone icon.
     */
    private int boundUid;
    private TranslateAnimation giftInAnim, giftOutAnim;
    private EMMessageListener messageListener;
    /**
     * Registered with NettyManager in initListeners and removed in releaseResources before the
     * socket is closed.
     */
    private ConnectionListener.MessageListener commandListener;  // 服务器发送的命令监听器
    private PlayerCardDialog playerCardDialog;
    private GrabDialog grabDialog;
    private String grabRoleName;
    /**
     * Same order as roleSmallIcons, roleIcons and roleIconsAlt; the myRole values the timer and
     * result code test (2, 3, 5 and 6) line up with these entries.
     */
    private String[] roleNames = {"狼人", "村民", "女巫", "猎人", "预言家", "野孩子", "术士", "爱神"};
    private RoleActionDialog dialogFragment;
    private String[] roleDescriptions = {"狼人\n人生如戏，全靠演技，你需要尽力把自己伪装成好人\n如果你能穿上神职的衣服，那就更有趣了\n好了，请开始你的表演吧！", "村民\n虽然你是一张淡牌，但对于队友而言，你的作用却超乎了你的想象\n请积极发言，协助好人阵营，判断出谁是狼人，并将他们一一票决！", "女巫\n你有两瓶药，解药请记得留给神职或自己，毒药留给那些狡猾而又猥琐的狼人", "猎人\n如果遇到不测，请将你的枪口对准狼人，如果被女巫误毒，那就呵呵哒\n作为一名神枪手，谁敢穿你衣服就带走他，对，没毛病", "预言家\n你的使命非常重要，狼人们总想第一个把你弄死，务必隐藏好自己\n真相只有一个，晚上请擦亮你的双眼，查出藏匿的狼人，并揭穿他们\n对了，千万别让狼人穿上你的衣服！", "野孩子\n一旦你的主人死亡，你就会暴怒变成狼人，你的身份很有趣但也很尴尬\n在你变狼之前，好人狼人都想票死你，所以在任何时候都不要暴露自己是野孩子", "术士\n灵魂石务必绑给好人或者自己，不要看谁帅或漂亮就乱绑，否则，呵呵，后果很严重", "爱神\n这是一张有趣的牌，你可以用你手里的箭射中两个玩家，让他们坠入爱海\n如果绑定了两个狼人，你也会变成狼人~"};

    /**
     * Listed in a different order from roleNames, so an index into one array does not match the
     * other.
     */
    private String[] roleListNames = {"村民", "狼人", "预言家", "女巫", "猎人", "野孩子", "术士", "爱神"};

    private String[] roleCompositions = {
            "本轮共有2个狼人，1个女巫，3个村民",
            "本轮共有2个狼人，1个女巫，4个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，3个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，3个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，4个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，4个村民，1个野孩子",
            "本轮共有4个狼人，1个女巫，1个预言家，1个猎人，4个村民，1个"
    };
    /**
     * Shown by the phrase list; picking an entry copies it into inputEditText without sending it.
     */
    private String[] chatPhrases = {
            "万水千山总是情，做我CP行不行",
            "谁来唱首歌？",
            "别走，一起聊聊吧~",
            "我打字可以么？不太方便",
            "房主，把TA踢了吧，太吵了",
            "房主，我看上你了~",
            "我有事先走了，你们玩，下次见",
            "求带走",
            "我是来要饭的~土豪来朵小花花吧",
            "速度准备，再来一把",
            "明天再来玩，不见不散",
            "加我好友，一起开黑吧",
            "药药药，切克闹，艾瑞博迪嗨起来~",
            "房主，一起去玩把狼人杀不？",
            "加个好友吧~下次一起玩"
    };  // 快捷发言

    private List<View> seatViews = new ArrayList<>();
    private List<String> chatLines = new ArrayList<>();
    private ListView phraseList;
    /**
     * One map shared by every request builder: callers clear and refill it, and postRequest turns
     * it into a JSON string straight away, so each request carries the entries present at that
     * moment.
     */
    private HashMap<Object, Object> requestParams = new HashMap<>();
    private List<Integer> loveTargets = new ArrayList<>();  // 爱神技能选择的目标
    private boolean unusedFlag2 = false;
    /**
     * Keys have the form fromUid#toUid#icon#name#num as built in showGift; playGiftAnim locks on
     * this map while draining it.
     */
    private HashMap<String, Gift> pendingGifts = new HashMap<>();  // 记录还未显示的礼物
    /**
     * One GiftFrameLayout per gift key, each added to giftContainer; cleared along with the
     * container once an animation ends with nothing queued.
     */
    private HashMap<String, GiftFrameLayout> giftLayouts = new HashMap<>();
    /**
     * One GiftAnimationDialog per key for the large gifts containsSpecialGift picks; an entry is
     * dropped after its queued gift is shown.
     */
    private HashMap<String, GiftAnimationDialog> giftDialogs = new HashMap<>();
    /**
     * Kept so releaseResources can end the EventBus subscription.
     */
    private Subscription roomSubscription;

    /**
     * Shows the image resource i alone in a dialog; the transparent ColorDrawable(0) removes the
     * dialog's own frame, and -2 is WRAP_CONTENT for both sides.
     */
    private void showRoleDialog(int i) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        ImageView view = new ImageView(this);
        view.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        view.setImageResource(i);
        b.setView(view);
        final AlertDialog dialog = b.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
        BaseApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000L);  // 2秒后自动关闭
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logWay("创建");
        setContentView(R.layout.activity_room_chat);
        initViews();
        initListeners();
    }

    /**
     * 绑定组件
     */
    private void initViews() {
        // Marks the user as inside a room; leaveRoom sets it back to 0.
        AppState.roomState = 1;
        ownerAvatar = (SimpleDraweeView) findViewById(R.id.img_owner);
        ownerSexIcon = (ImageView) findViewById(R.id.img_owner_xb);
        ownerName = (TextView) findViewById(R.id.tv_owner);
        inputContainer = (LinearLayout) findViewById(R.id.ll_input);
        inputEditText = (EditText) findViewById(R.id.et_input);
        roomBg = (RelativeLayout) findViewById(R.id.room_bg);
        findViewById(R.id.ib_change_bg).setOnClickListener(this);
        speakButtonIcon = (ImageView) findViewById(R.id.img_speak);
        // 初始化两排座位
        seatContainer = (LinearLayout) findViewById(R.id.ll_container);
        rightSeats = new UserSeat(this, 6, 7);
        leftSeats = new UserSeat(this, 6, 1);
        rightSeats.setSeatEvent(this);
        leftSeats.setSeatEvent(this);
        // Width 0 with weight 1 gives the chat panel all the width the two seat columns leave.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1);
        lp.weight = 1.0f;
        bottomChatLayout = (RelativeLayout) View.inflate(this, R.layout.include_chat_btm, null);
        messageList = (ListView) bottomChatLayout.findViewById(R.id.lv_message);
        bottomChatLayout.setLayoutParams(lp);
        // Added in the order left column, chat panel, right column, so the chat sits between the
        // seats.
        seatContainer.addView(leftSeats);
        seatContainer.addView(bottomChatLayout);
        seatContainer.addView(rightSeats);
        messageAdapter = new RoomMessageAdapter(this);
        messageList.setAdapter(messageAdapter);

        roomModeText = (TextView) findViewById(R.id.tv_roomMode);

        countdownLayout = (RelativeLayout) findViewById(R.id.rl_jishiqi);

        timeText = (TextView) findViewById(R.id.tv_time);
        titleText = (TextView) findViewById(R.id.tv_title);

        descText = (TextView) findViewById(R.id.tv_des);

        findViewById(R.id.bt_out).setOnClickListener(this);
        findViewById(R.id.iv_send).setOnClickListener(this);
        findViewById(R.id.img_chongzhi).setOnClickListener(this);
        inputBar = (LinearLayout) findViewById(R.id.ll_edt_input);
        inputSwitchIcon = (ImageView) findViewById(R.id.img_shuru);
        inputBar.setOnClickListener(this);
        footView = findViewById(R.id.include_foot);
        headView = findViewById(R.id.include_head);
        activityRootView = findViewById(R.id.activity_room);
        speakerIcon = (ImageView) findViewById(R.id.iv_mics);
        jinmaiIcon = (ImageView) findViewById(R.id.img_jinmai);
        languageButton = (ImageButton) findViewById(R.id.ib_language);
        giftContainer = (LinearLayout) findViewById(R.id.ll_giftcontent);
        // Both casts require the gift_in and gift_out resources to be translate animations; any
        // other type throws here.
        giftInAnim = (TranslateAnimation) AnimationUtils.loadAnimation(RoomChatActivity.this, R.anim.gift_in);
        giftOutAnim = (TranslateAnimation) AnimationUtils.loadAnimation(RoomChatActivity.this, R.anim.gift_out);
        lienIcon = (ImageView) findViewById(R.id.iv_lien);
        // Runs after roomModeText and messageAdapter exist, because readIntent writes the mode
        // label and adds the join message.
        readIntent(getIntent());
        findViewById(R.id.ib_share).setOnClickListener(this);
        findViewById(R.id.ll_jinmai).setOnClickListener(this);
        findViewById(R.id.iv_jianpan).setOnClickListener(this);
        findViewById(R.id.bt_speak).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.iv_jianpan)).setImageResource(R.drawable.btn_yuyin);
        AppState.fragmentManager = getSupportFragmentManager();
        languageButton.setOnClickListener(this);
    }

    /**
     * 读取进入房间时传入的数据
     */
    private void readIntent(Intent intent) {
        // hxId names the chat room; roomId falls back to 0 when the extra is absent.
        chatGroupId = intent.getStringExtra("hxId");
        roomId = intent.getIntExtra("roomId", 0);
        roomType = intent.getIntExtra("roomType", 0);
        roomName = intent.getStringExtra("roomName");
        ((TextView) findViewById(R.id.tv_room_name)).setText(roomName);
        roomModeText.setText("聊天娱乐房");
        // A null list leaves every seat empty, and lockSeats then locks each of the twelve seats
        // that is not in the queue.
        ArrayList<UserBean> list = intent.getParcelableArrayListExtra("list");
        ((TextView) findViewById(R.id.tv_roomId)).setText(roomId + "房");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // The user is seated first, so getSeat(myPoi) below already holds them when
                // setMyPosition runs.
                addSeatUser(list.get(i));

                if (AppState.currentUser.getId() == list.get(i).getUid()) {
                    myName = list.get(i).getUserName();
                    addSystemMessage("用户 " + list.get(i).getUserName() + " 加入了房间", RoomMessageAdapter.TYPE_SYSTEM, "", -1);
                    myPoi = list.get(i).getPoi();
                    getSeat(myPoi).setMyPosition(myPoi);
                    isOwner = list.get(i).isOwner();
                    if (isOwner) {
                        // Status 3 marks the owner; commands 2 and 28 give a new owner the same
                        // value.
                        list.get(i).setStatus(3);
                    }
                }
            }

        }
        // The queue extra must be present, since lockSeats reads its length; seats listed there
        // stay open even when empty.
        lockSeats(intent.getIntArrayExtra("queue"));
        // handleRoomMessage compares this with roomId to tell whether the user moved on to another
        // room.
        AppState.joinRoomId = roomId;
    }

    /**
     * 初始化房间监听
     */
    private void initListeners() {
        // Each chat-room message is posted to the UI thread with runOnUiThread before any seat or
        // view is touched.
        messageListener = new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                for (final EMMessage message : messages) {
                    if (message.getChatType() == EMMessage.ChatType.ChatRoom) {
                        // The shown text is cut from the body string, starting two characters
                        // after the first ':' and dropping the last character. For a body of
                        // txt:"hi", indexOf(':') is 3, so the text is substring(5, 7), which is
                        // hi.
                        final String body = message.getBody().toString();
                        final String from = message.getFrom();
                        // Gift messages carry the attributes sendChatMessage sets on the sending
                        // side: isGift, num, to, from and giftId.
                        final boolean isGift = message.getBooleanAttribute("isGift", false);
                        switch (message.getChatType()) {
                            case ChatRoom:
                                LogUtil.logWay("收到聊天室消息:" + body.substring(body.indexOf(":") + 2, body.length() - 1));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the UI thread. A chat-room message is shown only when its sender
                                        // sits in a left or right seat; otherwise it is dropped.
                                        // The sender id must be a decimal integer for the seat lookup.
                                        int uid = Integer.parseInt(from);
                                        if (leftSeats.containsUser(uid) || rightSeats.containsUser(uid)) {
                                            int poi = getSeatPoi(uid);
                                            String text = body.substring(body.indexOf(":") + 2, body.length() - 1);
                                            if (isGift) {
                                                // This from is the gift sender read from the
                                                // attribute and shadows the message sender id; both
                                                // it and to must parse as integers for showGift.
                                                String from = message.getStringAttribute("from", "");
                                                String to = message.getStringAttribute("to", "");
                                                int num = message.getIntAttribute("num", 1);
                                                String giftId = message.getStringAttribute("giftId", "");
                                                // The reward is the last "+"-separated part of the text, so "a+b" gives "b". A
                                                // text of only "+" characters splits to nothing, hence the length check.
                                                String[] parts = text.split("\\+");
                                                String reward = "";
                                                if (parts.length > 0) {
                                                    reward = parts[parts.length - 1];
                                                }
                                                LogUtil.logWay("收到礼物:" + giftId + " num:" + num + "谁发的："
                                                        + from + "发给谁：" + to + "   " + reward);
                                                addSystemMessage(text, RoomMessageAdapter.TYPE_SYSTEM, giftId, num);
                                                // The avatar comes from the seat of the message
                                                // sender, and giftIconMapAlt must hold an entry for
                                                // giftId, since intValue is called on it.
                                                showGift(Integer.parseInt(to), Integer.parseInt(from), AppState.giftNameMap.get(giftId),
                                                        AppState.giftIconMapAlt.get(giftId).intValue(), getSeat(poi).getUserAt(poi)
                                                                .getUserImg(), num, reward);
                                            } else {
                                                // Other users' chat goes on the left with the
                                                // sender's seat number and seat name; the local
                                                // user's own lines are added as TYPE_CHAT_RIGHT in
                                                // sendChatMessage.
                                                RoomMessageBean pendingMessage = new RoomMessageBean(from, text, RoomMessageAdapter.TYPE_CHAT_LEFT, -1);
                                                pendingMessage.poi = poi;
                                                pendingMessage.userName = getSeat(poi).getUserAt(poi).getUserName();
                                                messageAdapter.addMessage(pendingMessage);
                                            }
                                        }
                                    }
                                });
                                break;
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
            public void onMessageChanged(EMMessage message, Object change) {
            }
        };
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        // Events are taken on an io thread and delivered on the main thread; onBackpressureBuffer
        // keeps every event instead of dropping any when the UI falls behind.
        roomSubscription = EventBus.getInstance().observe(RoomMessageBean.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onBackpressureBuffer().subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleRoomMessage((RoomMessageBean) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.logWay(e.getMessage());
            }

            // The bean is read in priority order: a leave signal first, then a speaker change when
            // uid is non-zero, then a batch of audio volumes.
            public void handleRoomMessage(RoomMessageBean bean) {
                if (bean != null) {
                    if (bean.isOut) {
                        // Type 1 only opens result dialog 1; it does not leave the room.
                        if (bean.type == 1) {
                            showResultDialog(1);
                        } else {
                            // Type 2 returns result code 2 with this room id; if
                            // AppState.joinRoomId points at another room, the later setResult(3)
                            // with that id replaces it, since the last setResult before finishing
                            // is the one delivered.
                            if (bean.type == 2) {
                                Intent intent = new Intent();
                                intent.putExtra("roomId", roomId);
                                setResult(2, intent);
                            }
                            if (AppState.joinRoomId != roomId) {
                                Intent intent = new Intent();
                                LogUtil.logWay("加入房间号：" + AppState.joinRoomId);
                                intent.putExtra("roomId", AppState.joinRoomId);
                                setResult(3, intent);
                            }
                            leaveRoom();
                        }
                    } else if (bean.uid != 0) {
                        // The seat's speaking mark is set to the opposite of bean.isSpeaker, and
                        // that value is kept in speakerFlag.
                        speakerFlag = !bean.isSpeaker;
                        setSpeaking(getSeatPoi(bean.uid), speakerFlag);
                    } else if (bean.audioVolumeInfos != null) {
                        for (IRtcEngineEventHandler.AudioVolumeInfo info : bean.audioVolumeInfos) {
                            int uid = info.uid;
                            int level;
                            // Volume is bucketed into three levels: below 85 is 1, 85 to 169 is 2,
                            // 170 and up is 3; for example 120 gives level 2.
                            if (info.volume < 85) {
                                level = 1;
                            } else if (info.volume < 170) {
                                level = 2;
                            } else {
                                level = 3;
                            }
                            // uid 0 is taken as the local user and mapped to myPoi; only that
                            // entry also updates the mic level icon.
                            setVolume(uid == 0 ? myPoi : getSeatPoi(uid), level);
                            if (uid == 0) {
                                int res = level == 1 ? R.drawable.bg_yuyingdi
                                        : level == 2 ? R.drawable.bg_yuyingzhong
                                        : R.drawable.bg_yuyinggao;
                                speakerIcon.setImageResource(res);
                            }
                        }
                    }
                }
            }
        });
        // Push-to-talk: pressing unmutes the local audio stream and releasing mutes it again; any
        // other action, such as a move, changes nothing.
        speakButtonIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (!muted) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            BaseApplication.getRtcEngine().muteLocalAudioStream(false);
                            // micOn keeps the icon and seat updates to one per press even if
                            // several down events arrive.
                            if (!micOn) {
                                speakButtonIcon.setImageResource(R.drawable.maikefengx);
                                speakerIcon.setVisibility(View.VISIBLE);
                                micOn = true;
                                setSpeaking(myPoi, true);
                                setVolume(myPoi, 1);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            BaseApplication.getRtcEngine().muteLocalAudioStream(true);
                            if (micOn) {
                                speakButtonIcon.setImageResource(R.drawable.maikefeng);
                                speakerIcon.setVisibility(View.INVISIBLE);
                                micOn = false;
                                setSpeaking(myPoi, false);
                                setVolume(myPoi, 1);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    ToastUtils.show(RoomChatActivity.this, "已经被禁止发言");
                }
                // Every touch, including one refused because of muting, counts as user activity;
                // returning true keeps the button consuming the gesture.
                AppState.lastActionTime = System.currentTimeMillis();
                return true;
            }
        });
        // Commands arrive as text; only the first line is used, split on '#', so ss[0] is the
        // command code and later fields are its parameters.
        commandListener = new ConnectionListener.MessageListener() {
            @Override
            public void onMessage(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logWay(message);
                        if (BaseApplication.debugMode) {
                            addSystemMessage(message, RoomMessageAdapter.TYPE_JUDGE, "", -1);
                        }
                        // 命令格式：类型#参数1#参数2...
                        String[] ss = message.split("\n")[0].split("#");
                        // Codes without a case are ignored. For a join such as 1#42#3#name#img#0,
                        // handleUserJoin seats uid 42 at position 3 with sex 0.
                        switch (ss[0]) {
                            case "1":
                                handleUserJoin(ss);
                                break;
                            case "2":
                                handleUserLeave(ss, 1);
                                break;
                            case "3":
                                handleKick(ss);
                                break;
                            case "5":
                                // Command 5 closes voting: if the current speaker is the local
                                // user they are shown as dead, the last-words timer stops, and
                                // ss[1] becomes the round number.
                                dayVoting = false;
                                if (speakPoi == myPoi) {
                                    LogUtil.logWay("设置死亡状态");
                                    dayVoting = false;
                                    isDead = true;
                                    footView.setVisibility(View.INVISIBLE);
                                    findViewById(R.id.img_death).setVisibility(View.VISIBLE);
                                }
                                chatHandler.removeMessages(21);
                                roundNum = Integer.parseInt(ss[1]);
                                break;
                            case "10":
                                // An odd round is treated as night, so beginDay runs first and
                                // raises it; round 3 becomes 4 before the speech handling below.
                                if (roundNum % 2 != 0) {
                                    beginDay(RoomChatActivity.this);
                                }
                                muted = false;
                                EngineClient.getInstance().playSound(EngineService.SOUND_MIC);
                                // Unmuting and then muting at once leaves the local stream muted;
                                // the user must hold push-to-talk to be heard.
                                BaseApplication.getRtcEngine().muteLocalAudioStream(false);
                                BaseApplication.getRtcEngine().muteLocalAudioStream(true);
                                LogUtil.logWay(Arrays.toString(ss) + "收到说话消息");
                                chatHandler.removeMessages(20);
                                // countdown -1 stops the speech timer, since case 20 acts only on
                                // a positive count or exactly zero.
                                countdown = -1;
                                sayStart = 0;
                                // An empty ss[2] starts the day vote with a 12-second countdown on
                                // message 33, and the vote dialog opens only for a surviving local
                                // user; otherwise ss[3] names the next speaker's seat.
                                if (TextUtils.isEmpty(ss[2])) {
                                    EngineClient.getInstance().playSound(EngineService.SOUND_VOTE);
                                    lastNightDeaths = null;
                                    speakPoi = 0;
                                    setDescText("开始投票");
                                    startPhase(3, "白天", 33);
                                    if (getSeat(myPoi).getUserAt(myPoi).isSurvival()) {
                                        showChatDialog(33, null);
                                    }
                                    break;
                                }
                                resetSpeaking();
                                dayVoting = false;
                                speakPoi = Integer.parseInt(ss[3]);
                                break;
                            case "16":
                                handleReadyState(ss);
                                break;
                            case "21":
                                handleSeatLock(ss);
                                break;
                            case "24":
                                // Only "2" mutes; any other value unmutes.
                                muted = ss[1].equals("2");
                                LogUtil.logWay(muted ? "禁麦" : "控麦");
                                ToastUtils.show(RoomChatActivity.this, muted ? "您已被禁麦" : "您可以发言了");
                                resetSpeaking();
                                // Whatever the new state, the local stream is muted and any held
                                // push-to-talk is released, so an unmuted user must press again to
                                // speak.
                                BaseApplication.getRtcEngine().muteLocalAudioStream(true);
                                if (micOn) {
                                    speakButtonIcon.setImageResource(R.drawable.maikefeng);
                                    speakerIcon.setVisibility(View.INVISIBLE);
                                    micOn = false;
                                    setSpeaking(myPoi, false);
                                    setVolume(myPoi, 1);
                                }
                                updateMicIcon();
                                break;
                            case "28":
                                // ss[2] is the new owner's seat and ss[4] their uid; status 3 and
                                // isOwner are applied only when that uid is the local user.
                                getSeat(Integer.parseInt(ss[2])).getUserAt(Integer.parseInt(ss[2])).setOwner(true);
                                if (ss[4].equals("" + AppState.currentUser.getId())) {
                                    isOwner = true;
                                    getSeat(Integer.parseInt(ss[2])).getUserAt(Integer.parseInt(ss[2])).setStatus(3);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        };
        // Focusing the text field hides the quick-phrase list so it gives way to the keyboard.
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && phraseList != null) {
                    setPhraseListHidden(true);
                }
            }
        });
        // The listener is registered before connect(0), so commands that arrive right after
        // connecting reach commandListener.
        NettyManager.getInstance().addMessageListener(commandListener);
        findViewById(R.id.ib_invitation).setOnClickListener(this);
        // Only a hint to the runtime; a collection is not guaranteed.
        System.gc();
        AppState.lastActionTime = System.currentTimeMillis();
        AppState.currentRoomId = roomId;
        // The socket connection starts last, after both listeners and the room id in AppState are
        // in place.
        NettyManager.getInstance().connect(0);
    }

    /**
     * 设置房间主人UI
     */
    private void showOwner(UserBean owner) {
        // Null and non-owner users change nothing; for an owner, sex 0 picks icon_nan and any
        // other value icon_nv.
        if (owner == null) {
            return;
        }
        if (owner.isOwner()) {
            ownerAvatar.setImageURI(owner.getUserImg());
            ownerName.setText(owner.getUserName());
            ownerSexIcon.setImageResource(owner.getSex() == 0 ? R.drawable.icon_nan : R.drawable.icon_nv);
        }
    }

    /**
     * 创建身份操作对话框
     */
    private void showChatDialog(int i, UserBean bean) {
        // Each call replaces dialogFragment, so clearPendingAction can dismiss only the latest
        // dialog. The codes passed in this class are 24 after a declined antidote and 33 for the
        // day vote.
        dialogFragment = new RoleActionDialog(i, bean);
        LogUtil.logWay("创建对话框");
        dialogFragment.show(getSupportFragmentManager(), "", resumed);

    }

    private void setDescText(String text) {
        descText.setText("");
        descText.setText(text);
    }

    /**
     * level runs from 1 to 3, as bucketed from volume in handleRoomMessage.
     */
    private void setVolume(int poi, int level) {
        getSeat(poi).setSpeakState(poi, level);
    }

    private void setSpeaking(int poi, boolean speaking) {
        // Any exception from the seat update is swallowed, so callers such as resetSpeaking go on
        // through the rest of their list.
        try {
            getSeat(poi).setSeatSpeaking(poi, speaking);
        } catch (Exception e) {
        }
    }

    private void handleKick(String[] ss) {
        // ss[1] is the kicked uid; the local user leaves with result code 2, anyone else is
        // handled as leave type 2, which reads their name from the seat instead of from the
        // command.
        if (("" + AppState.currentUser.getId()).equals(ss[1])) {
            Intent intent = new Intent();
            intent.putExtra("roomId", roomId);
            setResult(2, intent);
            leaveRoom();
        } else {
            handleUserLeave(ss, 2);
        }
    }

    private void handleSeatLock(String[] ss) {
        int poi = Integer.parseInt(ss[1]);
        // A third field of 2 locks the seat; any other number unlocks it.
        getSeat(poi).setSeatLocked(poi, Integer.parseInt(ss[2]) == 2);
    }

    private void handleUserLeave(String[] ss, int type) {
        // Fields: ss[1] uid and ss[2] seat, and for type 1 ss[3] name, then optionally the new
        // owner as uid ss[4], seat ss[5] and name ss[6]. Before the game the user is removed from
        // the seat; during it they are marked dead with status 2 instead.
        LogUtil.logWay("用户退出" + ss[2]);
        try {
            int poi = Integer.parseInt(ss[2]);
            setSpeaking(poi, false);
            String name;
            if (type == 1) {
                name = ss[3];
                // A length above 6 guarantees ss[6] exists; an empty ss[4] means no owner change.
                if (ss.length > 6 && !TextUtils.isEmpty(ss[4])) {
                    addSystemMessage(ss[6] + " 成为新房主", RoomMessageAdapter.TYPE_SYSTEM, "", -1);
                    // The owner icon is drawn only before the game, but the owner flag is set
                    // either way.
                    if (!gameStarted) {
                        getSeat(Integer.parseInt(ss[5])).setOwnerIcon(Integer.parseInt(ss[4]), true);
                    }
                    getSeat(Integer.parseInt(ss[5])).getUserAt(Integer.parseInt(ss[5])).setOwner(true);
                    if (ss[4].equals("" + AppState.currentUser.getId())) {
                        isOwner = true;
                        showOwner(getSeat(Integer.parseInt(ss[5])).getUserAt(Integer.parseInt(ss[5])));
                        getSeat(Integer.parseInt(ss[5])).getUserAt(Integer.parseInt(ss[5])).setStatus(3);
                    }
                }
            } else {
                name = getSeat(poi).getUserAt(poi).getUserName();
            }
            if (!gameStarted) {
                getSeat(poi).removeUser(Integer.parseInt(ss[1]));
                addSystemMessage("用户 " + name + " 离开房间", RoomMessageAdapter.TYPE_SYSTEM, "", -1);
            } else {
                if (getSeat(poi).getUserAt(poi).isSurvival()) {
                    addSystemMessage("[" + poi + "]号玩家 " + name + " 游戏中途有事离开,被系统判定为死亡", RoomMessageAdapter.TYPE_JUDGE, "", -1);
                    getSeat(poi).getUserAt(poi).setSurvival(false);
                    getSeat(poi).setSeatDeath(poi, true);
                }
                getSeat(poi).getUserAt(poi).setStatus(2);
                if (BaseApplication.debugMode) {
                    addSystemMessage("当前发言者：" + speakPoi + "离开玩家：" + poi, RoomMessageAdapter.TYPE_JUDGE, "", -1);
                }
                // If the leaver held the floor, their speech ends at once with wolf.sayEnd and
                // skipSpeak is set.
                if (speakPoi != 0 && speakPoi == poi) {
                    endSpeakPhase(20);
                    skipSpeak = true;
                }
            }
        } catch (Exception e) {
            if (BaseApplication.debugMode) {
                addSystemMessage("退出命令异常：" + ss.toString(), RoomMessageAdapter.TYPE_JUDGE, "", -1);
            }
        }
    }

    /**
     * 锁定没有人且不在队列中的座位
     */
    private void lockSeats(int[] queue) {
        // Example: with users in seats 1 to 3 and a queue of 1 to 8, seats 9 to 12 are locked and
        // 4 to 8 stay open. The labelled continue skips the lock as soon as the seat is found in
        // the queue.
        outer:
        for (int poi = 1; poi <= 12; poi++) {
            if (!leftSeats.hasUserAt(poi) && !rightSeats.hasUserAt(poi)) {
                for (int i = 0; i < queue.length; i++) {
                    if (queue[i] == poi) {
                        continue outer;
                    }
                }
                getSeat(poi).setSeatLocked(poi, true);
            }
        }
    }

    private void handleUserJoin(String[] ss) {
        // Fields: ss[1] uid, ss[2] seat, ss[3] name, ss[4] avatar, ss[5] sex; a command with fewer
        // than six fields throws before anything is seated.
        UserBean bean = new UserBean();
        bean.setSex(Integer.parseInt(ss[5]));
        bean.setUid(Integer.parseInt(ss[1]));
        bean.setPoi(Integer.parseInt(ss[2]));
        bean.setUserName(ss[3]);
        bean.setUserImg(ss[4]);
        addSeatUser(bean);
        addSystemMessage("用户" + ss[3] + "加入了房间", RoomMessageAdapter.TYPE_SYSTEM, "", -1);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so all timer cases run there.
     */
    private final ChatHandler chatHandler = new ChatHandler(this);

    /**
     * 定时操作
     */
    private static class ChatHandler extends Handler {
        /**
         * The weak reference lets the activity be collected even with ticks still queued; each
         * case is a countdown that reposts its own code every tickMillis until the count runs out.
         */
        private final WeakReference<RoomChatActivity> activityRef;

        public ChatHandler(RoomChatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final RoomChatActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Counts down; at 0 it raises roundNum once and stops reposting. The dialog check
                // runs after the decrement, so starting from 10 the identity dialog closes right
                // after 9s is shown, when countdown has become 8.
                case 17:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        sendEmptyMessageDelayed(17, activity.tickMillis);
                    } else {
                        activity.roundNum++;
                    }
                    if (activity.countdown == 8) {
                        activity.identityDialog.dismiss();
                    }
                    break;
                // The night timer: per tick it counts down, runs the local skill counter, ends the
                // night once death data is in, and otherwise sends fallback end requests; at 0 it
                // stops without reposting.
                case 18:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        if (activity.myRole != 1) {
                            // For every role but 1, pendingCount ticks in timerText; when it
                            // reaches 0 with a skill still pending, the dialog closes and an end
                            // request goes out: wolf.wolfKillEnd when nightAction is 1, otherwise
                            // one chosen by myRole for a surviving player.
                            if (activity.skillPending && activity.pendingCount > 0) {
                                activity.timerText.setText("" + activity.pendingCount);
                                activity.pendingCount--;
                            } else if (activity.pendingCount == 0 && activity.skillPending) {
                                activity.clearPendingAction();
                                if (activity.nightAction == 1) {
                                    LogUtil.logWay("狼人回调补偿接口");
                                    activity.requestParams.clear();
                                    activity.requestParams.put("id", "" + activity.roomId);
                                    activity.requestParams.put("round", "" + activity.roundNum);
                                    activity.postRequest("wolf.wolfKillEnd", activity.requestParams, 6);
                                } else if (activity.myRole == 2 && activity.getSeat(activity.myPoi).getUserAt(activity.myPoi).isSurvival()) {
                                    if (activity.poisonUsed == 1) {
                                        activity.showChatDialog(24, null);
                                        activity.poisonUsed = 0;
                                    } else {
                                        activity.requestParams.clear();
                                        activity.requestParams.put("id", "" + activity.roomId);
                                        if (!activity.actionUid.equals("-1")) {
                                            activity.requestParams.put("uid", "" + activity.actionUid);
                                        }
                                        activity.requestParams.put("round", "" + activity.roundNum);
                                        activity.postRequest("wolf.nwActionEnd", activity.requestParams, 6);
                                    }
                                } else if (activity.myRole == 3 && activity.getSeat(activity.myPoi).getUserAt(activity.myPoi).isSurvival()) {
                                    activity.requestParams.clear();
                                    activity.requestParams.put("id", "" + activity.roomId);
                                    if (!activity.actionUid.equals("-1")) {
                                        activity.requestParams.put("uid", "" + activity.actionUid);
                                    }
                                    activity.requestParams.put("round", "" + activity.roundNum);
                                    activity.requestParams.put("desUid", "" + activity.lrDesUid);
                                    activity.postRequest("wolf.lrActionEnd", activity.requestParams, 7);
                                    LogUtil.logWay("wolf.lrActionEnd---" + "[{\"id\":" + activity.roomId + (activity.actionUid.equals("-1") ? "" : (",\"uid\":" + activity.actionUid)) + ",\"round\":" + activity.roundNum + ",\"desUid\":\"" + activity.lrDesUid + "\"}]");
                                } else if (activity.myRole == 5 && activity.getSeat(activity.myPoi).getUserAt(activity.myPoi).isSurvival() && activity.roundNum == 1) {
                                    activity.requestParams.clear();
                                    activity.requestParams.put("id", "" + activity.roomId);
                                    activity.requestParams.put("round", "1");
                                    activity.postRequest("wolf.yhzActionEnd", activity.requestParams, 13);
                                }
                            }
                        }
                        LogUtil.logWay(activity.lastNightDeaths + "   ----   " + activity.nightAction + " ----   " + activity.actionUid);
                        // Death data with 15 seconds or less left ends the night: countdown
                        // becomes -1 and startPhase posts message 19 at once, which runs beginDay
                        // and removes the message 18 reposted below.
                        if (activity.countdown <= 15 && activity.lastNightDeaths != null) {
                            activity.countdown = -1;
                            activity.startPhase(2, "白天", 19);
                        }
                        // These fallbacks repeat on every tick while their condition holds; with
                        // nightAction 1, wolf.wolfKillEnd is posted at 35, 34 and each later
                        // second until the night ends.
                        if (activity.lastNightDeaths == null) {
                            if (activity.nightAction == 1 && activity.countdown < 36) {
                                LogUtil.logWay("狼人回调补偿接口");
                                activity.requestParams.clear();
                                activity.requestParams.put("id", "" + activity.roomId);
                                activity.requestParams.put("round", "" + activity.roundNum);
                                activity.postRequest("wolf.wolfKillEnd", activity.requestParams, 6);
                            } else if (activity.nightAction == 2 && activity.countdown < 14) {
                                // 女巫补偿接口
                                LogUtil.logWay("所有用户调用女巫补偿接口" + "\n" + "wolf.nwActionEnd" + "\n" + "[{\"id\":" + activity.roomId + (activity.actionUid.equals("-1") ? "" : (",\"uid\":" + activity.actionUid)) + ",\"round\":" + activity.roundNum + "}]");
                                activity.requestParams.clear();
                                activity.requestParams.put("id", "" + activity.roomId);
                                if (!activity.actionUid.equals("-1")) {
                                    activity.requestParams.put("uid", "" + activity.actionUid);
                                }
                                activity.requestParams.put("round", "" + activity.roundNum);
                                activity.postRequest("wolf.nwActionEnd", activity.requestParams, 6);
                            } else if (activity.nightAction == 3 && activity.countdown < 2) {
                                // 猎人补偿接口
                                LogUtil.logWay("黑夜活动----所有用户调用猎人补偿接口");
                                activity.requestParams.clear();
                                activity.requestParams.put("id", "" + activity.roomId);
                                if (!activity.actionUid.equals("-1")) {
                                    activity.requestParams.put("uid", "" + activity.actionUid);
                                }
                                activity.requestParams.put("round", "" + activity.roundNum);
                                activity.requestParams.put("desUid", "" + activity.lrDesUid);
                                activity.postRequest("wolf.lrActionEnd", activity.requestParams, 7);
                            } else if (activity.countdown == 33 && activity.roundNum == 1 && !activity.nightDoneWitch) {
                                // 第一晚的野孩子补偿接口
                                LogUtil.logWay("黑夜活动----所有用户调用野孩子补偿接口");
                                activity.requestParams.clear();
                                activity.requestParams.put("id", "" + activity.roomId);
                                // Unlike the other fields, round goes in as the number 1, so Gson
                                // writes it without quotes.
                                activity.requestParams.put("round", 1);

                                activity.postRequest("wolf.yhzActionEnd", activity.requestParams, 13);
                            } else if (activity.countdown == 37 && activity.roundNum == 1 && !activity.loveBound) {
                                // 第一晚的爱神补偿接口
                                LogUtil.logWay("黑夜活动----所有用户调用爱神补偿接口");
                                activity.loveTargets.clear();
                                activity.requestParams.put("id", "" + activity.roomId);
                                activity.postRequest("wolf.asActionEnd", activity.requestParams, 14);
                            }
                        }
                        sendEmptyMessageDelayed(18, activity.tickMillis);
                    }
                    break;
                // Posted by startPhase when the night ends; it runs beginDay directly, so the
                // 40-second count startPhase set is never ticked.
                case 19:
                    activity.beginDay(activity);
                    break;
                // Speech timer: at exactly 0 it ends the speech with wolf.sayEnd; a negative
                // count, as set by endSpeakPhase and command 10, stops it silently.
                case 20:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        sendEmptyMessageDelayed(20, activity.tickMillis);
                    } else if (activity.countdown == 0) {
                        LogUtil.logWay("停止发言");
                        activity.endSpeakPhase(20);
                    }
                    break;
                // Last-words timer: any count of 0 or below, including -1, ends the words with
                // wolf.wordsEnd, which also removes this code so it does not loop.
                case 21:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        sendEmptyMessageDelayed(21, activity.tickMillis);
                    } else {
                        activity.endSpeakPhase(21);
                    }
                    break;
                // Hunter-shot timer: it also ticks the skill counter, and at 0 or below sends
                // wolf.lrBtActionEnd once without reposting.
                case 23:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        if (activity.skillPending && activity.pendingCount > 0) {
                            activity.timerText.setText("" + activity.pendingCount);
                            activity.pendingCount--;
                        }
                        sendEmptyMessageDelayed(23, activity.tickMillis);
                    } else {
                        LogUtil.logWay("猎人行动----所有用户调用猎人补偿接口");
                        activity.requestParams.clear();
                        activity.requestParams.put("id", "" + activity.roomId);
                        activity.requestParams.put("round", "" + activity.roundNum);
                        activity.postRequest("wolf.lrBtActionEnd", activity.requestParams, 7);
                    }
                    break;
                // Vote timer: when it runs out the pending dialog closes, wolf.voteEnd is sent
                // once, countdown is left at 0 and any queued 33 is removed.
                case 33:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        if (activity.skillPending && activity.pendingCount > 0) {
                            activity.timerText.setText("" + activity.pendingCount);
                            activity.pendingCount--;
                        }
                        sendEmptyMessageDelayed(33, activity.tickMillis);
                    } else {
                        activity.clearPendingAction();
                        activity.requestParams.clear();
                        activity.requestParams.put("id", "" + activity.roomId);
                        activity.requestParams.put("round", "" + activity.roundNum);
                        activity.postRequest("wolf.voteEnd", activity.requestParams, 6);
                        LogUtil.logWay("停止投票");
                        activity.countdown = 0;
                        removeMessages(33);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 进入白天，公布昨晚死亡情况并确定发言者
     */
    private void beginDay(final RoomChatActivity p) {
        // Switches all three backgrounds to the day images, then resets the night state before
        // reading deaths.
        p.headView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_baitianshang));
        p.bottomChatLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_bai_dhk));
        p.activityRootView.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_baitian));
        p.lrDesUid = "-1";
        p.clearPendingAction();
        // roundNum rises here, so the next startPhase shows the new day: round 4 gives day 3.
        p.roundNum++;
        // Stops the night timer so no fallback request goes out after daybreak.
        chatHandler.removeMessages(18);
        p.skipSpeak = false;
        p.actionUid = "-1";
        p.nightAction = -1;
        p.slideInput(false);
        p.dayVoting = false;
        EngineClient.getInstance().joinChannel();
        EngineClient.getInstance().playSound(EngineService.SOUND_MORNING);
        LogUtil.logWay("进入第二天白天");

        p.dayMessage = "";
        p.sayStart = 1;
        // Death positions sit at odd indexes from 3 upward, and the last two entries are never
        // read. With 9 entries, only indexes 3 and 5 are checked. Empty entries are skipped, and
        // a list that never came (null) reads as a night with no deaths.
        for (int i = 3; p.lastNightDeaths != null && i < p.lastNightDeaths.length - 2; i = i + 2) {
            // Each death is added to dayMessage and its seat marked dead; if it is the local seat,
            // the footer gives way to the death mark.
            if (!TextUtils.isEmpty(p.lastNightDeaths[i])) {
                // 跳过与前一项相同的死亡位置
                if (i > 3 && p.lastNightDeaths[i].equals(p.lastNightDeaths[i - 2])) {
                } else {
                    if (BaseApplication.debugMode) {
                        addSystemMessage("死亡位置：" + Integer.parseInt(p.lastNightDeaths[i]) + "白天狼队友信息：" + Arrays.toString(p.wolfTeammates), RoomMessageAdapter.TYPE_JUDGE, "", -1);
                    }
                    p.dayMessage = p.dayMessage + "[" + p.lastNightDeaths[i] + "]号 ";
                    p.getSeat(Integer.parseInt(p.lastNightDeaths[i])).setSeatDeath(Integer.parseInt(p.lastNightDeaths[i]), true);
                    if (Integer.parseInt(p.lastNightDeaths[i]) == p.myPoi) {
                        p.isDead = true;
                        p.findViewById(R.id.img_death).setVisibility(View.VISIBLE);
                        p.footView.setVisibility(View.INVISIBLE);

                    }
                }

            }
        }
        if (TextUtils.isEmpty(p.dayMessage)) {
            // 平安夜
            for (int i = 0; i < p.seatUsers.size(); i++) {
                // With no deaths, the first survivor in seatUsers speaks; that list is in arrival
                // order, so this need not be the lowest seat. If no one is alive, speakPoi keeps
                // its old value.
                if (p.seatUsers.get(i).isSurvival()) {
                    p.speakPoi = p.seatUsers.get(i).getPoi();
                    break;
                }
            }
            p.dayMessage = "昨晚是平安夜";
        } else {
            int poi = -1;
            // Reached only with a non-empty dayMessage, so lastNightDeaths is non-null here. It
            // finds the last death by scanning down from index length-3 in steps of 2 while above
            // 1; with 10 entries it tries 7, then 5, then 3.
            for (int i = p.lastNightDeaths.length - 3; i > 1; i = i - 2) {
                if (!TextUtils.isEmpty(p.lastNightDeaths[i])) {
                    poi = Integer.parseInt(p.lastNightDeaths[i]);
                    break;
                }
            }
            LogUtil.logWay(poi + "---");
            // 从最后死亡者之后的第一个存活玩家开始发言，到末尾则从头查找
            boolean firstPass = true;
            // Example with seats joined in order 1, 2, 3, 4: if seat 2 died and seat 3 lives, seat
            // 3 speaks. If seat 4 died, it is last, so the scan restarts at index 0 and the first
            // survivor speaks. If the death seat is not in the list, nothing matches and speakPoi
            // is unchanged.
            outer:
            for (int i = 0; i < p.seatUsers.size(); i++) {
                if (firstPass && p.seatUsers.get(i).getPoi() == poi) {
                    if (i == p.seatUsers.size() - 1) {
                        // Setting i to -1 before continuing lets the loop's i++ restart at
                        // index 0.
                        i = -1;
                        firstPass = false;
                        continue;
                    }
                    // Looks forward from the dead seat's index; reaching the end with no survivor
                    // restarts the outer loop at index 0 in the wrapped pass, where the match test
                    // no longer applies.
                    for (int j = i + 1; j < p.seatUsers.size(); j++) {
                        if (p.seatUsers.get(j).isSurvival()) {
                            p.speakPoi = p.seatUsers.get(j).getPoi();
                            break outer;
                        }
                        if (j == p.seatUsers.size() - 1) {
                            i = -1;
                            firstPass = false;
                            continue outer;
                        }
                    }
                }
                if (!firstPass && p.seatUsers.get(i).isSurvival()) {
                    p.speakPoi = p.seatUsers.get(i).getPoi();
                    break;
                }
            }
            p.dayMessage = "昨晚" + p.dayMessage + "死亡";
        }
        p.addSystemMessage("天亮了," + p.dayMessage, RoomMessageAdapter.TYPE_JUDGE, "", -1);
    }

    /**
     * 结束发言阶段
     */
    private void endSpeakPhase(int what) {
        // what is both the phase kind and the handler message code removed below. For 20, sayEnd is
        // sent with the sayStart flag. For 21, wordsEnd is sent with lrTargetUid as nextUid, plus
        // lr=1 once a hunter target is set.
        String api = "";
        // The speaker is read before the branch; when getUserAt gives null no request is sent, but
        // the timer is still cancelled and the counters reset below.
        UserBean user = getSeat(speakPoi).getUserAt(speakPoi);
        if (what == 20) {
            api = "wolf.sayEnd";
            requestParams.clear();
            requestParams.put("id", "" + roomId);
            requestParams.put("round", "" + roundNum);
            requestParams.put("start", "" + sayStart);
            if (user != null) {
                requestParams.put("uid", "" + user.getUid());
            }
            LogUtil.logWay("结束发言请求：" + speakPoi + "\n" + "请求api：" + api + "\n" + "请求reqDate:");
        } else if (what == 21) {
            api = "wolf.wordsEnd";
            LogUtil.logWay("speakPoi:" + speakPoi);
            requestParams.clear();
            requestParams.put("id", "" + roomId);
            requestParams.put("round", "" + roundNum);
            requestParams.put("nextUid", "" + lrTargetUid);
            if (user != null) {
                requestParams.put("uid", "" + user.getUid());
            }
            if (!lrTargetUid.equals("-1")) {
                requestParams.put("lr", 1);
            }
            LogUtil.logWay("结束遗言:" + speakPoi);
            // Ending the local user's own last words marks them dead and hides the footer.
            if (speakPoi == myPoi) {
                LogUtil.logWay("设置死亡状态");
                dayVoting = false;
                isDead = true;
                footView.setVisibility(View.INVISIBLE);
                findViewById(R.id.img_death).setVisibility(View.VISIBLE);
            }
        }
        chatHandler.removeMessages(what);
        if (user != null) {
            postRequest(api, requestParams, 8);
        }
        LogUtil.logWay("结束发言：" + api + " - ");
        // After any end, later sayEnd calls report start 0, and countdown -1 keeps the speech
        // timer from acting if it fires again.
        sayStart = 0;
        countdown = -1;
    }

    /**
     * 开始一个阶段的倒计时
     */
    private void startPhase(int index, String title, int what) {
        // Sets countdown from dayCountdowns and posts the timer code at once. The day number is 1
        // for round 0 or 1, otherwise roundNum / 2 + 1, so round 2 or 3 gives day 2 and round 4
        // gives day 3.
        countdown = dayCountdowns[index];
        int day = roundNum > 1 ? roundNum / 2 + 1 : 1;
        titleText.setText("第" + day + "天" + title);
        chatHandler.sendEmptyMessageDelayed(what, 0L);
    }

    public UserSeat getSeat(int i) {
        // Any number up to 6, including 0 and negatives, maps to leftSeats; everything above 6
        // maps to rightSeats.
        return i <= 6 ? leftSeats : rightSeats;
    }

    /**
     * 清除动作
     */
    private void clearPendingAction() {
        // Dismisses only the most recent role-action dialog; with skillPending false and
        // pendingCount 0, no timer case ticks the skill counter any more.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        skillPending = false;
        pendingCount = 0;
    }

    /**
     * 发送HTTP请求
     */
    private void postRequest(String api, HashMap<Object, Object> map, int type) {
        // A null map becomes [{}], a non-empty map becomes its JSON object in brackets, so id "5"
        // gives [{"id":"5"}], and an empty map becomes an empty string. setCallback(this) precedes
        // each request so the result reaches onSuccess or onFailure with the same type.
        String data;
        if (map == null) {
            data = "[{}]";
        } else if (map.size() > 0) {
            data = "[" + new Gson().toJson(map) + "]";
        } else {
            data = "";
        }
        RequestManager.getInstance().setCallback(this).request(api, data, type);
    }

    private void showResultDialog(int resultType) {
        // Result types used: 0 before a game, 1 from an EventBus type 1 signal, 2 for a dead
        // player and 3 for a living one mid-game.
        new LeaveRoomDialog(resultType).show(getSupportFragmentManager(), "");
    }

    /**
     * 离开房间
     */
    private void leaveRoom() {
        // The non-cancellable dialog stays until the type 1 result: any success callback of that
        // type dismisses it and finishes, and a failure callback finishes too.
        progressDialog = ProgressDialog.show(this, "请稍等", "退出中...");
        progressDialog.setCancelable(false);
        // Room state is cleared before the request goes out, so it already reads as outside a room
        // while the request is pending.
        AppState.roomState = 0;
        AppState.joinRoomId = 0;
        requestParams.clear();
        requestParams.put("id", "" + roomId);
        postRequest("wolf.outRoom", requestParams, 1);
        LogUtil.logWay("wolf.outRoom ----- [{\"id\":" + roomId + "}]");
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the activity directly; it opens the same
        // leave dialog as the exit button.
        showResultDialog(gameStarted ? (isDead ? 2 : 3) : 0);
    }

    @Override
    protected void onDestroy() {
        if (grabDialog != null) {
            grabDialog.dismiss();
        }
        // Teardown runs before super.onDestroy, and releaseResources guards against a second run.
        releaseResources();
        super.onDestroy();
    }

    private void releaseResources() {
        // Order: timers stop first so no tick runs on released parts, then the EventBus
        // subscription ends, the command listener is removed before the socket closes, the engine
        // service is unbound, and the chat listener is removed before leaving the chat room.
        if (!destroyed) {
            destroyed = true;
            cancelTimers();
            if (!roomSubscription.isUnsubscribed()) {
                roomSubscription.unsubscribe();
            }
            NettyManager.getInstance().removeMessageListener(commandListener);
            LogUtil.logWay("TCP断开");
            NettyManager.getInstance().close();
            EngineClient.getInstance().unbindService();
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);
            EMClient.getInstance().chatroomManager().leaveChatRoom(chatGroupId);
        }
    }

    /**
     * 禁麦图标
     */
    private void updateMicIcon() {
        // btn_jiejin shows while muted and btn_jinmaix otherwise, the same pair onSuccess uses for
        // type 12.
        if (muted) {
            jinmaiIcon.setImageResource(R.drawable.btn_jiejin);
        } else {
            jinmaiIcon.setImageResource(R.drawable.btn_jinmaix);
        }
    }

    @Override
    public void onSeatEvent(View v, boolean isHolding) {
        // The seat view's tag must be an Integer seat number. In roomType 0 the owner cannot act
        // on seats 11 and 12, and the toast appears only before the game.
        final int seatTag = (Integer) v.getTag();
        LogUtil.logWay("点击位置" + seatTag);
        if (roomType == 0 && (seatTag == 11 || seatTag == 12) && isOwner) {
            if (!gameStarted) {
                ToastUtils.show(RoomChatActivity.this, "该座位不能被打开");
            }
        } else {
            final UserSeat seat = getSeat(seatTag);
            // A long press on someone else's occupied seat during a game marks a guessed role; any
            // other press on an occupied seat opens the user card, with owner controls only before
            // the game; an owner's press on an empty seat before the game toggles its lock.
            if (isHolding && seat.hasUserAt(seatTag) && gameStarted && myPoi != seatTag) {
                // 长按标记身份
                seatActionDialog = new IdentityDialog(seatTag, seatUsers.size());
                seatActionDialog.setListener(new IdentityDialog.OnIdentitySelectedListener() {
                    @Override
                    public void onSelect(int position) {
                        seat.setSeatInfo(seatTag, roleIcons[position]);
                    }
                });
                seatActionDialog.show(getSupportFragmentManager(), "", resumed);
            } else if (seat.hasUserAt(seatTag)) {
                // 用户信息浮窗
                new UserInfoDialog(getSeat(seatTag).getUserAt(seatTag).getUid(), roomId, gameStarted ? false : isOwner, myPoi, this).show(getSupportFragmentManager(), "");
            } else if (isOwner && !gameStarted) {
                // operate is 2 when the seat state is 1 and 1 otherwise. With the state at 1 and
                // six seats already locked across both columns, no request is sent and the
                // six-player toast shows instead.
                if (seat.getSeatStateAt(seatTag) == 1 && leftSeats.getSeatLockCount() + rightSeats.getSeatLockCount() == 6) {
                    ToastUtils.show(RoomChatActivity.this, "至少6人才能开始游戏");
                } else {
                    requestParams.clear();
                    requestParams.put("id", "" + roomId);
                    requestParams.put("poi", "" + seatTag);
                    requestParams.put("operate", "" + (seat.getSeatStateAt(seatTag) == 1 ? 2 : 1));
                    postRequest("wolf.poiOperate", requestParams, 2);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_jianpan:
                // Switches to voice mode: hides the footer, keyboard and text row and shows the
                // push-to-talk button.
                footView.setVisibility(View.GONE);
                hideKeyboard(v.getWindowToken(), true);
                inputHidden = true;
                inputContainer.setVisibility(View.GONE);
                inputSwitchIcon.setImageResource(R.drawable.btn_shuru);
                speakButtonIcon.setVisibility(View.VISIBLE);
                setPhraseListHidden(true);
                break;
            case R.id.iv_send:// 发送信息
                // Sends the typed text as a plain chat message; empty text is ignored.
                sendChatMessage("", false, -1, "", "", "");
                break;
            case R.id.bt_out:// 离开房间
                showResultDialog(gameStarted ? (isDead ? 2 : 3) : 0);
                break;
            case R.id.ib_share:
                ShareUtil.getInstance().showShareBoard(RoomChatActivity.this, roomId + "");
                break;
            case R.id.ib_invitation:
                // 邀请好友
                if (gameStarted) {
                    ToastUtils.show(RoomChatActivity.this, "游戏过程中，不能邀请好友哦！");
                } else {
                    InvitationDialog dialog = new InvitationDialog(roomId);
                    dialog.show(getSupportFragmentManager(), "");
                }
                break;
            case R.id.ll_edt_input:
                // 切换键盘输入和语音输入
                if (inputHidden) {
                    // Switching to text: the footer and input row show, the phrase list (child 1
                    // of footView) is hidden if built, the keyboard is toggled on, and its height
                    // is measured the first time.
                    inputHidden = false;
                    footView.setVisibility(View.VISIBLE);
                    inputContainer.setVisibility(View.VISIBLE);
                    inputSwitchIcon.setImageResource(R.drawable.btn_yuyin);
                    speakButtonIcon.setVisibility(View.GONE);
                    inputContainer.requestFocus();
                    if (phraseList != null) {
                        ((LinearLayout) footView).getChildAt(1).setVisibility(View.GONE);
                    }
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    if (keyboardHeight == 0) {
                        watchKeyboard();
                    }
                } else {
                    footView.setVisibility(View.GONE);
                    hideKeyboard(v.getWindowToken(), true);
                    inputHidden = true;
                    inputContainer.setVisibility(View.GONE);
                    inputSwitchIcon.setImageResource(R.drawable.btn_shuru);
                    speakButtonIcon.setVisibility(View.VISIBLE);
                    setPhraseListHidden(true);
                }
                break;
            case R.id.ll_jinmai:
                // 控制禁麦
                if (!isOwner) {
                    // Only the owner gets a request; the early return also skips the activity
                    // timestamp at the end of onClick.
                    ToastUtils.show(RoomChatActivity.this, "您不是房主无法禁麦");
                    return;
                }
                // operate is 1 while muted and 2 otherwise; muted itself changes only when the
                // result comes back as type 12.
                requestParams.clear();
                requestParams.put("id", "" + roomId);
                requestParams.put("uid", "" + AppState.currentUser.getId());
                requestParams.put("operate", "" + (muted ? 1 : 2));
                postRequest("wolf.forbidSay", requestParams, 12);
                break;
            case R.id.img_chongzhi:
                // 立即充值
                AppUtils.showRechargeDialog(getSupportFragmentManager());
                break;
            case R.id.ib_change_bg:
                // 修改房间背景
                bgIndex++;
                // For example the seventh click gives bgIndex 7, and 7 % 5 = 2 picks the third
                // image.
                roomBg.setBackgroundResource(roomBackgrounds[bgIndex % 5]);
                break;
            case R.id.btn_cancel:
            case R.id.btn_cancels:
                LogUtil.logWay("爱神随机选择");
                // A cancel button tagged love ends the love action with only the room id, and
                // loveBound keeps the first-night fallback in timer case 18 from firing.
                if (v.getTag() != null && v.getTag().toString().equals("love")) {
                    loveBound = true;
                    requestParams.clear();
                    loveTargets.clear();
                    requestParams.put("id", "" + roomId);
                    postRequest("wolf.asActionEnd", requestParams, 14);
                }
                clearPendingAction();
                break;
            case R.id.btn_bj:// 不救
                LogUtil.logWay("不救");
                clearPendingAction();
                // With poisonUsed 1, declining the antidote opens the poison dialog instead of
                // ending the witch turn.
                if (poisonUsed == 1) {
                    showChatDialog(24, null);
                    LogUtil.logWay("用毒");
                } else {
                    requestParams.clear();
                    requestParams.put("id", "" + roomId);
                    requestParams.put("uid", "" + v.getTag());
                    requestParams.put("round", "" + roundNum);
                    postRequest("wolf.nwActionEnd", requestParams, 7);
                }
                break;
            case R.id.btn_jr:// 救人
                LogUtil.logWay("救人");
                // The tag holds the target as an Integer: it goes in as both uid and desUid with
                // skill 1, and getSeatPoi turns it into a seat number for the judge line.
                requestParams.clear();
                requestParams.put("id", "" + roomId);
                requestParams.put("uid", "" + v.getTag());
                requestParams.put("desUid", "" + v.getTag());
                requestParams.put("round", "" + roundNum);
                requestParams.put("skill", 1);
                postRequest("wolf.nwAction", requestParams, 7);
                addSystemMessage("你对[" + getSeatPoi((Integer) v.getTag()) + "]号玩家使用了解药", RoomMessageAdapter.TYPE_JUDGE, null, -1);
                clearPendingAction();
                break;
            case R.id.btn_abandon:// 放弃
                requestParams.clear();
                requestParams.put("id", "" + roomId);
                requestParams.put("uid", "" + actionUid);
                requestParams.put("round", "" + roundNum);
                postRequest("wolf.nwActionEnd", requestParams, 7);
                clearPendingAction();
                break;
            case R.id.btn_poison:// 投毒
                if (v.getTag() != null) {
                    LogUtil.logWay("投毒：" + "[{\"id\":" + roomId + (actionUid.equals("-1") ? "" : (",\"uid\":\"" + actionUid)) + "\",\"desUid\":\"" + v.getTag() + "\",\"skill\":0,\"round\":" + roundNum + "}]");
                    // Poison uses skill 0 with the tag as desUid; uid is added only when actionUid
                    // is set.
                    requestParams.clear();
                    requestParams.put("id", "" + roomId);
                    requestParams.put("desUid", "" + v.getTag());
                    requestParams.put("round", "" + roundNum);
                    requestParams.put("skill", 0);
                    if (!actionUid.equals("-1")) {
                        requestParams.put("uid", "" + actionUid);
                    }
                    postRequest("wolf.nwAction", requestParams, 7);
                    addSystemMessage("你对[" + getSeatPoi((Integer) v.getTag()) + "]号玩家使用了毒药", RoomMessageAdapter.TYPE_JUDGE, null, -1);
                    clearPendingAction();
                }
                break;
            case R.id.btn_vote:// 投票
                LogUtil.logWay("投票");
                // A null tag does nothing. The tag is sent as the voted uid, and a tag of love
                // also ends the love action.
                if (v.getTag() != null) {
                    LogUtil.logWay("调用投票接口");
                    requestParams.clear();
                    requestParams.put("id", "" + roomId);

                    requestParams.put("uid", "" + v.getTag());
                    requestParams.put("round", "" + roundNum);
                    postRequest("wolf.vote", requestParams, 7);
                    LogUtil.logWay("爱神随机选择");
                    if (v.getTag().toString().equals("love")) {
                        loveBound = true;
                        requestParams.clear();
                        loveTargets.clear();
                        requestParams.put("id", "" + roomId);
                        postRequest("wolf.asActionEnd", requestParams, 14);
                    }
                    clearPendingAction();
                }
                break;
            case R.id.btn_check:// 查验身份
                // The tag is the uid to check; the wolf.yyjAction result arrives as type 10.
                if (v.getTag() != null) {
                    requestParams.clear();
                    requestParams.put("id", "" + roomId);

                    requestParams.put("uid", "" + v.getTag());
                    requestParams.put("round", "" + roundNum);
                    postRequest("wolf.yyjAction", requestParams, 10);
                    clearPendingAction();
                }
                break;
            case R.id.btn_kill:// 杀人，爱神绑定也由此触发
                if (v.getTag() != null) {
                    // A List tag carries the two seat numbers picked for the love binding,
                    // resolved to uids through the seats; any exception, such as from a list
                    // shorter than two, falls back to wolf.asActionEnd. Either way loveBound is
                    // set and onClick returns early.
                    if (v.getTag() instanceof List) {
                        requestParams.clear();
                        try {
                            List list = (List) v.getTag();
                            LogUtil.logWay("爱神选择----" + list.get(0) + "    " + list.get(1));
                            requestParams.put("id", "" + roomId);
                            requestParams.put("loveOneId", getSeat((Integer) list.get(0)).getUserAt((Integer) list.get(0)).getUid());
                            requestParams.put("loveTwoId", getSeat((Integer) list.get(1)).getUserAt((Integer) list.get(1)).getUid());
                            postRequest("wolf.asAction", requestParams, 14);
                            loveTargets.clear();
                        } catch (Exception e) {
                            loveTargets.clear();
                            requestParams.put("id", "" + roomId);
                            postRequest("wolf.asActionEnd", requestParams, 14);
                            LogUtil.logWay("爱神绑定错误，调用补偿接口");
                        }
                        loveBound = true;
                        clearPendingAction();
                        return;
                    }
                    // Any other tag is a hunter target: an even round sends wolf.lrBtAction and an
                    // odd one wolf.lrAction, so round 4 uses lrBtAction.
                    requestParams.clear();
                    requestParams.put("id", "" + roomId);
                    requestParams.put("desUid", "" + v.getTag());
                    requestParams.put("round", "" + roundNum);
                    if (!actionUid.equals("-1")) {
                        requestParams.put("uid", "" + actionUid);
                    }
                    postRequest(roundNum % 2 == 0 ? "wolf.lrBtAction" : "wolf.lrAction", requestParams, 6);
                    LogUtil.logWay("猎人投票：" + (roundNum % 2 == 0 ? "wolf.lrBtAction" : "wolf.lrAction") + "--" + "[{\"id\":" + roomId + (actionUid.equals("-1") ? "" : (",\"uid\":\"" + actionUid + "\"")) + ",\"round\":" + roundNum + ",\"desUid\":\"" + v.getTag() + "\"}]");
                    clearPendingAction();
                }
                break;
            case R.id.bt_state:
                // One button, three uses: during dayVoting it ends last words and marks the user
                // dead; otherwise it ends the current speech when someone holds the floor, or
                // falls through to ready or start.
                if (dayVoting) {
                    endSpeakPhase(21);
                    isDead = true;
                    dayVoting = false;
                } else {
                    if (speakPoi != 0) {
                        endSpeakPhase(20);
                    } else {
                        onReadyClick();
                    }
                }
                break;
            case R.id.ib_language:
                // The keyboard is hidden first so the phrase list can take its place.
                hideKeyboard(inputContainer.getWindowToken(), true);
                togglePhraseList();
                break;
            case R.id.ib_identity:
                showIdentityDialog();
                break;
            default:
                break;
        }
        // Any click that reaches here counts as user activity.
        AppState.lastActionTime = System.currentTimeMillis();
    }

    /**
     * 显示或隐藏快捷发言列表
     */
    private void togglePhraseList() {
        // The list is built once and added as child 1 of footView, where setPhraseListHidden finds
        // it. Its starting tag of false means the first toggle shows it; after that the tag tracks
        // visibility, so each toggle flips it.
        if (phraseList == null) {
            phraseList = new ListView(this);
            phraseList.setBackgroundColor(-1);
            phraseList.setScrollbarFadingEnabled(false);
            phraseList.setLayoutParams(new LinearLayout.LayoutParams(-1, keyboardHeight));
            phraseList.setTag(Boolean.valueOf(false));
            ((LinearLayout) footView).addView(phraseList);
            // The keyboardHeight-based height is replaced by a fixed 200 dp.
            ViewGroup.LayoutParams layoutParams = phraseList.getLayoutParams();
            layoutParams.height = DensityUtils.getInstance().dpToPx(200.0F);
            phraseList.setLayoutParams(layoutParams);
            phraseList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, chatPhrases));
            phraseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    inputEditText.setText(chatPhrases[position]);
                }
            });
        }
        setPhraseListHidden(((Boolean) phraseList.getTag()).booleanValue());
    }

    /**
     * 隐藏(true)或显示(false)底部的快捷发言列表
     */
    private void setPhraseListHidden(boolean hide) {
        LogUtil.logWay(hide ? "隐藏" : "显示");
        // Child 1 of footView is the quick-phrase list once togglePhraseList has added it. Before
        // that it is null and nothing happens.
        View childAt = ((LinearLayout) footView).getChildAt(1);
        if (childAt != null) {
            childAt.setVisibility(hide ? View.GONE : View.VISIBLE);
            // The tag is kept in step with visibility, so togglePhraseList can flip it next time.
            childAt.setTag(Boolean.valueOf(!hide));
            // Clearing focus when the list shows lets a later tap into the text field gain focus
            // again, which fires the focus listener that hides the list.
            if (!hide) {
                inputEditText.clearFocus();
            }
        }
    }

    private void showIdentityDialog() {
        // myRole must be 0 to 7 when this runs, since it indexes roleSmallIcons.
        if (identityImage == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            ImageView view = new ImageView(this);
            view.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
            view.setImageResource(roleSmallIcons[myRole]);
            builder.setView(view);
            identityDialog = builder.create();
            identityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            identityDialog.show();
        }
        identityDialog.show();
    }

    /**
     * 准备或开始游戏
     */
    private void onReadyClick() {
        if (!isOwner) {
            // A non-owner flips readyStatus before sending; the seat mark changes only on success,
            // and the flag flips back on a refused response.
            readyStatus = readyStatus == 1 ? 0 : 1;
            requestParams.clear();
            requestParams.put("id", "" + roomId);
            requestParams.put("status", readyStatus);
            postRequest("wolf.readyStatus", requestParams, 3);
        } else {
            // The owner can start only when every seated user is ready and there are at least six;
            // five ready users out of five still get the not-enough-players toast.
            int readyCount = leftSeats.getReadyCount() + rightSeats.getReadyCount();
            int userCount = leftSeats.getUserCount() + rightSeats.getUserCount();
            LogUtil.logWay("房间准备人数：" + readyCount);
            LogUtil.logWay("房间人数：" + userCount);
            if (readyCount == userCount) {
                if (userCount >= 6) {
                    LogUtil.logWay("开始游戏");
                    requestParams.clear();
                    // This request names the room as roomId with a number value, unlike the id
                    // string most other requests use.
                    requestParams.put("roomId", roomId);
                    postRequest("wolf.startGame", requestParams, 5);
                } else {
                    ToastUtils.show(this, "当前人数不足，无法开始");
                }
            } else {
                ToastUtils.show(this, "没有全部准备，无法开始");
            }
        }
    }

    @Override
    public void onFailure(Throwable e, int type) {
        LogUtil.logWay("请求类型：" + type + "\n错误信息：" + e.getMessage());
        e.printStackTrace();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A failed leave request still finishes the activity, so the user does not stay in a room
        // they asked to leave.
        if (type == 1) {
            finish();
        }
    }

    @Override
    public void onSuccess(Object o, int type) {
        LogUtil.logWay("收到结果：" + type);
        // Type 1 is the leave result; types 38, 27 and 41 carry their own payloads, and every
        // other type is a DateBean checked for code 0, msg success and an inner code 0.
        if (type == 1) {
            progressDialog.dismiss();
            finish();
        } else if (type == 38) {
            // A room refresh seats only users the column for their seat does not already hold.
            List list = UserParser.parseRoomUserList((String) o);
            for (int i = 0; i < list.size(); i++) {
                if (!getSeat(((UserBean) list.get(i)).getPoi()).containsUser(((UserBean) list.get(i)).getUid())) {
                    addSeatUser((UserBean) list.get(i));
                    LogUtil.logWay("添加数据");
                }
            }
            LogUtil.logWay("刷新数据：" + list.size());
        } else if (type == 27) {
            LogUtil.logWay("查询：" + o);
            try {
                JSONObject object = new JSONObject((String) o);
                LogUtil.logWay((String) o);
                JSONObject jsonObject = object.getJSONObject("value");
                if (object.getInt("code") == 0 && object.getString("msg").equals("success")
                        && jsonObject.getInt("code") == 0) {
                    UserInfo info = UserParser.parseUserInfo(jsonObject);
                    // The parsed profile replaces AppState.currentUser only when its id matches; a
                    // mismatch takes the same path as a parse error.
                    if (info == null || info.getId() != AppState.currentUser.getId()) {
                        throw new JSONException("解析失败");
                    }
                    AppState.currentUser = info;
                    PrefUtil.putLong(BaseApplication.getContext(), "updateTime", System.currentTimeMillis());
                }
            } catch (JSONException e) {
                LogUtil.logWay("数据解析失败");
                e.printStackTrace();
            }
        } else if (type == 41) {
            DateBean bean = (DateBean) o;
            LogUtil.logWay("抢身份：" + bean.toString());
            // Inner code 100012 gives the balance message; any other code is reported as a
            // successful booking.
            if (bean.getValue().getCode() == 100012) {
                addSystemMessage("您的余额不足，不能进行抢身份操作，请确保余额足够再尝试操作^_^。", RoomMessageAdapter.TYPE_JUDGE, "", -1);
            } else {
                addSystemMessage("您预约了" + grabRoleName + "身份,25金币将在游戏开始并成功获得" + grabRoleName + "身份时扣除", RoomMessageAdapter.TYPE_JUDGE, "", -1);
            }
        } else {
            DateBean bean = (DateBean) o;
            LogUtil.logWay(bean.getCode() + "----" + bean.getMsg() + "------" + (bean.getValue() == null) + " ---- ");
            if (BaseApplication.debugMode) {
                addSystemMessage("请求结果：bean.getCode()：" + bean.getCode() + "\nbean.getMsg():" + bean.getMsg()
                        + "\n(bean.getValue() == null):" + (bean.getValue() == null) + "\nty:" + type, RoomMessageAdapter.TYPE_JUDGE, "", -1);
            }
            if (bean.getCode() == 0 && bean.getMsg().equals("success") && bean.getValue() != null
                    && bean.getValue().getCode() == 0) {
                switch (type) {
                    case 2:
                        LogUtil.logWay("座位操作");
                        break;
                    case 3:
                        // The local ready mark follows readyStatus only after the server confirms.
                        getSeat(myPoi).setUserReady(myPoi, readyStatus == 1);
                        break;
                    case 4:
                        LogUtil.logWay("踢人成功");
                        break;
                    case 5:
                        LogUtil.logWay("开始游戏");
                        break;
                    case 7:
                        LogUtil.logWay("发送投票结果");
                        break;
                    case 8:
                        LogUtil.logWay("发言结束");
                        break;
                    case 9:
                        LogUtil.logWay("游戏结束");
                        break;
                    case 10:
                        LogUtil.logWay("查验成功");
                        break;
                    case 12:
                        LogUtil.logWay("控麦操作成功");
                        // muted flips only here, after the server accepts the change.
                        muted = !muted;
                        if (!muted) {
                            jinmaiIcon.setImageResource(R.drawable.btn_jinmaix);
                            break;
                        }
                        jinmaiIcon.setImageResource(R.drawable.btn_jiejin);
                        break;
                    case 13:
                        LogUtil.logWay((myRole == 5 ? "野孩子" : "术士") + "绑定操作成功");
                        // Only myRole 6 marks a seat, using boundUid; other roles just log.
                        if (myRole == 6) {
                            yeHaiZiFlag = false;
                            int poi = getSeatPoi(boundUid);
                            getSeat(poi).setSeatInfo(poi, R.drawable.icon_linhunshi);
                        }
                        break;
                    case 14:
                        LogUtil.logWay("爱神绑定操作成功");
                        break;
                    default:
                        break;
                }
            } else {
                LogUtil.logWay("请求失败...");
                if (type == 3) {
                    // A refused ready request flips readyStatus back, so the next press sends the
                    // same value again.
                    readyStatus = readyStatus != 1 ? 1 : 0;
                }
                if (type == 1) {
                    progressDialog.dismiss();
                    ToastUtils.show(this, "退出失败,请重试");
                }
            }
        }
    }

    /**
     * 根据用户id获取座位号
     */
    public int getSeatPoi(int uid) {
        // A uid not in leftSeats is looked up in rightSeats; the result is that column's
        // firstSeatNumber plus the uid's index in it.
        UserSeat seat;
        if (leftSeats.containsUser(uid)) {
            seat = leftSeats;
        } else {
            seat = rightSeats;
        }
        int index = seat.findSeatIndex(uid);
        return seat.firstSeatNumber + index;
    }

    private void cancelTimers() {
        // Removes queued ticks for codes 17, 18, 19, 20, 21 and 33.
        chatHandler.removeMessages(33);
        chatHandler.removeMessages(17);
        chatHandler.removeMessages(18);
        chatHandler.removeMessages(19);
        chatHandler.removeMessages(20);
        chatHandler.removeMessages(33);
        chatHandler.removeMessages(21);
    }

    private void handleReadyState(String[] ss) {
        // Fields: ss[1] uid, ss[2] seat, ss[4] 1 for ready. A user the seat column does not hold
        // triggers a full room refresh, handled as type 38.
        int poi = Integer.parseInt(ss[2]);
        if (getSeat(poi).containsUser(Integer.parseInt(ss[1]))) {
            getSeat(poi).setUserReady(poi, Integer.parseInt(ss[4]) == 1);
        } else {
            refreshRoomInfo();
        }
    }

    private void refreshRoomInfo() {
        requestParams.clear();
        requestParams.put("id", "" + roomId);
        postRequest("wolf.roomInfo", requestParams, 38);
    }

    private void slideInput(boolean down) {
        // Skipped for dead users and a hidden footer. The footer slides on translationY between 0
        // and its width; beginDay calls it with false, animating from the width back to 0 over 500
        // ms.
        if (!isDead && footView.getVisibility() == View.VISIBLE) {
            int to;
            int from;
            if (down) {
                to = footView.getWidth();
                from = 0;
            } else {
                from = footView.getWidth();
                to = 0;
            }
            ObjectAnimator animator = ObjectAnimator.ofFloat(footView, "translationY", new float[]{from, to});
            animator.setDuration(500L);
            animator.start();
        }
    }

    private int findSeatIndex(int poi) {
        // Linear search that returns -1 when no adapter item maps to poi.
        for (int i = 0; i < seatAdapter.getCount(); i++) {
            LogUtil.logWay(getSeatPoi((int) seatAdapter.getItemId(i)) + "查找" + poi);
            if (getSeatPoi((int) seatAdapter.getItemId(i)) == poi) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On every down event, a touch outside the focused text field hides the keyboard and the
        // phrase list; the event is still dispatched as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (shouldHideKeyboard(currentFocus, event)) {
                hideKeyboard(currentFocus.getWindowToken(), true);
                setPhraseListHidden(true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 点击位置不在输入框内时需要隐藏键盘
     */
    private boolean shouldHideKeyboard(View view, MotionEvent event) {
        // Only the vertical range is tested: with a field top of 1000 and height 100, a touch at y
        // 1050 keeps the keyboard, while y 1100 hides it because the bottom edge is excluded.
        boolean hide = false;
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int top = location[1];
            int bottom = view.getHeight() + top;
            if (!(event.getY() > top) || !(event.getY() < bottom)) {
                hide = true;
            }
        }
        return hide;
    }

    private void hideKeyboard(IBinder binder, boolean notAlways) {
        // A null token does nothing; true asks with HIDE_NOT_ALWAYS, false with
        // HIDE_IMPLICIT_ONLY.
        if (binder != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(binder, notAlways ? InputMethodManager.HIDE_NOT_ALWAYS : InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void resetSpeaking() {
        // Clears the speaking mark for every user in seatUsers, including ones who have left,
        // since setSpeaking swallows errors.
        if (seatUsers != null) {
            for (int i = 0; i < seatUsers.size(); i++) {
                setSpeaking(seatUsers.get(i).getPoi(), false);
            }
        }
    }

    public boolean containsSpecialGift(String s) {
        // Tested against showGift's key, which ends in name#num, so the first test matches a rose
        // gift only when sent with count 9999; the other four names match at any count.
        return s.contains("玫瑰花#9999") || s.contains("游艇") || s.contains("跑车") || s.contains("火箭") || s.contains("飞机");
    }

    private void playGiftAnim(final GiftFrameLayout anim, final Gift gift, final String key) {
        // The end listener is attached to this first playAnimation call; when it fires, the layout
        // hides and the queue is drained under the pendingGifts lock.
        anim.setModel(gift);
        anim.playAnimation(gift.getGiftCount()).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                synchronized (pendingGifts) {
                    try {
                        anim.setVisibility(View.GONE);
                        if (pendingGifts.size() > 0) {
                            // Entries leave through the iterator, so the loop goes on to the
                            // other queued gifts.
                            for (Iterator<String> it = pendingGifts.keySet().iterator(); it.hasNext(); ) {
                                String k = it.next();
                                // Queued large gifts go to their dialog, if one exists, and leave
                                // the queue either way; other non-null entries replay their count
                                // on this same layout.
                                if (containsSpecialGift(k)) {
                                    if (giftDialogs.get(k) != null) {
                                        giftDialogs.get(k).setGift(pendingGifts.get(k));
                                        giftDialogs.get(k).show(getSupportFragmentManager(), k, resumed);
                                        giftDialogs.remove(k);
                                    }
                                    it.remove();
                                    continue;
                                }
                                if (pendingGifts.get(k) != null) {
                                    anim.setVisibility(View.VISIBLE);
                                    anim.playAnimation(pendingGifts.get(k).getGiftCount());
                                    it.remove();
                                }
                            }
                        } else {
                            // An empty queue means no gift is waiting, so every layout is removed
                            // and the key map cleared; the next gift builds a fresh layout.
                            giftContainer.removeAllViews();
                            giftLayouts.clear();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * 添加消息
     */
    final void addSystemMessage(String content, int type, String giftMark, int giftNum) {
        // giftMark fills the constructor's first slot, the one chat lines use for the sender id.
        RoomMessageBean msg = new RoomMessageBean(giftMark, content, type, giftNum);
        messageAdapter.addMessage(msg);
    }

    public void sendChatMessage(String msg, boolean isGift, int giftNum, String toUid, String fromUid, String giftId) {
        // The gift path sets the same attributes the message listener reads on receipt, then
        // echoes the line locally as a system message. The plain path reads inputEditText, ignores
        // empty text, shows it on the right with myPoi and clears the field.
        if (isGift) {
            EMMessage message = EMMessage.createTxtSendMessage(msg, chatGroupId);
            message.setChatType(EMMessage.ChatType.ChatRoom);
            message.setAttribute("isGift", isGift);
            message.setAttribute("num", giftNum);
            message.setAttribute("to", toUid);
            message.setAttribute("from", fromUid);
            message.setAttribute("giftId", giftId);
            EMClient.getInstance().chatManager().sendMessage(message);
            addSystemMessage(msg, RoomMessageAdapter.TYPE_SYSTEM, giftId, giftNum);
        } else {
            String content = inputEditText.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                EMMessage message = EMMessage.createTxtSendMessage(content, chatGroupId);
                message.setChatType(EMMessage.ChatType.ChatRoom);
                EMClient.getInstance().chatManager().sendMessage(message);
                messageAdapter.addMessage(new RoomMessageBean(myName, content, RoomMessageAdapter.TYPE_CHAT_RIGHT, myPoi));
                inputEditText.setText("");
            }
        }
    }

    private void addSeatUser(UserBean u) {
        // Adds to seatUsers before seating the user, and refreshes the owner bar when the user is
        // the owner.
        seatUsers.add(u);
        if (u.isOwner()) {
            showOwner(u);
        }
        getSeat(u.getPoi()).addUser(u);
    }

    /**
     * 播放礼物动画，正在播放时先记录下来
     */
    public void showGift(int toUid, int fromUid, String giftName, int giftIcon, String senderAvatar, int giftNum, String reward) {
        // Both users must be seated, or the gift is dropped.
        if (getSeat(getSeatPoi(toUid)).getUserAt(getSeatPoi(toUid)) == null || getSeat(getSeatPoi(fromUid)).getUserAt(getSeatPoi(fromUid)) == null) {
            return;
        } else {
            // The key holds the sent count before it is adjusted, so only repeats of the same gift
            // with the same count between the same two users share a key.
            String key = fromUid + "#" + toUid + "#" + giftIcon + "#" + giftName + "#" + giftNum;
            String fromName = getSeat(getSeatPoi(fromUid)).getUserAt(getSeatPoi(fromUid)).getUserName();
            Log.d("num", "num=" + giftNum);
            GiftFrameLayout anim = null;
            Gift gift = null;
            // Count handling: a single gift with nothing queued counts 0, a single gift with one
            // queued stays 1, and any other count drops by 1, so 5 becomes 4.
            if (giftNum == 1) {
                if (pendingGifts.get(key) == null) {
                    giftNum = 0;
                }
            } else {
                giftNum--;
            }
            gift = new Gift(giftNum);
            gift.setGiftIcon(giftIcon);
            gift.setSenderName(fromName);
            gift.setSenderAvatar(senderAvatar);
            gift.setGiftContent("送给[" + getSeatPoi(toUid) + "]号玩家[" + giftName + "]");
            gift.setReward("" + reward);
            // Large gifts use one dialog per key: queued while that dialog is still animating,
            // shown otherwise, with a queued gift taking the new one's place.
            if (containsSpecialGift(key)) {
                GiftAnimationDialog dialog = null;
                if (giftDialogs.get(key) == null) {
                    dialog = new GiftAnimationDialog(RoomChatActivity.this, gift);
                    giftDialogs.put(key, dialog);
                } else {
                    dialog = giftDialogs.get(key);
                }
                if (dialog.isAnimating()) {
                    pendingGifts.put(key, gift);
                } else {
                    if (pendingGifts.get(key) != null) {
                        dialog.setGift(pendingGifts.get(key));
                    }
                    dialog.show(getSupportFragmentManager(), key, resumed);
                }
            } else {
                if (giftLayouts.get(key) == null) {
                    GiftFrameLayout layout = new GiftFrameLayout(RoomChatActivity.this);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    giftLayouts.put(key, layout);
                    anim = giftLayouts.get(key);
                    giftContainer.addView(giftLayouts.get(key));
                } else {
                    anim = giftLayouts.get(key);
                }
                // A queued gift for the same key adds its count: 3 queued plus 4 new gives 7.
                if (pendingGifts.get(key) != null) {
                    gift.setGiftCount(pendingGifts.get(key).getGiftCount() + giftNum);
                }
                // A busy layout sends the gift to the queue, where it replaces the earlier entry,
                // whose count it already includes.
                if (!anim.isAnimating()) {
                    playGiftAnim(anim, gift, key);
                } else {
                    pendingGifts.put(key, gift);
                }
            }

        }

    }

    /**
     * 监听布局变化以计算软键盘高度
     */
    private void watchKeyboard() {
        // Measures the keyboard as root view height minus the visible frame's bottom: with a root
        // of 1920 and a bottom of 1100, keyboardHeight is 820. The listener removes itself after
        // the first nonzero reading.
        if (keyboardHeight == 0) {
            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                    keyboardHeight = screenHeight - r.bottom;
                    if (keyboardHeight != 0) {
                        inputEditText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        LogUtil.logWay("软键盘移除监听");
                    }
                }
            };
            inputEditText.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onGift(UserInfo info, int position, boolean open) {
        // Opens the gift picker for the tapped user with the local seat and the target seat;
        // results come back through onGiftSent and onGiftMessage.
        new GiftDialog(this, info, position, true, getSeatPoi(AppState.currentUser.getId()), getSeatPoi(info.getId()), this).show(getSupportFragmentManager(), "");

    }

    @Override
    public void onKick(int room, int toId) {
        // The kick body is built by hand with round fixed at 1 and the uid quoted, not through
        // postRequest; the result arrives as type 4.
        RequestManager.getInstance().setCallback(this).request("wolf.kick", "[{\"id\":" + room + ",\"round\":1,\"uid\":\"" + toId + "\"}]", 4);
    }


    @Override
    public void onGiftSent(int toUid, int fromUid, String giftName, int giftIcon, String senderAvatar, int giftNum, String reward) {
        // Plays the gift locally; the chat message for the other members goes out through
        // onGiftMessage.
        showGift(toUid, fromUid, giftName, giftIcon, senderAvatar, giftNum, reward);
    }

    @Override
    public void onGiftMessage(String msg, boolean isGift, int giftNum, String toUid, String fromUid, String giftId) {
        // Uses sendChatMessage's gift path, so the other members receive the gift as a chat-room
        // message with its attributes.
        sendChatMessage(msg, isGift, giftNum, toUid, fromUid, giftId);
    }
}
