/*
 * Runs a werewolf game room screen. It shows two UserSeat columns around a chat list and sends
 * chat and gifts as Hyphenate chatroom messages. Voice goes through the Agora engine, and game
 * events come from a NettyManager socket as newline-separated records of '#'-split fields, each
 * led by an event code. Server calls go through sendRequest, and RequestManager answers onSuccess
 * or onFailure with the integer type passed in. startPhase loads countdown and posts a
 * MessageHandler code that ticks every tickMs until zero. initViews must run before initListeners,
 * which opens the socket; release undoes this once.
 */
package com.velbetro.langren.activity;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.facebook.drawee.view.SimpleDraweeView;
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
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.view.UserSeat;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ShareUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.views.GameOverDialog;
import com.velbetro.langren.views.GiftDialog;
import com.velbetro.langren.views.HelpDialog;
import com.velbetro.langren.views.IdentityDialog;
import com.velbetro.langren.views.InvitationDialog;
import com.velbetro.langren.views.LeaveRoomDialog;
import com.velbetro.langren.views.PlayerCardDialog;
import com.velbetro.langren.views.RoleActionDialog;
import com.velbetro.langren.views.UserInfoDialog;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import io.agora.rtc.IRtcEngineEventHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间界面
 */
public class RoomActivity extends BaseActivity implements View.OnClickListener,
        RequestManager.ResponseCallback, UserSeat.SeatEventListener,
        UserInfoDialog.UserDialogListener, GiftDialog.GiftListener {

    //房间Id
    private int roomId;

    /**
     * Holds the gift banners. showGiftMessage removes one when more than two are present, and the
     * gift timer removes banners shown for two seconds or more.
     */
    private LinearLayout giftContainer;
    /**
     * titleText gets the day title from startPhase. timeText shows the phase countdown, and
     * descText holds the center announcement written by setCenterText.
     */
    private TextView roomModeText, timeText, titleText, descText;
    //操作弹窗中的倒计时
    private TextView dialogTimeText;
    /**
     * Text chat input. sendChatMessage reads and clears it on send, and a quick phrase tap writes
     * into it.
     */
    private EditText inputEdit;
    /**
     * bannedButton toggles mic control through wolf.forbidSay and is shown only while this client
     * holds the floor. speakButton is the push-to-talk control wired in initListeners.
     */
    private ImageButton bannedButton, speakButton,
            identityButton, languageButton;
    /**
     * footView is cast to LinearLayout. Its child at index 1 is shown or hidden by
     * toggleChatPanel, and the quick phrase list is appended to it. headView and rootView swap day
     * and night backgrounds.
     */
    private View footView, headView, rootView;
    /**
     * micImage shows the local volume level while talking. lienImage is visible only between game
     * start and game over.
     */
    private ImageView identityImage, micImage, lienImage, keyboardIcon;
    /**
     * Serves three roles: ready or start before a game (toggleReady), end of own speech, and end
     * of own last words. The onClick case for bt_state picks the role by lastWords and speakPoi.
     */
    private Button stateButton;
    private RelativeLayout timerLayout, chatLayout;
    /**
     * Gets leftSeats, chatLayout and rightSeats added in that order, so the chat column sits
     * between the seat columns.
     */
    private LinearLayout seatContainer, inputLayout;
    /**
     * emojiList stays null until showEmojiList first builds the quick phrase list; the focus
     * listener and the keyboard toggle check for that null.
     */
    private ListView messageList, emojiList;
    /**
     * The grid of the open action dialog, set by bindSeatList. Its tag stores the grid position
     * currently selected.
     */
    private GridView userGrid;
    /**
     * getSeat routes seats 1 to 6 to leftSeats and any higher seat to rightSeats. getSeatPosition
     * adds firstSeatNumber to a group-local index.
     */
    UserSeat rightSeats, leftSeats;
    /**
     * The seer's result card from event "7". It is dismissed two seconds after it is shown.
     */
    private PlayerCardDialog checkResultDialog;

    /**
     * Loaded once and reused for every banner; removeGiftAt replaces giftOutAnim's listener on
     * each call.
     */
    private TranslateAnimation giftInAnim, giftOutAnim;

    //聊天信息适配器
    RoomMessageAdapter messageAdapter;
    //选座弹窗
    private IdentityDialog seatMenuDialog;
    //操作弹窗
    private RoleActionDialog chatDialog;
    //是否自己是房主
    private boolean isOwner = false;
    //自己的座位号
    private int myPoi;

    /**
     * Game roster copied from both seat groups by handleGameStart. It is null until the first game
     * starts, and markDead, clearSpeaking and updateSeatSpeaking loop over it, so they need a
     * started game.
     */
    private List<UserBean> userList;

    /**
     * Own display name, found in readIntent and used to label this client's chat lines.
     */
    private String myName;
    /**
     * Non-cancelable dialog shown by exitRoom and dismissed when the type 1 request answers.
     */
    private ProgressDialog progressDialog;

    /**
     * Added to the Hyphenate chat manager in initListeners and removed in release.
     */
    private EMMessageListener messageListener;
    /**
     * The EventBus subscription for RoomMessageBean events; release unsubscribes it.
     */
    private Subscription subscription;
    /**
     * Registered with NettyManager before connect and removed in release.
     */
    private ConnectionListener.MessageListener socketListener;

    //狼人队友信息
    private String[] wolfInfo;
    //房间环信id
    private String roomHxId;

    //键盘高度
    private int keyboardHeight;

    //选项适配器
    private UserListAdapter userGridAdapter;

    //角色身份
    private int[] roleIcons = new int[]{R.drawable.icon_langren, R.drawable.icon_cunming,
            R.drawable.icon_nvwu, R.drawable.icon_lieren, R.drawable.icon_yuyanjia,
            R.drawable.icon_yehaizi, R.drawable.icon_shushi};

    //台上是否为语音发言模式
    private boolean voiceMode = true;
    //是否正在使用语音
    private boolean speaking = false;
    //是否投票中
    private boolean voting = false;
    //是否游戏进行中
    private boolean inGame = false;
    //是否游戏结束
    private boolean gameOver = false;
    //是否发表遗言
    private boolean lastWords = false;
    //自己是否死亡
    private boolean dead = false;

    //发言人中途离开，开始发言时需检查游戏是否结束
    private boolean pendingLeave = false;

    //当前轮次
    private int round = 0;

    //自己的身份
    private int roleType = -1;

    //计时间隔
    private int tickMs = 1000;
    //当前阶段剩余时间
    private int countdown = 0;
    //剩余投票时间
    private int voteCountdown = -1;

    //当前发言人
    private int speakPoi = 0;
    //是否进入发言状态
    private int sayStart = 1;

    //女巫是否还有毒药
    private int witchPotion = 0;

    //准备状态
    private int readyState = 0;

    //图标
    private int[] roleIconsSmall = new int[]{R.drawable.icon_langrena, R.drawable.icon_cunminga,
            R.drawable.icon_nvwua, R.drawable.icon_lierena,
            R.drawable.icon_yuyanjiaa, R.drawable.icon_yehaizia, R.drawable.icon_shushia};

    /**
     * Full-size identity cards for showIdentity. They use the same roleType index as roleIcons,
     * roleIconsSmall and roleNames: 0 wolf, 1 villager, 2 witch, 3 hunter, 4 seer, 5 wild child, 6
     * warlock.
     */
    private int[] roleCards = new int[]{R.drawable.sf_langren, R.drawable.sf_cunming,
            R.drawable.sf_nvwu, R.drawable.sf_lieren,
            R.drawable.sf_yuyanjia, R.drawable.sf_yehaizi, R.drawable.sf_shushi};

    //各阶段时长（秒）
    private int[] phaseDurations = new int[]{12, 50, 40, 12, 20};
    //记录当前活动类型
    private int phaseType = -1;

    //记录发表遗言的人，猎人使用
    private String nextSpeakerUid = "-1";
    //技能使用目标对象
    private String targetUid = "-1";
    //判断野孩子是否绑定主人
    private boolean wildChildChosen = false;
    //当前技能用户的id(狼人无)
    private String selfSkillUid = "-1";
    //晚上死亡信息
    private String[] nightResult = null;
    //白天公告
    private String deathReport = "";

    //判断野孩子是否已经身份转为狼人
    private boolean wildChildTransformed = false;

    //发言人是否被静音
    private boolean speakerMuted = false;
    //禁麦标志
    private boolean chatBanned = false;

    //标准模式、欢乐模式
    private boolean standardMode = false;

    //绑定的用户id
    private int bindUid;
    //术士绑定标志
    private boolean bindPending = false;
    //查验到的是否为野孩子
    private boolean isWildChild = false;

    //角色名称
    private String[] roleNames = new String[]{"狼人", "村民", "女巫", "猎人", "预言家", "野孩子", "术士"};
    //不同人数情况下的角色说明
    private String[] roleDescriptions = new String[]{
            "本轮共有2个狼人，1个女巫，3个村民", "本轮共有2个狼人，1个女巫，4个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，3个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，3个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，4个村民",
            "本轮共有3个狼人，1个女巫，1个预言家，1个猎人，4个村民，1个野孩子",
            "本轮共有4个狼人，1个女巫，1个预言家，1个猎人，4个村民，1个"};

    //快捷语句
    private String[] chatPhrases = new String[]{
            "我真不是狼", "我是个小村民", "好人弃票，预言家查杀单飞", "我是猎人", "我是预言家", "我是女巫",
            "你们套路太深了", "查杀有惊喜，预言家单飞", "速度准备，再来一把", "明天再来玩，不见不散",
            "加我好友，一起开黑吧", "我是狼人，票我吧，不想活了", "我死了，好人就输了", "谁怼我，我怼谁", "房主开始",
            "再等几个人", "这个房间有毒", "不要走，决战到天亮", "不怕神一样的对手，就怕猪一样的队友"
    };

    //礼物消息池
    private List<View> giftViewPool = new ArrayList<>();
    /**
     * A java.util.Timer, so startGiftTimer's task runs on the timer's own thread rather than the
     * main thread. release cancels it.
     */
    private final Timer giftTimer = new Timer();

    /**
     * Created during field initialization on the thread building the activity, which is Android's
     * main thread, so ticks run there alongside the UI callbacks.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Static, and holds the activity weakly, so queued delayed ticks do not keep a destroyed
     * activity alive; a cleared reference makes the tick a no-op. Codes 17, 18, 20, 21, 23 and 33
     * tick one phase each; 19 runs daybreak once.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<RoomActivity> mTarget;

        public MessageHandler(RoomActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null result means the activity was collected, and the message is dropped.
            RoomActivity activity = mTarget.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // The countdown before night. For example, after game start countdown is 12, so
                // twelve one-second ticks show 12s to 1s, then round goes from 0 to 1 and the
                // night begins.
                case 17:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        sendEmptyMessageDelayed(17, activity.tickMs);
                    } else {
                        // Rounds are odd at night and even in the day, and startPhase derives the
                        // day title from round.
                        activity.round++;
                        activity.startNight();
                    }
                    // Checked after the decrement: the tick that shows "9s" leaves 8, so the
                    // identity card closes about four seconds into a twelve-second countdown.
                    if (activity.countdown == 8) {
                        activity.identityDialog.dismiss();
                    }
                    break;
                // The night, started by startNight with countdown 50 (phaseDurations[1]). Along
                // with the phase clock it runs the open action dialog's own clock and sends
                // fallback end requests when a step stalls.
                case 18:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;

                        // Villagers (roleType 1) open no night dialog, so only other roles run the
                        // dialog clock and its timeout.
                        if (activity.roleType != 1) {
                            // voteCountdown is set to 12 by bindSeatList when a dialog opens and
                            // shown in dialogTimeText. It reaches 0 either by ticking down or
                            // through dismissActionDialog.
                            if (activity.voting && activity.voteCountdown > 0) {
                                activity.dialogTimeText.setText("" + activity.voteCountdown);
                                activity.voteCountdown--;
                            } else if (activity.voteCountdown == 0 && activity.voting) {
                                //操作超时
                                activity.dismissActionDialog();
                                // phaseType 1 is the wolf step, so a timed-out wolf dialog sends
                                // wolfKillEnd. It checks the phase rather than the role.
                                if (activity.phaseType == 1) {
                                    LogUtil.logWay("狼人回调补偿接口");
                                    activity.sendRequest("wolf.wolfKillEnd",
                                            "[{\"id\":" + activity.roomId + ",\"round\":" + activity.round + "}]", 6);
                                } else if (activity.roleType == 2 &&
                                        activity.getSeat(activity.myPoi).getUserAt(activity.myPoi).isSurvival()) {
                                    //女巫
                                    if (activity.witchPotion == 1) {
                                        // A timed-out witch dialog with the poison still unused
                                        // opens the poison dialog. Clearing witchPotion makes the
                                        // next timeout send nwActionEnd instead.
                                        activity.showChatDialog(24, null);
                                        activity.witchPotion = 0;
                                    } else {
                                        // When selfSkillUid is "-1", the uid field is left out of
                                        // the JSON. For example, room 5 round 1 gives
                                        // [{"id":5,"round":1}].
                                        activity.sendRequest("wolf.nwActionEnd",
                                                "[{\"id\":" + activity.roomId + (activity.selfSkillUid.equals("-1") ? "" : ",\"uid\":" + activity.selfSkillUid)
                                                        + ",\"round\":" + activity.round + "}]", 6);
                                    }
                                    //猎人
                                } else if (activity.roleType == 3 &&
                                        activity.getSeat(activity.myPoi).getUserAt(activity.myPoi).isSurvival()) {
                                    // The hunter's night timeout reports the stored targetUid as
                                    // desUid, with request type 7.
                                    activity.sendRequest("wolf.lrActionEnd",
                                            "[{\"id\":" + activity.roomId + (activity.selfSkillUid.equals("-1") ? "" : ",\"uid\":" + activity.selfSkillUid)
                                                    + ",\"round\":" + activity.round + ",\"desUid\":\"" + activity.targetUid + "\"}]", 7);

                                    LogUtil.logWay("wolf.lrActionEnd---[{\"id\":" + activity.roomId + (activity.selfSkillUid.equals("-1") ? "" : ",\"uid\":" + activity.selfSkillUid)
                                            + ",\"round\":" + activity.round + ",\"desUid\":\"" + activity.targetUid + "\"}]");

                                    //野孩子
                                } else if (activity.roleType == 5 &&
                                        activity.getSeat(activity.myPoi).getUserAt(activity.myPoi).isSurvival()
                                        && activity.round == 1) {
                                    // The wild child binds only on round 1, so this timeout
                                    // applies only on the first night.
                                    activity.sendRequest("wolf.yhzActionEnd",
                                            "[{\"id\":" + activity.roomId + ",\"round\":1}]", 13);
                                }
                            }
                        }
                        LogUtil.logWay(activity.nightResult + "   ----   " + activity.phaseType + " ----   " + activity.selfSkillUid);

                        //夜晚死亡广播不为空时，切换到天亮广播场景
                        if (activity.countdown <= 15 && activity.nightResult != null) {
                            // Once the death broadcast has set nightResult and 15 or fewer seconds
                            // remain, startPhase posts code 19 with no delay. That message runs
                            // dayBreak, which removes the code 18 reposted below.
                            activity.countdown = -1;
                            activity.startPhase(2, "白天", 19);
                        }

                        //夜晚死亡结果为空时，进行补偿
                        if (activity.nightResult == null) {
                            // Runs while no death broadcast has come. Each client sends the
                            // stalled step's end request on every tick past its threshold. From
                            // 50, the wolf step passes below 36 after 15 ticks.
                            if (activity.phaseType == 1 && activity.countdown < 36) {
                                LogUtil.logWay("狼人回调补偿接口");
                                activity.sendRequest("wolf.wolfKillEnd",
                                        "[{\"id\":" + activity.roomId + ",\"round\":" + activity.round + "}]", 6);
                            } else if (activity.phaseType == 2 && activity.countdown < 14) {
                                // The witch step (phaseType 2, set by event "8") falls back once
                                // under 14 seconds remain.
                                LogUtil.logWay("所有用户调用女巫补偿接口\n" + "wolf.nwActionEnd\n"
                                        + "[{\"id\":" + activity.roomId + (activity.selfSkillUid.equals("-1") ? "" : ",\"uid\":" + activity.selfSkillUid)
                                        + ",\"round\":" + activity.round + "}]");
                                activity.sendRequest("wolf.nwActionEnd",
                                        "[{\"id\":" + activity.roomId + (activity.selfSkillUid.equals("-1") ? "" : ",\"uid\":" + activity.selfSkillUid)
                                                + ",\"round\":" + activity.round + "}]", 6);

                            } else if (activity.phaseType == 3 && activity.countdown < 2) {
                                LogUtil.logWay("黑夜活动----所有用户调用猎人补偿接口");
                                // The hunter step (phaseType 3) falls back only in the last tick
                                // or two.
                                activity.sendRequest("wolf.lrActionEnd",
                                        "[{\"id\":" + activity.roomId + (activity.selfSkillUid.equals("-1") ? "" : ",\"uid\":\"" + activity.selfSkillUid
                                                + "\"") + ",\"round\":" + activity.round + ",\"desUid\":\"" + activity.targetUid + "\"}]", 7);

                            } else if (activity.countdown == 33 && activity.round == 1 && activity.wildChildChosen == false) {
                                LogUtil.logWay("黑夜活动----所有用户调用野孩子补偿接口");
                                // Fires only on the tick where countdown is exactly 33, in round
                                // 1, with no binding reported yet, and only when no earlier branch
                                // of this chain matched.
                                activity.sendRequest("wolf.yhzActionEnd",
                                        "[{\"id\":" + activity.roomId + ",\"round\":1}]", 13);
                            }
                        }

                        // Reposts itself; the chain stops only at zero, through
                        // removeMessages(18), or when countdown is set negative.
                        sendEmptyMessageDelayed(18, activity.tickMs);
                    } else {
                        // When the night clock runs out, the server is asked whether the game
                        // ended. The type 9 answer is only logged, and the real end arrives as
                        // socket event "13".
                        activity.checkGameOver();
                    }
                    break;
                case 19:
                    // Posted by startPhase with no delay. dayBreak picks speakPoi first, and
                    // startSpeech then starts that seat's 40 second turn.
                    activity.dayBreak(activity);
                    activity.startSpeech(activity.speakPoi);
                    break;
                // The speech turn, 40 seconds from phaseDurations[2].
                case 20:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;

                        // After the decrement that leaves 1 (the tick showing "2s"), the end-turn
                        // and mic-control buttons are hidden for the final second.
                        if (activity.countdown == 1) {
                            activity.stateButton.setVisibility(View.GONE);
                            activity.bannedButton.setVisibility(View.GONE);
                        }
                        // At 0 the next tick calls endSpeech. A negative countdown ends the chain
                        // with no request, which is how endSpeech and event "10" stop it.
                        sendEmptyMessageDelayed(20, activity.tickMs);
                    } else {
                        //停止发言
                        if (activity.countdown == 0) {
                            // endSpeech sets countdown to -1, so the chain ends after this
                            // request.
                            LogUtil.logWay("停止发言");
                            activity.endSpeech(20);
                        }
                    }
                    break;
                // The last words turn, 20 seconds from phaseDurations[4].
                case 21:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        sendEmptyMessageDelayed(21, activity.tickMs);
                    } else {
                        activity.endSpeech(21);
                    }
                    break;
                // The hunter's day shot after being voted out, 12 seconds. Event "22" removes this
                // code when the shot is reported.
                case 23:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        //判断投票中状态
                        if (activity.voting && activity.voteCountdown > 0) {
                            activity.dialogTimeText.setText("" + activity.voteCountdown);
                            activity.voteCountdown--;
                        }
                        sendEmptyMessageDelayed(23, activity.tickMs);
                    } else {
                        LogUtil.logWay("猎人行动----所有用户调用猎人补偿接口");
                        // When the shot times out, each client sends lrBtActionEnd without
                        // reposting, so the chain stops here.
                        activity.sendRequest("wolf.lrBtActionEnd",
                                "[{\"id\":" + activity.roomId + ",\"round\":" + activity.round + "}]", 7);
                    }
                    break;
                // The day vote, 12 seconds, started by event "10" when nobody speaks.
                case 33:
                    if (activity.countdown > 0) {
                        activity.timeText.setText(activity.countdown + "s");
                        activity.countdown--;
                        //判断投票中状态
                        if (activity.voting && activity.voteCountdown > 0) {
                            activity.dialogTimeText.setText("" + activity.voteCountdown);
                            activity.voteCountdown--;
                        }
                        sendEmptyMessageDelayed(33, activity.tickMs);
                    } else {
                        // At zero the vote dialog closes and voteEnd is sent. countdown is pinned
                        // at 0 and queued code 33 messages are dropped so the chain ends.
                        activity.dismissActionDialog();
                        activity.sendRequest("wolf.voteEnd",
                                "[{\"id\":" + activity.roomId + ",\"round\":" + activity.round + "}]", 6);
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
     * Switches to day. It clears per-night state, advances round from odd to even, and marks night
     * deaths from nightResult. It also picks the first speaker and posts the death report. It
     * needs nightResult set, either from event "9" or from a death notice embedded in event "8".
     */
    private void dayBreak(RoomActivity activity) {
        activity.headView.setBackgroundResource(R.drawable.bg_baitianshang);
        activity.chatLayout.setBackgroundResource(R.drawable.bg_bai_dhk);
        activity.rootView.setBackgroundResource(R.drawable.bg_baitian);
        // Clears the hunter target so a later wolf.lrActionEnd does not carry a stale desUid.
        activity.targetUid = "-1";
        activity.dismissActionDialog();
        // With round odd at night this makes it even. For example round 1 becomes 2, and
        // startPhase titles that day 2.
        activity.round++;
        messageHandler.removeMessages(18);
        activity.pendingLeave = false;
        activity.selfSkillUid = "-1";
        activity.phaseType = -1;
        // Slides the footer back, the reverse of startNight's slideFoot(true).
        activity.slideFoot(false);
        activity.lastWords = false;
        // Joins the engine's voice channel again for the day.
        EngineClient.getInstance().joinChannel();
        EngineClient.getInstance().playSound(2);
        LogUtil.logWay("进入第二天白天");
        activity.deathReport = "";
        // Marks the first speech of the day, so endSpeech sends start 1 once. Event "10" and
        // endSpeech set it back to 0.
        activity.sayStart = 1;
        // Death seats sit at odd indexes from 3, up to length minus 3. For an 8-field record that
        // means indexes 3 and 5. For the 6-entry copy built in event "8", only index 3 is read.
        for (int i = 3; i < activity.nightResult.length - 2; i += 2) {
            if (!TextUtils.isEmpty(activity.nightResult[i])) {
                //相同则跳过该数据
                if (i > 3) {
                    // A seat equal to the one two fields earlier is skipped, so a seat listed
                    // twice in a row is reported and marked once. For example "4" at both 3 and 5
                    // gives "[4]号".
                    if (activity.nightResult[i].equals(activity.nightResult[i - 2])) {
                        continue;
                    }
                }
                //移除狼队友数据
                activity.removeWolfTarget(Integer.parseInt(activity.nightResult[i]));
                // Debug builds echo the death and the wolf team list into the chat.
                if (BaseApplication.debugMode) {
                    addMessage("死亡位置：" + Integer.parseInt(activity.nightResult[i]) + "白天狼队友信息：" + Arrays.toString(activity.wolfInfo), 3, "", -1);
                }

                activity.deathReport += "[" + activity.nightResult[i] + "]号 ";
                // getSeat picks the column from the seat number, and setSeatDeath marks that seat
                // dead.
                activity.getSeat(Integer.parseInt(activity.nightResult[i]))
                        .setSeatDeath(Integer.parseInt(activity.nightResult[i]), true);

                // Own death hides the footer controls and shows the death image. slideFoot checks
                // dead and so stops animating.
                if (Integer.parseInt(activity.nightResult[i]) == activity.myPoi) {
                    activity.dead = true;
                    activity.findViewById(R.id.img_death).setVisibility(View.VISIBLE);
                    activity.footView.setVisibility(View.INVISIBLE);
                }
            }
        }

        // An empty report means nobody died. The first surviving player in userList order speaks,
        // and the report reads as a peaceful night.
        if (TextUtils.isEmpty(activity.deathReport)) {

            for (int i = 0; i < activity.userList.size(); i++) {
                if (activity.userList.get(i).isSurvival()) {
                    activity.speakPoi = activity.userList.get(i).getPoi();
                    break;
                }
            }
            activity.deathReport += "昨晚是平安夜";

        } else {

            //根据最后一次死亡者，选择他的下一位玩家
            int diePoi = -1;
            // Walks the death fields from the end to find the last listed death. For an 8-field
            // record it checks index 5, then 3.
            for (int i = activity.nightResult.length - 3; i > 1; i -= 2) {
                if (!TextUtils.isEmpty(activity.nightResult[i])) {
                    diePoi = Integer.parseInt(activity.nightResult[i]);
                    break;
                }
            }
            LogUtil.logWay(diePoi + "---");
            // The speaker is the first survivor after the last death in userList order, wrapping
            // to the start. With seats 1 to 6 and seat 6 dead, i is reset to -1 and isDiePoi
            // cleared, so the scan restarts and seat 1 speaks if alive.
            boolean isDiePoi = true;
            outer:
            for (int i = 0; i < activity.userList.size(); i++) {
                // isDiePoi stays true until the dead seat is found, and only then does the
                // wrap-around pass take the first survivor. If diePoi is not in userList, speakPoi
                // is left unchanged.
                if (isDiePoi && activity.userList.get(i).getPoi() == diePoi) {
                    //死亡者为最后一位时，从第一位继续循环
                    if (i == activity.userList.size() - 1) {
                        i = -1;
                        isDiePoi = false;
                        continue;
                    }
                    // Scans forward from the dead seat; when the list end is reached with no
                    // survivor, the outer loop restarts from index 0 in wrap mode.
                    for (int j = i + 1; j < activity.userList.size(); j++) {
                        if (activity.userList.get(j).isSurvival()) {
                            activity.speakPoi = activity.userList.get(j).getPoi();
                            break outer;
                        }
                        if (j == activity.userList.size() - 1) {
                            i = -1;
                            isDiePoi = false;
                            continue outer;
                        }
                    }
                }

                if (!isDiePoi && activity.userList.get(i).isSurvival()) {
                    activity.speakPoi = activity.userList.get(i).getPoi();
                    break;
                }
            }

            activity.deathReport = "昨晚" + activity.deathReport + "死亡";
        }

        // The end-turn and mic-control buttons show only when this client speaks first.
        activity.stateButton.setVisibility(activity.speakPoi == activity.myPoi ?
                View.VISIBLE : View.GONE);

        activity.bannedButton.setVisibility(activity.speakPoi == activity.myPoi ?
                View.VISIBLE : View.GONE);
        activity.stateButton.setBackgroundResource(R.drawable.btn_guomai);

        // Type 3 marks a game announcement in the chat adapter.
        activity.addMessage("天亮了," + activity.deathReport, 3, "", -1);
    }

    /**
     * The layout must be set before initViews looks up its views, and initListeners reads fields
     * that initViews fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logWay("创建");
        setContentView(R.layout.activity_room);
        initViews();
        initListeners();
    }

    /**
     * Finds the views, builds the seat and chat row, and loads the gift animations. It then reads
     * the launch intent and starts the gift timer.
     */
    private void initViews() {
        // roomState is 1 in the room, 2 during a game (handleGameStart) and 0 once leaving
        // (exitRoom).
        AppState.roomState = 1;
        inputLayout = (LinearLayout) findViewById(R.id.ll_input);
        inputEdit = (EditText) findViewById(R.id.et_input);
        speakButton = (ImageButton) findViewById(R.id.bt_speak);

        // Filled below with two six-seat UserSeat groups. The activity receives their seat taps
        // through onSeatEvent.
        seatContainer = (LinearLayout) findViewById(R.id.ll_container);

        //构建座位
        rightSeats = new UserSeat(this, 6, 7);
        leftSeats = new UserSeat(this, 6, 1);

        rightSeats.setSeatEvent(this);
        leftSeats.setSeatEvent(this);

        // Width 0 with weight 1 gives the chat column the space its siblings leave, so its width
        // comes from the row, not its content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

        //构建聊天内容
        chatLayout = (RelativeLayout) View.inflate(this, R.layout.include_chat, null);
        // The room chat list; every addMessage call and received chat line lands in its adapter.
        messageList = (ListView) chatLayout.findViewById(R.id.lv_message);
        chatLayout.setLayoutParams(layoutParams);

        seatContainer.addView(leftSeats);
        seatContainer.addView(chatLayout);
        seatContainer.addView(rightSeats);

        // Takes system lines, chat lines and gift lines through addMessage and direct addMessage
        // calls.
        messageAdapter = new RoomMessageAdapter(this);
        messageList.setAdapter(messageAdapter);

        roomModeText = (TextView) findViewById(R.id.tv_roomMode);
        timerLayout = (RelativeLayout) findViewById(R.id.rl_jishiqi);

        timeText = (TextView) findViewById(R.id.tv_time);
        titleText = (TextView) findViewById(R.id.tv_title);
        descText = (TextView) findViewById(R.id.tv_des);

        findViewById(R.id.bt_out).setOnClickListener(this);
        findViewById(R.id.iv_jianpan).setOnClickListener(this);
        findViewById(R.id.iv_send).setOnClickListener(this);

        stateButton = (Button) findViewById(R.id.bt_state);
        stateButton.setOnClickListener(this);

        keyboardIcon = (ImageView) findViewById(R.id.iv_jianpan);
        footView = findViewById(R.id.include_foot);
        headView = findViewById(R.id.include_head);
        rootView = findViewById(R.id.activity_room);
        identityButton = (ImageButton) findViewById(R.id.ib_identity);
        identityButton.setOnClickListener(this);

        micImage = (ImageView) findViewById(R.id.iv_mics);

        bannedButton = (ImageButton) findViewById(R.id.bt_banned);
        languageButton = (ImageButton) findViewById(R.id.ib_language);
        giftContainer = (LinearLayout) findViewById(R.id.ll_giftcontent);

        // Parsed once; the same animation objects are reused for every banner.
        giftInAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.gift_in);
        giftOutAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.gift_out);
        lienImage = (ImageView) this.findViewById(R.id.iv_lien);
        findViewById(R.id.ib_help).setOnClickListener(this);
        // Runs after the views exist, because it sets the mode and room texts, seats the users and
        // locks seats.
        readIntent(getIntent());

        findViewById(R.id.ib_share).setOnClickListener(this);

        // Publishes this activity's fragment manager through AppState.
        AppState.fragmentManager = getSupportFragmentManager();

        languageButton.setOnClickListener(this);
        // Starts the periodic banner expiry check at once.
        startGiftTimer();
    }

    /**
     * Reads the room from the intent: hxId, roomId, isStandard, a parcelable user list and a queue
     * of seat numbers. The list and queue extras are used without null checks, so the caller must
     * supply both.
     */
    private void readIntent(Intent intent) {

        roomHxId = intent.getStringExtra("hxId");
        roomId = intent.getIntExtra("roomId", 0);
        standardMode = intent.getBooleanExtra("isStandard", false);
        roomModeText.setText(standardMode ? "标准模式" : "欢乐模式");
        // This local list shadows the field userList, which stays null here until a game starts.
        List<UserBean> userList = intent.getParcelableArrayListExtra("list");

        ((TextView) findViewById(R.id.tv_roomId)).setText(roomId + "房");

        for (int i = 0; i < userList.size(); i++) {
            addUser(userList.get(i));

            // This client's own entry, matched by AppState.currentUser's id, sets myName, myPoi
            // and owner status.
            if (AppState.currentUser.getId() == userList.get(i).getUid()) {
                myName = userList.get(i).getUserName();
                addMessage("用户 " + userList.get(i).getUserName() + " 加入了房间", 0, "", -1);
                myPoi = userList.get(i).getPoi();
                // setMyPosition marks this client's seat in its column.
                getSeat(myPoi).setMyPosition(myPoi);
                isOwner = userList.get(i).isOwner();
                // Status 3 on the owner's own bean, the same status events "28" and "2" set for a
                // new owner.
                if (isOwner) {
                    userList.get(i).setStatus(3);
                }
            }

        }

        //检查房间没人的座位，进行锁座
        lockEmptySeats(intent.getIntArrayExtra("queue"));

        // The owner's button starts the game, and everyone else's toggles ready.
        stateButton.setBackgroundResource(isOwner ? R.drawable.btn_kaiju : R.drawable.btn_zhunbei);
        // The exit path compares AppState.joinRoomId with roomId and returns result 3 when they
        // differ.
        AppState.joinRoomId = roomId;
    }

    /**
     * Registers the chat listener, the EventBus subscription, push-to-talk and the socket
     * listener. It then records activity time and opens the socket with connect(0), so the socket
     * listener is in place before any message can arrive.
     */
    private void initListeners() {
        bannedButton.setOnClickListener(this);

        // roomMessage is reused across callbacks, but only for plain chat lines.
        messageListener = new EMMessageListener() {
            RoomMessageBean roomMessage;

            @Override
            public void onMessageReceived(List<EMMessage> messages) {

                for (final EMMessage message : messages) {
                    // Only chatroom messages pass; the switch below tests the same chat type
                    // again.
                    if (message.getChatType() == EMMessage.ChatType.ChatRoom) {

                        // The body's string form wraps the text; the substring strips that wrapper
                        final String str = message.getBody().toString();
                        final String from = message.getFrom();
                        // Gift messages carry an isGift attribute; a message without it counts as
                        // chat.
                        final boolean isGift = message.getBooleanAttribute(
                                "isGift", false);
                        switch (message.getChatType()) {
                            case ChatRoom:
                                LogUtil.logWay("收到聊天室消息:"
                                        + str.substring(str.indexOf(":") + 2,
                                        str.length() - 1));
                                // The chat SDK calls back off the main thread, so adapter and view
                                // work is posted with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The sender id is parsed as an int uid, so a non-numeric
                                        // sender would throw here. Messages from uids not seated
                                        // in either column are dropped.
                                        int userId = Integer.parseInt(from);
                                        if (leftSeats.containsUser(userId)
                                                || rightSeats.containsUser(userId)) {
                                            // getSeatPosition turns the sender's uid into a seat
                                            // to find their name and avatar.
                                            int senderPoi = getSeatPosition(userId);
                                            if (isGift) {
                                                // Gift attributes: to is the recipient uid, num the
                                                // count (default 1), and giftId the key into
                                                // AppState's gift name and icon maps.
                                                String to = message.getStringAttribute("to", "");
                                                int num = message.getIntAttribute("num", 1);
                                                String giftId = message.getStringAttribute("giftId", "");
                                                LogUtil.logWay("收到礼物:" + giftId + " num:" + num + "谁发的：" + from + "发给谁：" + to);
                                                // The substring strips the wrapper around the body
                                                // text. For example, a body string of the form
                                                // txt:"hi" yields hi.
                                                addMessage(str.substring(str.indexOf(":") + 2,
                                                        str.length() - 1), 0, giftId, num);
                                                // Also shows the banner. The sender uid string is
                                                // its tag, and the recipient must be seated, since
                                                // showGiftMessage looks up their name.
                                                showGiftMessage(from, AppState.giftNameMap.get(giftId), AppState.giftIconMap.get(giftId), getSeat(senderPoi).getUserAt(senderPoi).getUserImg(), Integer.parseInt(to), num, Integer.parseInt(from));
                                            } else {
                                                // Type 1 is a received chat line, labeled with the
                                                // sender's seat and name.
                                                roomMessage = new RoomMessageBean(
                                                        from,
                                                        str.substring(str.indexOf(":") + 2,
                                                                str.length() - 1), 1,
                                                        -1);

                                                roomMessage.poi = senderPoi;
                                                roomMessage.userName = getSeat(senderPoi).getUserAt(senderPoi)
                                                        .getUserName();
                                                messageAdapter.addMessage(roomMessage);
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
            public void onCmdMessageReceived(List<EMMessage> list) {

            }

            @Override
            public void onMessageRead(List<EMMessage> list) {

            }

            @Override
            public void onMessageDelivered(List<EMMessage> list) {

            }

            @Override
            public void onMessageChanged(EMMessage emMessage, Object o) {

            }
        };

        //注册消息监听
        EMClient.getInstance().chatManager().addMessageListener(messageListener);

        // Subscribes on an io thread and delivers on the main thread, with backpressure buffering.
        // Three kinds of event are told apart by fields: isOut for exit requests, a non-zero uid
        // for a speaker state change, and audioVolumeInfos for volume levels.
        subscription = EventBus.getInstance().observe(RoomMessageBean.class).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                .mainThread()).onBackpressureBuffer().subscribe(new Subscriber<RoomMessageBean>() {
            @Override
            public void onNext(RoomMessageBean message) {
                if (message != null) {
                    if (message.isOut) {
                        // Type 1 asks through a dialog; any other exit event leaves the room at
                        // once.
                        if (message.type == 1) {
                            showExitDialog(1);
                        } else {
                            // Type 2 returns result 2 with this room's id. setResult replaces any
                            // earlier result, so the result 3 below wins when both apply.
                            if (message.type == 2) {
                                Intent intent = new Intent();
                                intent.putExtra("roomId", roomId);
                                setResult(2, intent);
                            }
                            // A different AppState.joinRoomId means another room was joined, and
                            // its id goes back with result 3.
                            if (AppState.joinRoomId != roomId) {
                                Intent intent = new Intent();
                                LogUtil.logWay("加入房间号：" + AppState.joinRoomId);
                                intent.putExtra("roomId", AppState.joinRoomId);
                                setResult(3, intent);
                            }
                            exitRoom();
                        }

                    } else if (message.uid != 0) {
                        // Stores the inverse of isSpeaker in speakerMuted and passes that flag to
                        // the seat for the event's uid.
                        speakerMuted = !message.isSpeaker;
                        setSeatSpeaking(getSeatPosition(message.uid), speakerMuted);
                    } else if (message.audioVolumeInfos != null) {
                        for (IRtcEngineEventHandler.AudioVolumeInfo audio : message.audioVolumeInfos) {

                            // Buckets Agora volume into levels 1 to 3. For example, 50 gives 1,
                            // 100 gives 2 and 200 gives 3.
                            int index = (audio.volume < 85) ? 1 : ((audio.volume < 170) ? 2 : 3);
                            int uid = audio.uid;
                            // Agora reports the local stream as uid 0, so it maps to this client's
                            // own seat.
                            setSeatVolume(uid == 0 ? myPoi : getSeatPosition(uid), index);

                            // Only the local level changes the mic indicator image.
                            if (uid == 0) {
                                int id = index == 1 ? R.drawable.bg_yuyingdi : (index == 2 ? R
                                        .drawable.bg_yuyingzhong : R.drawable.bg_yuyinggao);

                                micImage.setImageResource(id);
                            }
                        }
                    }
                }

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                LogUtil.logWay(e.getMessage());
            }
        });

        // Push-to-talk: finger down unmutes the local Agora stream and finger up mutes it.
        // Returning true consumes the touch so the up event reaches this listener.
        speakButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Talking is allowed while alive when nobody holds the floor (speakPoi 0), when
                // this client holds it, or when the speaker has not banned the mic.
                if (!dead && (speakPoi == 0 || speakPoi == myPoi || !chatBanned)) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            BaseApplication.getRtcEngine().muteLocalAudioStream(false);
                            // The speaking flag keeps the icon, indicator and seat state from
                            // being set twice for one press.
                            if (!speaking) {
                                speakButton.setImageResource(R.drawable.btn_shongkaijieshu);
                                micImage.setVisibility(View.VISIBLE);
                                speaking = true;
                                setSeatSpeaking(myPoi, true);
                                setSeatVolume(myPoi, 1);
                            }

                            break;
                        case MotionEvent.ACTION_UP:

                            // Mutes on release even when the press started before speaking was
                            // allowed.
                            BaseApplication.getRtcEngine().muteLocalAudioStream(true);
                            if (speaking) {
                                speakButton.setImageResource(R.drawable.btn_anzhushuohua);
                                micImage.setVisibility(View.INVISIBLE);
                                speaking = false;
                                setSeatSpeaking(myPoi, false);
                                setSeatVolume(myPoi, 1);
                            }
                            break;
                    }
                } else {
                    // The toast shows only during a game; a blocked touch outside a game is
                    // silent.
                    if (inGame) {
                        ToastUtils.show(RoomActivity.this, "当前状态不允许发言");
                    }
                }

                // Any touch on the button counts as activity, even a refused one.
                AppState.lastActionTime = System.currentTimeMillis();
                return true;
            }
        });

        //socket消息处理
        socketListener = new ConnectionListener.MessageListener() {
            // Socket callbacks are moved to the main thread. One payload can hold several
            // newline-separated records, handled in order; within a record, fields split on '#'
            // and field 0 picks the event.
            @Override
            public void onMessage(final String message) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        LogUtil.logWay(message);

                        // Debug builds echo raw socket text into the chat.
                        if (BaseApplication.debugMode) {
                            addMessage(message, 3, "", -1);
                        }

                        String[] msgArray = message.split("\n");
                        for (int i = 0; i < msgArray.length; i++) {
                            // Empty fields are kept, since String.split keeps empty fields between
                            // separators. Many cases test fields for "" to mean absent.
                            String[] bodyArray = msgArray[i].split("#");

                            switch (bodyArray[0]) {
                                case "1":

                                    // Join: fields 1 to 5 are uid, seat, name, avatar and sex.
                                    addPlayer(bodyArray);

                                    break;
                                case "2":

                                    // Tag 1 reads a leave record with a name and possible new
                                    // owner fields.
                                    handleUserLeave(bodyArray, 1);

                                    break;
                                case "3":

                                    // Field 1 is the leaving uid. It is this client's own removal
                                    // when it matches, otherwise another user's exit.
                                    handleExitMsg(bodyArray);

                                    break;
                                case "4":
                                    // Game start: the announcement is posted before
                                    // handleGameStart builds the roster and roles.
                                    addMessage("开始游戏", 3, "", -1);
                                    handleGameStart(bodyArray);

                                    break;
                                case "5": {

                                    // Night start. If this client held the floor, it is switched
                                    // to the dead view. The speech highlight and the last words
                                    // timer are cleared, and the night round comes from field 1.
                                    lastWords = false;
                                    if (speakPoi == myPoi) {
                                        LogUtil.logWay("设置死亡状态");
                                        lastWords = false;
                                        dead = true;
                                        stateButton.setVisibility(View.GONE);
                                        footView.setVisibility(View.INVISIBLE);
                                        findViewById(R.id.img_death).setVisibility(View.VISIBLE);
                                    }
                                    updateSeatSpeaking(0);
                                    messageHandler.removeMessages(21);

                                    // The server sets round here, while a code 17 countdown
                                    // increments it locally before startNight.
                                    round = Integer.parseInt(bodyArray[1]);
                                    startNight();
                                    break;
                                }
                                case "7": {

                                    // Seer result: field 2 is the checked seat and field 3 its
                                    // role code. "5" reads as wild child, "0" as wolf, and
                                    // anything else as good.
                                    String msg = "[" + bodyArray[2] + "]号玩家的身份为" + (bodyArray[3].equals("5") ? "野孩子" : (bodyArray[3].equals("0") ? "狼人" : "好人"));

                                    addMessage(msg, 3, "", -1);
                                    // Field 3's role code is parsed to an int for the result card.
                                    int pos = Integer.parseInt(bodyArray[2]);

                                    //是否为野孩子
                                    isWildChild = bodyArray[3].equals("5");

                                    //记录查验到的信息
                                    int icon = bodyArray[3].equals("5") ? (wildChildTransformed ?
                                            R.drawable.icon_yehaizih : R.drawable.icon_yehaizi) :
                                            (bodyArray[3].equals("0") ? R.drawable.icon_langren :
                                                    R.drawable.icon_haoren);

                                    // The wild child icon depends on whether it has already turned
                                    // wolf.
                                    getSeat(pos).setSeatInfo(pos, icon);
                                    UserBean bean = getSeat(pos).getUserAt(pos);

                                    checkResultDialog = new PlayerCardDialog
                                            (bean.getUserImg(), Integer.parseInt(bodyArray[3]), bean
                                                    .getUserName(), pos);
                                    checkResultDialog.show(getSupportFragmentManager(), "");

                                    //2s后关闭
                                    BaseApplication.getHandler().postDelayed(new Runnable
                                            () {
                                        @Override
                                        public void run() {
                                            if (checkResultDialog != null) {
                                                checkResultDialog.dismiss();
                                            }

                                        }
                                    }, 2000);

                                    break;
                                }
                                case "8": {

                                    // Night progress, branching on field 5. Surviving wolves first
                                    // reset each teammate's vote to -1, since wolfInfo entries
                                    // read "seat#votedSeat".
                                    if (roleType == 0 && !dead) {
                                        for (int j = 0; j < wolfInfo.length; j++) {
                                            if (!wolfInfo[j].equals("")) {
                                                wolfInfo[j] = wolfInfo[j].split("#")[0] + "#-1";
                                            }
                                        }
                                    }

                                    LogUtil.logWay(Arrays.toString(wolfInfo));

                                    // Field 3 becomes targetUid for the hunter's end requests, and
                                    // "-1" when empty.
                                    targetUid = TextUtils.isEmpty(bodyArray[3]) ? "-1" : bodyArray[3];

                                    // Field 5 "9" embeds a death notice. Fields 5 to 10 are copied
                                    // into a 6-entry nightResult, which makes the night tick
                                    // switch to day.
                                    if (bodyArray[5].equals("9")) {
                                        nightResult = new String[6];
                                        System.arraycopy(bodyArray, 5, nightResult, 0, 6);

                                        if (!bodyArray[3].equals("")) {
                                            // With six entries the loop reads index 3 only,
                                            // marking that seat dead. It is skipped when field 3
                                            // is empty.
                                            for (int j = 3; j < nightResult.length - 1; j += 2) {
                                                markDead(nightResult[j]);
                                            }
                                        }
                                        break;
                                    }

                                    // Field 5 "18" means the hunter was killed at night. phaseType
                                    // 3 makes the night tick use the hunter fallback.
                                    if (bodyArray[5].equals("18")) {
                                        phaseType = 3;
                                        // Field 6 becomes the skill uid unless it equals the room
                                        // id, which is read as none.
                                        selfSkillUid = bodyArray[6].equals("" + roomId) ? "-1" : bodyArray[6];

                                        //判断猎人身份
                                        if (roleType == 3) {
                                            // Only the hunter's own client acts. hunterData holds
                                            // the fields from 5 on, and its index 2 (field 7) is a
                                            // further death when more than three entries came.
                                            String[] hunterData = new String[bodyArray.length - 5];
                                            System.arraycopy(bodyArray, 5, hunterData, 0, hunterData.length);

                                            markDead(myPoi + "");
                                            getSeat(myPoi).setSeatDeath(myPoi, true);

                                            if (hunterData.length > 3) {
                                                int killId = Integer.parseInt(hunterData[2]);
                                                markDead(hunterData[2]);
                                                getSeat(myPoi).setSeatDeath(killId, true);
                                            }

                                            // Opens the hunter's shot dialog (type 23).
                                            startKillPhase();
                                        }
                                        break;
                                    }

                                    // Otherwise the witch step runs. Field 3 is the night's victim
                                    // uid, kept as selfSkillUid for the witch requests.
                                    selfSkillUid = TextUtils.isEmpty(bodyArray[3]) ? "-1" : bodyArray[3];
                                    phaseType = 2;
                                    LogUtil.logWay("昨晚死亡的：" + selfSkillUid);

                                    // Surviving wolves see which seat (field 4) they killed.
                                    if (!TextUtils.isEmpty(bodyArray[4]) && !dead && roleType == 0) {
                                        addMessage("你们选择杀死[" + bodyArray[4] + "]号玩家", 3, "", -1);
                                    }

                                    //女巫行动
                                    if (roleType == 2 && !voting) {
                                        // voting is set before the witch dialog opens, so a
                                        // repeated event "8" does not open a second one.
                                        voting = true;
                                        handleWitchAction(bodyArray);
                                    }

                                    break;
                                }
                                case "9"://死亡消息通知
                                    // Death notice: the whole record is kept as nightResult for
                                    // dayBreak and the night tick.
                                    nightResult = bodyArray;
                                    // Marks the seats at odd fields from 3, up to length minus 2,
                                    // skipping empty fields.
                                    for (int j = 3; j < bodyArray.length - 1; j += 2) {
                                        if (!bodyArray[j].equals("")) {
                                            markDead(bodyArray[j]);
                                        }
                                    }

                                    // The server is asked to check for game over; its end notice
                                    // arrives as event "13".
                                    checkGameOver();
                                    break;
                                case "10"://开始发言
                                    // Speech start. If round is still odd, dayBreak had not run
                                    // through code 19, so it runs here before the turn begins.
                                    if (round % 2 != 0) {
                                        dayBreak(RoomActivity.this);
                                    }

                                    // A speaker who left mid-turn set pendingLeave, so the
                                    // game-over check runs once at the next speech.
                                    if (pendingLeave) {
                                        checkGameOver();
                                        pendingLeave = false;
                                    }

                                    chatBanned = false;
                                    EngineClient.getInstance().playSound(3);

                                    // Unmutes and then mutes, leaving the local stream muted at
                                    // the start of a turn.
                                    BaseApplication.getRtcEngine().muteLocalAudioStream(false);
                                    BaseApplication.getRtcEngine().muteLocalAudioStream(true);

                                    LogUtil.logWay(Arrays.toString(bodyArray) + "收到说话消息");
                                    // Stops the previous speaker's timer. countdown -1 also ends a
                                    // code 20 chain already posted.
                                    messageHandler.removeMessages(20);
                                    countdown = -1;
                                    sayStart = 0;

                                    stateButton.setVisibility(View.GONE);
                                    bannedButton.setVisibility(View.GONE);

                                    // Field 2 non-empty means a speaker exists, and field 3 is
                                    // their seat.
                                    if (!TextUtils.isEmpty(bodyArray[2])) {
                                        clearSpeaking();

                                        lastWords = false;
                                        speakPoi = Integer.parseInt(bodyArray[3]);
                                        stateButton.setVisibility(speakPoi == myPoi ? View.VISIBLE :
                                                View.GONE);

                                        bannedButton.setVisibility(speakPoi == myPoi ? View.VISIBLE :
                                                View.GONE);
                                        stateButton.setBackgroundResource(R.drawable.btn_guomai);
                                        startSpeech(speakPoi);
                                    } else {
                                        // An empty field 2 means nobody speaks, so the day vote
                                        // starts: night state is cleared and the 12 second code 33
                                        // countdown begins.
                                        EngineClient.getInstance().playSound(6);
                                        //无人发言，直接投票
                                        updateSeatSpeaking(0);
                                        nightResult = null;
                                        speakPoi = 0;

                                        setCenterText("开始投票");
                                        startPhase(3, "白天", 33);

                                        //检查本人是否死亡
                                        if (getSeat(myPoi).getUserAt(myPoi).isSurvival()) {
                                            // Only a surviving player gets the vote dialog (type
                                            // 33).
                                            showChatDialog(33, null);
                                        }
                                    }
                                    break;

                                case "12"://投票结果通知

                                    // Vote result: voting is cleared before handleVoteResult,
                                    // which closes the dialog and picks the next phase.
                                    voting = false;
                                    LogUtil.logWay("收到投票结果");
                                    handleVoteResult(bodyArray);
                                    checkGameOver();
                                    break;
                                case "13"://游戏结束

                                    LogUtil.logWay("游戏结束。。。。");
                                    // Must be set first: handleGameOver returns at once unless
                                    // gameOver is true, and then clears it.
                                    gameOver = true;
                                    handleGameOver(bodyArray);

                                    break;
                                // Ready state changes for one seat; an unknown uid triggers a full
                                // room refresh.
                                case "16"://房间状态变更通知
                                    handleRoomUpdate(bodyArray);
                                    break;
                                case "17":

                                    LogUtil.logWay("其他狼人投票通知");
                                    // Another wolf voted. The grid stays disabled until
                                    // hitVoteSlot, through handleVoteChange, places a mark. This
                                    // needs the wolf vote dialog's grid to exist.
                                    userGrid.setEnabled(false);
                                    handleVoteChange(bodyArray);

                                    break;
                                case "18": {
                                    // A hunter death outside the night record. With more than
                                    // three fields, field 1 is the skill uid and field 2 the shot
                                    // seat.
                                    phaseType = 3;
                                    int targetPoi = 0;

                                    if (bodyArray.length > 3) {
                                        selfSkillUid = bodyArray[1];
                                        targetPoi = Integer.parseInt(bodyArray[2]);
                                        markDead(bodyArray[2]);
                                    } else {
                                        selfSkillUid = "-1";
                                    }

                                    //判断猎人身份
                                    if (roleType == 3) {
                                        // Only the hunter's own client updates seat marks, marks
                                        // itself dead and opens the shot dialog.
                                        if (targetPoi != 0) {
                                            getSeat(targetPoi).setSeatDeath(targetPoi, true);
                                        }

                                        //猎人死亡标记
                                        markDead(myPoi + "");
                                        getSeat(myPoi).setSeatDeath(myPoi, true);

                                        startKillPhase();
                                    }
                                    break;
                                }
                                case "21"://座位锁定状态
                                    handleSeatLock(bodyArray);
                                    break;
                                case "22": {//猎人行动结束
                                    // Hunter done, so its 12 second timer stops. Field 3 is the
                                    // shot seat (empty for no shot), and field 2 the next
                                    // speaker's uid for wordsEnd.
                                    messageHandler.removeMessages(23);

                                    // The hunter then speaks last words, so the end-turn button
                                    // ends last words.
                                    lastWords = true;
                                    setCenterText("猎人行动结束," + (TextUtils.isEmpty(bodyArray[3]) ?
                                            "未使用技能，" : ("枪杀[" + bodyArray[3] + "]号玩家，")) +
                                            "猎人开始发言");

                                    if (!TextUtils.isEmpty(bodyArray[3])) {
                                        int dieId = Integer.parseInt(bodyArray[3]);
                                        markDead(bodyArray[3]);
                                        getSeat(dieId).setSeatDeath(dieId, true);

                                        // nextSpeakerUid makes endSpeech add lr and nextUid to
                                        // wordsEnd.
                                        nextSpeakerUid = bodyArray[2];
                                        removeWolfTarget(dieId);

                                        if (BaseApplication.debugMode) {
                                            addMessage("猎人带走后狼人信息：" + Arrays.toString(wolfInfo), 3, "", -1);
                                        }
                                    }

                                    //显示发言按钮
                                    if (myPoi == speakPoi) {
                                        // Handled only by the client whose seat is speakPoi, which
                                        // handleVoteResult set to the hunter.
                                        stateButton.setVisibility(View.VISIBLE);
                                        stateButton.setBackgroundResource(R.drawable.btn_guomai);
                                    }

                                    // Starts the 20 second last words timer (code 21).
                                    startPhase(4, "白天", 21);
                                    break;
                                }
                                case "23": {//留遗言
                                    // Last words for the seat in field 3. A hunter that is not yet
                                    // marked dead gets the dead view here.
                                    if (roleType == 3 && !dead) {
                                        LogUtil.logWay("设置死亡状态");
                                        lastWords = false;
                                        dead = true;
                                        footView.setVisibility(View.INVISIBLE);
                                        stateButton.setVisibility(View.GONE);
                                        findViewById(R.id.img_death).setVisibility(View.VISIBLE);
                                    }
                                    messageHandler.removeMessages(21);
                                    // Reset so this turn's wordsEnd does not carry a hunter's next
                                    // speaker.
                                    nextSpeakerUid = "-1";
                                    lastWords = true;
                                    setCenterText("[" + bodyArray[3] + "] 号玩家请留遗言");
                                    updateSeatSpeaking(Integer.parseInt(bodyArray[3]));
                                    speakPoi = Integer.parseInt(bodyArray[3]);
                                    if (myPoi == speakPoi) {
                                        stateButton.setVisibility(View.VISIBLE);
                                        stateButton.setBackgroundResource(R.drawable.btn_guomai);
                                    }
                                    startPhase(4, "白天", 21);
                                    break;
                                }
                                case "24": {//控麦、禁麦
                                    // Field 1 "2" means the mic is banned; any other value lifts
                                    // the ban.
                                    chatBanned = bodyArray[1].equals("2");
                                    LogUtil.logWay(chatBanned ? "禁麦" : "控麦");
                                    // Clears all mic marks, mutes locally and resets the
                                    // push-to-talk state, so a press in progress ends.
                                    clearSpeaking();
                                    BaseApplication.getRtcEngine().muteLocalAudioStream(true);
                                    if (speaking) {
                                        speakButton.setImageResource(R.drawable.btn_anzhushuohua);
                                        micImage.setVisibility(View.INVISIBLE);
                                        speaking = false;
                                        setSeatSpeaking(myPoi, false);
                                        setSeatVolume(myPoi, 1);
                                    }
                                    break;
                                }
                                // Wild child turned wolf: field 2 is its seat and field 3 a
                                // space-separated list whose odd positions hold wolf seats.
                                case "25": {//野孩子转变身份通知
                                    addMessage("野孩子主人死亡，野孩子已经暴怒变为狼人", 3, "", -1);
                                    // The seer who checked the wild child updates its icon to the
                                    // turned one.
                                    if (roleType == 4 && isWildChild) {
                                        getSeat(Integer.parseInt(bodyArray[2])).setSeatInfo
                                                (Integer.parseInt(bodyArray[2]), R.drawable.icon_yehaizih);
                                    }

                                    // Wolves and the wild child rebuild wolfInfo with the wild
                                    // child in the last slot. With 12 players a wolf's 4 entries
                                    // copy into a 5-slot array; with 11, 3 entries into 4.
                                    if (roleType == 0 || roleType == 5) {
                                        //设置野孩子暴怒图标
                                        getSeat(Integer.parseInt(bodyArray[2])).setSeatInfo
                                                (Integer.parseInt(bodyArray[2]), R.drawable.icon_yehaizih);

                                        // The array is 4 long with 11 players and 5 otherwise.
                                        String[] mates = new String[userList.size() == 11 ? 4 : 5];
                                        mates[mates.length - 1] = bodyArray[2] + "#-1";

                                        // The wild child's roster entry is tagged with info 5.
                                        for (int k = 0; k < userList.size(); k++) {
                                            int p = Integer.parseInt(bodyArray[2]);
                                            if (userList.get(k).getPoi() == p) {
                                                userList.get(k).setInfo(5);
                                                break;
                                            }
                                        }

                                        //保留自己的狼队友数据
                                        if (roleType == 0) {
                                            // Wolves copy their current list into the front slots,
                                            // so wolfInfo must be no longer than mates.length - 1.
                                            for (int p = 0; p < wolfInfo.length; p++) {
                                                // Assumes wolfInfo has no more entries than the
                                                // front slots of mates, as the comment above
                                                // requires.
                                                mates[p] = wolfInfo[p];
                                            }
                                        }

                                        //刷新狼人数据
                                        String[] wolves = bodyArray[3].split(" ");

                                        // Debug builds echo the parsed wolf list.
                                        if (BaseApplication.debugMode) {
                                            addMessage("狼队友信息：" + Arrays.toString(wolves), 3, "", -1);
                                        }

                                        //保存狼的集合
                                        int j = 0;
                                        // The wild child fills the front slots from the list. For
                                        // the list "a 3 b 8", seats 3 and 8 go to slots 0 and 1,
                                        // and a dead wolf leaves "".
                                        if (roleType == 5) {
                                            for (int m = 1; m < wolves.length; m += 2) {

                                                int p = Integer.parseInt(wolves[m]);
                                                getSeat(p).setSeatInfo(p, roleIcons[0]);

                                                for (int k = 0; k < userList.size(); k++) {
                                                    if (userList.get(k).getPoi() == p) {
                                                        userList.get(k).setInfo(0);
                                                        //死亡的狼队友不记录
                                                        mates[j] = userList.get(k).isSurvival() ? wolves[m] + "#-1" : "";
                                                        break;
                                                    }
                                                }

                                                // j advances for every listed wolf, even when the
                                                // seat is not in userList, so slot indexes follow
                                                // list order.
                                                j++;
                                            }
                                        }

                                        // From here hitVoteSlot's teammate count includes the wild
                                        // child.
                                        wolfInfo = mates;

                                        if (BaseApplication.debugMode) {
                                            addMessage("野孩子变异后狼人信息：" + Arrays.toString(wolfInfo), 3, "", -1);
                                        }
                                    }

                                    // Set for every client. startNight then gives the wild child
                                    // the wolf dialog, and seer results show the turned icon.
                                    wildChildTransformed = true;

                                    //弹窗提示野孩子已变身
                                    showImageDialog(R.drawable.bg_dyehaizi);
                                    break;
                                }
                                case "26":
                                    addMessage("灵魂石已被触发", 3, "", -1);
                                    // Soul stone triggered: the warlock clears its mark on the
                                    // bound seat, found from bindUid.
                                    if (roleType == 6) {
                                        getSeat(getSeatPosition(bindUid)).setSeatInfo(getSeatPosition(bindUid), -1);
                                    }

                                    showImageDialog(R.drawable.bg_dshushi);
                                    break;
                                case "27": {
                                    // Binding done, so the round 1 wild child fallback at
                                    // countdown 33 no longer fires.
                                    wildChildChosen = true;
                                    if (roleType == 5) {
                                        int poi = Integer.parseInt(bodyArray[2]);
                                        getSeat(poi).setSeatInfo(poi, R.drawable.icon_zhuren);
                                    }
                                    break;
                                }
                                case "28": {

                                    // New owner: field 2 is the seat and field 4 the owner's uid.
                                    UserBean newOwner = getSeat(Integer.parseInt(bodyArray[2])).getUserAt
                                            (Integer.parseInt(bodyArray[2]));
                                    newOwner.setOwner(true);

                                    //判断自己是否为房主
                                    if (bodyArray[4].equals("" + AppState.currentUser.getId())) {
                                        // If this client is the new owner, its button becomes the
                                        // start button.
                                        isOwner = true;
                                        getSeat(Integer.parseInt(bodyArray[2])).getUserAt
                                                (Integer.parseInt(bodyArray[2])).setStatus(3);
                                        stateButton.setBackgroundResource(R.drawable.btn_kaiju);
                                    }

                                    break;
                                }
                                case "29":
                                    // The last description is the 12 player line with its final
                                    // role left open. Field 1 "1" appends the wild child name, and
                                    // anything else the warlock name.
                                    addMessage(roleDescriptions[roleDescriptions.length - 1] + (bodyArray[1].equals("1") ?
                                            "野孩子" : "术士"), 3, "", -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        };

        // When the input gains focus and the phrase list exists, toggleChatPanel(true) hides the
        // panel.
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && emojiList != null) {
                    toggleChatPanel(true);
                }
            }
        });

        // Registered before connect below, so early records already have a listener.
        NettyManager.getInstance().addMessageListener(socketListener);

        findViewById(R.id.ib_invitation).setOnClickListener(this);

        System.gc();

        // Seeds the activity time that push-to-talk and onClick refresh.
        AppState.lastActionTime = System.currentTimeMillis();
        AppState.currentRoomId = roomId;

        // Opens the socket only after the listener is registered.
        NettyManager.getInstance().connect(0);
    }

    /**
     * A transparent dialog holding one image, closed by the application handler after 2000 ms.
     */
    private void showImageDialog(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog;
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT));
        imageView.setImageResource(resId);

        builder.setView(imageView);
        alertDialog = builder.create();
        // A ColorDrawable of 0 is fully transparent, so only the image shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        alertDialog.show();

        BaseApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 2000

        );
    }

    /**
     * 开始夜晚行动
     */
    private void startNight() {
        // Clears the day's mic marks; it needs userList, so it runs only after a game started.
        clearSpeaking();

        headView.setBackgroundResource(R.drawable.bg_shang_heiye);
        rootView.setBackgroundResource(R.drawable.bg_wanshang);
        chatLayout.setBackgroundResource(R.drawable.bg_duihuak_heiye);
        // speakPoi 0 means nobody holds the floor; push-to-talk and the speech buttons read that.
        speakPoi = 0;
        descText.setText("等待其他玩家操作");
        // Slides the footer away for the night; slideFoot(false) in dayBreak brings it back.
        slideFoot(true);

        // phaseType 1 makes the night tick treat timeouts as the wolf step until event "8" moves
        // it on.
        phaseType = 1;
        EngineClient.getInstance().playSound(1);

        // Starts the 50 second night clock (code 18).
        startPhase(1, "黑夜", 18);

        //狼人选择目标
        if ((roleType == 0 || (roleType == 5 && wildChildTransformed)) && getSeat(myPoi).getUserAt(myPoi).isSurvival()) {
            // Only living players get a dialog. Type 22 is the wolf vote, also given to a turned
            // wild child.
            showChatDialog(22, null);
        }

        //预言家选人
        if (roleType == 4 && getSeat(myPoi).getUserAt(myPoi).isSurvival()) {
            // Type 32 is the seer's check.
            showChatDialog(32, null);
        }

        //野孩子选择目标绑定
        if (roleType == 5 && getSeat(myPoi).getUserAt(myPoi).isSurvival() && round == 1) {
            // Type 34 is the wild child's binding, offered on round 1 only.
            showChatDialog(34, null);
        }

        //术士选择目标绑定
        if (roleType == 6 && getSeat(myPoi).getUserAt(myPoi).isSurvival() && bindPending) {
            // Type 35 is the warlock's binding. bindPending is set at game start and cleared when
            // the type 13 request succeeds.
            showChatDialog(35, null);
        }
    }

    /**
     * 开始发言
     *
     * @param startPoi
     */
    private void startSpeech(int startPoi) {

        // Highlights only the speaker's seat; the announcement combines the death report with the
        // seat.
        updateSeatSpeaking(startPoi);

        LogUtil.logWay("startPoi：" + startPoi + "玩家开始发言");

        setCenterText(deathReport + ", [" + startPoi + "] 号发言");

        // Starts the 40 second speech clock (code 20), titled by the current round.
        startPhase(2, "白天", 20);
    }

    /**
     * Sets the highlight on roster seats, lit only where the seat equals startPoi. Passing 0 or -1
     * clears them all, and userList must be set.
     */
    private void updateSeatSpeaking(int startPoi) {
        for (int i = 0; i < userList.size(); i++) {
            int poi = userList.get(i).getPoi();
            getSeat(poi).setSeatBackground(poi, poi == startPoi);
        }
    }

    /**
     * 结束发言（20：发言，21：遗言）
     */
    private void endSpeech(int tag) {

        // Called only with tag 20 (speech) or 21 (last words), which are also the timer codes
        // removed below.
        String url = "";
        String data = "";

        if (tag == 20) {
            url = "wolf.sayEnd";

            // Built from the speaker's uid with sayStart, which is 1 only for the day's first
            // turn. For example, room 5, uid 42, round 2 gives
            // [{"id":5,"uid":"42","round":2,"start":1}].
            data = "[{\"id\":" + roomId +
                    ",\"uid\":\"" + getSeat(speakPoi).getUserAt(speakPoi).getUid() +
                    "\",\"round\":" + round + ",\"start\":" + sayStart + "}]";

            LogUtil.logWay("结束发言请求：" + speakPoi +
                    "\n请求api：" + url + "\n请求reqDate:" + data);

        } else if (tag == 21) {
            url = "wolf.wordsEnd";
            LogUtil.logWay("speakPoi:" + speakPoi);
            // Adds "lr":1 and nextUid only when a hunter set nextSpeakerUid. Otherwise it is
            // [{"id":5,"round":2,"uid":"42"}].
            data = "[{\"id\":" + roomId +
                    ",\"round\":" + round +
                    ",\"uid\":\"" + getSeat(speakPoi).getUserAt(speakPoi).getUid() +
                    (nextSpeakerUid.equals("-1") ? "" : "\",\"lr\":1,\"nextUid\":\"" + nextSpeakerUid) +
                    "\"}]";

            LogUtil.logWay("结束遗言:" + speakPoi);
            //检查本人是否死亡
            if (speakPoi == myPoi) {
                // Ending one's own last words makes this client dead and hides its controls.
                LogUtil.logWay("设置死亡状态");
                lastWords = false;
                dead = true;

                footView.setVisibility(View.INVISIBLE);
                stateButton.setVisibility(View.GONE);
                findViewById(R.id.img_death).setVisibility(View.VISIBLE);
            }
        }

        stateButton.setVisibility(View.GONE);

        // Stops the turn's timer, and countdown -1 below ends any chain already posted.
        messageHandler.removeMessages(tag);
        // Type 8 is only logged on success.
        sendRequest(url, data, 8);

        LogUtil.logWay("结束发言：" + url + " - " + data);

        sayStart = 0;
        countdown = -1;
    }

    /**
     * The duration comes from phaseDurations[phase], whose entries 0 to 4 are 12, 50, 40, 12
     * and 20 s. The title's day number is round/2+1 from round 2 on and 1 before that. Rounds 0
     * and 1 show day 1, rounds 2 and 3 show day 2, and round 4 shows day 3. The first tick is
     * posted with no delay, so the full count shows at once.
     */
    private void startPhase(int phase, String label, int what) {
        // countdown is shared by every timer code. A previous chain keeps running unless it was
        // removed or set negative, as dayBreak, event "10" and endSpeech do.
        countdown = phaseDurations[phase];
        int day = (round > 1 ? (round / 2 + 1) : 1);
        titleText.setText("第" + day + "天" + label);
        // The delay of zero makes the first tick show the full count at once.
        messageHandler.sendEmptyMessageDelayed(what, 0);
    }

    private void showChatDialog(int type, UserBean bean) {
        // Only the latest dialog is kept, so dismissActionDialog closes that one.
        chatDialog = new RoleActionDialog(type, bean);
        LogUtil.logWay("创建对话框");
        chatDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 弹出猎人枪杀选择框
     */
    private void startKillPhase() {
        // Type 23 lists the targets for the hunter's shot.
        showChatDialog(23, null);
    }

    private void setCenterText(String text) {
        descText.setText("");
        descText.setText(text);
    }

    /**
     * 标记死亡角色
     *
     * @param poiStr
     */
    private void markDead(String poiStr) {
        // Marks each userList entry on the seat as not surviving; an empty poiStr marks nobody.
        // Nothing changes while gameOver is set.
        LogUtil.logWay("设置死亡状态==" + poiStr);
        // Nothing is marked while gameOver is set, between event "13" and the end of
        // handleGameOver.
        if (!gameOver) {

            for (int i = 0; i < userList.size(); i++) {
                // An empty poiStr matches nobody; a non-empty one must be numeric, since it is
                // parsed per roster entry.
                if (!TextUtils.isEmpty(poiStr) && userList.get(i).getPoi() == Integer.parseInt(poiStr)) {
                    userList.get(i).setSurvival(false);
                }
            }

        }
    }

    /**
     * 设置座位上的音量等级
     *
     * @param poi
     * @param level
     */
    private void setSeatVolume(int poi, int level) {
        // level runs 1 to 3, as bucketed from Agora volume.
        getSeat(poi).setSpeakState(poi, level);
    }

    /**
     * 设置座位上的麦克风状态
     *
     * @param poi
     * @param on
     */
    private void setSeatSpeaking(int poi, boolean on) {
        // Shows or hides the talking mark on the seat.
        getSeat(poi).setSeatSpeaking(poi, on);
    }

    /**
     * 处理游戏结束情况
     *
     * @param bodyArray
     */
    private void handleGameOver(String[] bodyArray) {
        // Runs only while gameOver is set by event "13". It posts the summary, refreshes the user,
        // resets game state and timers, and ends with gameOver false.
        if (!gameOver) return;
        if (bodyArray != null) {

            findViewById(R.id.ib_invitation).setVisibility(View.VISIBLE);

            LogUtil.logWay("所有用户：" + (userList == null ? 0 : userList.size()));
            // Gets the roster and the record for the end-of-game dialog.
            GameOverDialog gameOverDialog = new GameOverDialog(false, new ArrayList<String>(), roomId, bodyArray, roleType, userList, myPoi, wildChildTransformed);
            gameOverDialog.show(getSupportFragmentManager(), "gameOverDialog");

            lienImage.setVisibility(View.GONE);

            // Returns the app state to in-room, undoing handleGameStart's value of 2.
            AppState.roomState = 1;
            //刷新用户信息
            sendRequest("wolf.getUser", "[{\"id\":" + AppState.currentUser.getId() + "}]", 27);
            // The account is refreshed with type 27, and onSuccess stores the result in
            // AppState.currentUser.
            dismissActionDialog();
            headView.setBackgroundResource(R.drawable.bg_baitianshang);
            chatLayout.setBackgroundResource(R.drawable.bg_bai_dhk);
            rootView.setBackgroundResource(R.drawable.bg_baitian);

            EngineClient.getInstance().joinChannel();
            // Field 1 "0" means the good side won, which also picks sound 4 and otherwise 5.
            EngineClient.getInstance().playSound("0".equals(bodyArray[1]) ? 4 : 5);

            boolean isGoodMan = bodyArray[1].equals("0");
            // The order of this array differs from roleNames: field 2 is villagers, field 3
            // wolves, and so on, with j counting fields from 2.
            String[] roles = new String[]{"村民", "狼人", "预言家", "女巫", "猎人", "野孩子", "术士"};
            // Indexed by the number after each seat: 0 alive, 1 killed by wolves, 2 poisoned, 3
            // shot, 4 voted out, 5 ran away.
            String[] states = new String[]{"存活", "狼杀", "毒杀", "枪杀", "票死", "逃跑"};

            StringBuilder sb = new StringBuilder();
            // Twelve slots, one per seat, so the summary prints in seat order whatever order the
            // roles came in.
            String[] seatLines = new String[12];
            for (int i = 2, j = 0; i < bodyArray.length; i++, j++) {
                if (!"".equals(bodyArray[i])) {
                    String[] role = bodyArray[i].split(" ");
                    // Each role field is read in steps of three from index 1: first the seat, then
                    // an index into states. Seat n goes to seatLines[n-1], so the summary lists seats 1
                    // to 12 in order.
                    for (int k = 1; k < role.length; k += 3) {
                        // Reads triples from index 1 and skips the third entry. For example, a
                        // villager field "x 5 4 y" fills seatLines[4] with seat 5 as a villager,
                        // voted out.
                        int seat = Integer.parseInt(role[k]);

                        int cause = Integer.parseInt(role[k + 1]);
                        seatLines[seat - 1] = "[" + seat + "]：" + roles[j] + "(" + states[cause] + ")";
                    }

                }
            }

            sb.append("游戏结果:" + (isGoodMan ? "好人胜利" : "狼人胜利") + "\n");
            for (int i = 0; i < seatLines.length; i++) {
                if (seatLines[i] != null) {
                    sb.append(seatLines[i] + "\n");
                }
            }
            addMessage(sb.toString(), 3, "", 0);

            // Only roleType 0 counts as the wolf side here, so a turned wild child gets the good
            // side's text.
            String resultString = isGoodMan ? (roleType == 0 ? "游戏失败!本局您经验值＋10，加油哦" : "游戏胜利!本局您经验值＋20，太棒了") :
                    (roleType == 0 ? "游戏胜利!本局您经验值＋20，太棒了" : "游戏失败!本局您经验值＋10，加油哦");

            bannedButton.setVisibility(View.GONE);

            addMessage(resultString, 3, "", 0);

            // Stops every phase timer before the reset.
            removeTimers();

            updateSeatSpeaking(-1);
            timerLayout.setVisibility(View.GONE);
            stateButton.setBackgroundResource(isOwner ? R.drawable.btn_kaiju :
                    R.drawable.btn_zhunbei);
            stateButton.setVisibility(View.VISIBLE);
            // Clears game marks on both seat columns.
            leftSeats.resetSeats();
            rightSeats.resetSeats();

            // Resets the per-game fields to their starting values, so the next handleGameStart
            // begins clean.
            speakPoi = 0;
            wildChildTransformed = false;
            bindPending = false;
            wolfInfo = null;
            inGame = false;
            gameOver = false;
            readyState = 0;
            lastWords = false;
            nightResult = null;
            dead = false;
            round = 0;
            pendingLeave = false;
            roleType = -1;
            phaseType = -1;
            // dead was cleared just above, so the footer can animate back.
            slideFoot(false);

            footView.setVisibility(View.VISIBLE);
            findViewById(R.id.img_death).setVisibility(View.GONE);

            if (identityDialog != null) {
                identityDialog.dismiss();
            }
            if (seatMenuDialog != null) {
                seatMenuDialog.dismiss();
            }

            // Null makes the next showIdentity build a new card for the new role.
            identityImage = null;

            identityButton.setVisibility(View.GONE);

            addMessage("欢迎加入月影狼人杀官方玩家Q群 100000000  祝您游戏愉快！", 3, "", -1);

        }
    }

    /**
     * 处理投票结果
     *
     * @param bodyArray
     */
    private void handleVoteResult(String[] bodyArray) {

        // Record layout: fields from 2 are vote groups "targetUid voterUid...", ending at an empty
        // field. Field length-5 lists abstainers, length-4 is "1" for last words, and length-3 is
        // "1" when a hunter was voted out.
        if (!bodyArray[0].equals("12")) return;

        // Clearing the night result keeps the night tick from switching to day on stale data.
        nightResult = null;
        removeTimers();

        dismissActionDialog();

        // The executed seat. It stays 0 when everyone abstained.
        int poi = 0;

        StringBuilder builder = new StringBuilder();
        builder.append("投票结果:\n");

        String result = null;
        String[] polling = null;

        // Also stops before field length-5, so the abstainer field is never read as a group.
        for (int i = 2; i < bodyArray.length - 5 && !bodyArray[i].equals(""); i++) {
            if (polling == null) {
                // Sized for groups filling fields 2 to length-6; when an empty field ends the
                // groups early, the array is trimmed below.
                polling = new String[bodyArray.length - 5 - 2];
            }

            String[] arr = bodyArray[i].split(" ");
            // Each entry holds the target uid and the group's field count (the target plus its
            // voters). For example "A B C" becomes "A 3", one more than its two votes, which keeps
            // the order intact.
            polling[i - 2] = arr[0] + " " + arr.length;
            // The groups end at an empty field: only those before it are counted.
            if (bodyArray[i + 1].equals("")) polling = Arrays.copyOf(polling, i - 1);

            for (int j = 1; j < arr.length; j++) {
                builder.append("[" + getSeatPosition(Integer.parseInt(arr[j])) + "]");
            }

            // Converts the target uid to a seat for the announcement.
            builder.append("号玩家投给[" + getSeatPosition(Integer.parseInt(arr[0])) + "]号\n");
        }

        //统计弃票
        if (!bodyArray[bodyArray.length - 5].equals("")) {
            // Abstainers are printed in ascending seat order.
            String[] abstainUids = bodyArray[bodyArray.length - 5].split(" ");
            int[] abstainSeats = new int[abstainUids.length];

            for (int i = 0; i < abstainSeats.length; i++) {
                abstainSeats[i] = getSeatPosition(Integer.parseInt(abstainUids[i]));
            }

            Arrays.sort(abstainSeats);

            for (int i = 0; i < abstainSeats.length; i++) {
                builder.append("[" + abstainSeats[i] + "]");
            }

            builder.append("号玩家弃票\n");
        }

        LogUtil.logWay(Arrays.toString(polling));
        if (polling != null) {

            //按票数从高到低排序
            for (int i = 0; i < polling.length - 1; i++) {
                // An exchange sort into descending count order.
                for (int j = i + 1; j < polling.length; j++) {
                    String[] preObj = polling[i].split(" ");
                    String[] nextObj = polling[j].split(" ");

                    if (Integer.parseInt(preObj[1]) < Integer.parseInt(nextObj[1])) {
                        String t = polling[j];
                        polling[j] = polling[i];
                        polling[i] = t;
                    }
                }
            }

            //找出同为最高票的玩家
            String endVote = "";
            // The top entry is the executed seat unless the next entry ties.
            poi = getSeatPosition(Integer.parseInt(polling[0].split(" ")[0]));
            endVote += "[" + poi + "]";
            boolean draw = false;

            if (polling.length >= 2) {

                for (int i = 0; i < polling.length - 1; i++) {
                    String[] preObj = polling[i].split(" ");
                    String[] nextObj = polling[i + 1].split(" ");

                    // The first drop in count ends the scan; with no tie the text becomes an
                    // execution.
                    if (Integer.parseInt(preObj[1]) > Integer.parseInt(nextObj[1])) {
                        if (!draw) {
                            endVote += "号被处决";
                        }
                        break;
                    }

                    // A tie adds each equal seat. For example "A 2" and "D 2" become a tie with no
                    // death.
                    draw = true;
                    endVote += "[" + getSeatPosition(Integer.parseInt(nextObj[0])) + "]";
                }
            } else {
                endVote += "号被处决";
            }

            // A tie appends the no-death text. The branches below still run on the last fields,
            // with poi set to the top seat.
            if (draw) {
                endVote += "号玩家平票,无玩家死亡";
            }

            result = endVote;

        } else {
            result = "所有玩家弃票";
        }

        builder.append("结果:\n " + result);
        addMessage(builder.toString(), 3, "", -1);

        LogUtil.logWay(builder.toString());

        // Hunter voted out: the seat is marked dead and speakPoi set, then the 12 second shot
        // clock (code 23) starts. Event "22" reports the shot.
        if (bodyArray[bodyArray.length - 3].equals("1")) {

            markDead(poi + "");
            getSeat(poi).setSeatDeath(poi, true);
            updateSeatSpeaking(poi);
            selfSkillUid = "-1";
            speakPoi = poi;

            startPhase(3, "白天", 23);
            setCenterText("猎人死亡，触发枪杀技能");

            // Only the hunter's own client opens the shot dialog.
            if (roleType == 3) {
                startKillPhase();
            }

            addMessage("猎人死亡，触发枪杀技能", 3, "", 0);
        } else if (bodyArray[bodyArray.length - 4].equals("1")) {

            // Last words flag: the executed seat gets a 20 second last words turn (code 21).
            markDead(poi + "");
            getSeat(poi).setSeatDeath(poi, true);
            updateSeatSpeaking(poi);

            lastWords = true;
            setCenterText(result + "号玩家请留遗言");

            countdown = phaseDurations[2];
            speakPoi = poi;

            if (myPoi == poi) {
                stateButton.setVisibility(View.VISIBLE);
                stateButton.setBackgroundResource(R.drawable.btn_guomai);
            }

            startPhase(4, "白天", 21);
            // The executed seat leaves the wolf team list if it was there.
            removeWolfTarget(poi);
            if (BaseApplication.debugMode) {
                addMessage("投票后狼队友信息：" + Arrays.toString(wolfInfo), 3, "", -1);
            }
        } else {
            // No death or a tie leads straight to the 12 second countdown into the next night
            // (code 17).
            startPhase(0, "白天", 17);
            setCenterText(result + ",即将进入黑夜");
        }
    }

    /**
     * 处理女巫行动
     *
     * @param bodyArray
     */
    private void handleWitchAction(String[] bodyArray) {
        // The witch acts only while alive. Field 1 is "1" while poison remains, field 2 is "1"
        // while the antidote remains, field 3 the victim uid (empty for none) and field 4 the
        // victim's seat.
        if (!dead) {
            LogUtil.logWay("女巫行动");

            UserBean death = null;

            if (!bodyArray[3].equals("")) {
                death = getSeat(Integer.parseInt(bodyArray[4])).getUserAt
                        (Integer.parseInt(bodyArray[4]));
            }

            // Stored so a timed-out save dialog can still open the poison dialog from the night
            // tick.
            witchPotion = Integer.parseInt(bodyArray[1]);

            // With a victim and the antidote, the save dialog (type 25) opens for that player.
            if (death != null && bodyArray[2].equals("1") && !TextUtils.isEmpty(bodyArray[3])) {
                LogUtil.logWay("女巫救人");
                showChatDialog(25, death);
            } else {

                if (bodyArray[1].equals("1")) {
                    LogUtil.logWay("女巫毒人");
                    showChatDialog(24, null);
                    // The poison dialog is open now, so a timeout should not reopen it.
                    witchPotion = 0;
                }

            }

        }
    }

    /**
     * 解析游戏开始文本，产生身份，设置队友
     *
     * @param bodyArray
     */
    private void handleGameStart(String[] bodyArray) {

        // Invitations are hidden during a game and shown again by handleGameOver.
        findViewById(R.id.ib_invitation).setVisibility(View.GONE);

        // Clears the list object the previous game left behind before it is replaced.
        if (userList != null) {
            userList.clear();
        }

        // The app state is 2 while a game runs.
        AppState.roomState = 2;
        EngineClient.getInstance().playSound(0);

        descText.setText("游戏即将开始，请查看你的身份");

        userList = new ArrayList<>();

        inGame = true;

        // The roster is taken from the left column then the right, which sets the order for seat
        // scans.
        userList.addAll(leftSeats.getUserBeanAll());
        userList.addAll(rightSeats.getUserBeanAll());

        if (userList.size() < 12) {
            // Indexed by player count minus 6: 6 players use entry 0 and 11 use entry 5. With 12
            // players the text comes from event "29".
            addMessage(roleDescriptions[userList.size() - 6], 3, "", -1);
        }

        // Ready marks are cleared as the game begins.
        leftSeats.clearReady();
        rightSeats.clearReady();

        stateButton.setVisibility(View.GONE);

        int[] wolfPoi;
        // More than one token in field 1 means this client is a wolf. Teammate seats sit at token
        // positions 1, 4, 6 (when present) and 8 (with 12 players).
        String[] wolfStr = bodyArray[1].split(" ");
        if (wolfStr.length > 1) {
            if (userList.size() == 12) {
                wolfPoi = new int[4];
                wolfPoi[0] = Integer.parseInt(wolfStr[1]);
                wolfPoi[1] = Integer.parseInt(wolfStr[4]);
                wolfPoi[2] = 0;
                wolfPoi[3] = Integer.parseInt(wolfStr[8]);
            } else {
                wolfPoi = new int[3];
                wolfPoi[0] = Integer.parseInt(wolfStr[1]);
                wolfPoi[1] = Integer.parseInt(wolfStr[4]);
                wolfPoi[2] = 0;
            }

            // A third teammate seat appears only when field 1 has at least seven tokens; otherwise
            // the slot stays 0.
            if (wolfStr.length >= 7) {
                wolfPoi[2] = Integer.parseInt(wolfStr[6]);
            }

            // Sized 4 for 12 players, 3 for 8 to 11, and 2 for 6 or 7.
            wolfInfo = new String[userList.size() == 12 ? 4 : (userList.size() > 7 ? 3 : 2)];
            for (int i = 0; i < wolfPoi.length; i++) {
                // Zero seats are skipped. Each listed wolf gets the wolf icon, info 0 and an entry
                // "seat#-1", where -1 means no vote yet.
                if (wolfPoi[i] != 0) {
                    getSeat(wolfPoi[i]).setSeatInfo(wolfPoi[i], roleIcons[0]);
                    for (int j = 0; j < userList.size(); j++) {
                        if (userList.get(j).getPoi() == wolfPoi[i]) {
                            userList.get(j).setInfo(0);
                        }
                    }

                    wolfInfo[i] = wolfPoi[i] + "#-1";
                }
            }

            roleType = 0;
            addMessage("您当前的身份是" + "狼人", 3, "", -1);
        } else {
            // For any other role, field 2 is this client's seat and field 3 its role code, which
            // indexes roleIcons and roleNames.
            int poi = Integer.parseInt(bodyArray[2]);
            getSeat(poi).setSeatInfo(poi, roleIcons[Integer.parseInt(bodyArray[3])]);
            roleType = Integer.parseInt(bodyArray[3]);
            addMessage("您当前的身份是" + roleNames[roleType], 3, "", -1);

            // The warlock must bind on a night, and bindPending opens its dialog in startNight.
            if (roleType == 6) {
                bindPending = true;
            }
        }

        // roleType must be 0 to 6 by now, since it indexes the small icons and the identity cards.
        identityButton.setBackgroundResource(roleIconsSmall[roleType]);
        identityButton.setVisibility(View.VISIBLE);
        timerLayout.setVisibility(View.VISIBLE);
        lienImage.setVisibility(View.VISIBLE);
        // Starts the 12 second countdown into the first night; the card it opens closes at 8.
        startPhase(0, "白天", 17);

        //弹窗显示身份图片
        showIdentity();
    }

    /**
     * 处理退出消息通知
     *
     * @param bodyArray
     */
    private void handleExitMsg(String[] bodyArray) {
        // Field 1 is the exiting uid. This client returns result 2 with the room id and runs the
        // exit request.
        if (("" + AppState.currentUser.getId()).equals(bodyArray[1])) {
            Intent intent = new Intent();
            intent.putExtra("roomId", roomId);
            setResult(2, intent);
            exitRoom();
        } else {
            handleUserLeave(bodyArray, 2);
        }
    }

    /**
     * 处理座位锁定事件
     *
     * @param bodyArray
     */
    private void handleSeatLock(String[] bodyArray) {
        // Field 1 is the seat; a field 2 value of 2 locks it, and any other value unlocks it.
        int pos = Integer.parseInt(bodyArray[1]);

        getSeat(pos).setSeatLocked(pos, Integer.parseInt(bodyArray[2]) == 2);
    }

    /**
     * 处理用户离开
     *
     * @param bodyArray
     * @param tag       1：离开房间
     *                  2：退出通知
     */
    private void handleUserLeave(String[] bodyArray, int tag) {
        // Field 1 is the uid and field 2 the seat. With tag 1, field 3 is the name, and when there
        // are more than six fields, fields 4 to 6 are the new owner's uid, seat and name.
        String name;
        int poi = Integer.parseInt(bodyArray[2]);

        setSeatSpeaking(poi, false);

        if (tag == 1) {
            name = bodyArray[3];
            if (bodyArray.length > 6) {
                if (!TextUtils.isEmpty(bodyArray[4])) {

                    addMessage(bodyArray[6] + " 成为新房主", 0, "", -1);

                    // The owner icon is set only outside a game, but the new owner flag is set
                    // either way.
                    if (!inGame) {
                        getSeat(Integer.parseInt(bodyArray[5]))
                                .setOwnerIcon(Integer.parseInt(bodyArray[4]), true);
                    }

                    getSeat(Integer.parseInt(bodyArray[5])).getUserAt(Integer.parseInt(bodyArray[5]))
                            .setOwner(true);

                    // If this client is the new owner, its button becomes the start button.
                    if (bodyArray[4].equals("" + AppState.currentUser.getId())) {
                        isOwner = true;
                        getSeat(Integer.parseInt(bodyArray[5])).getUserAt(Integer.parseInt(bodyArray[5]))
                                .setStatus(3);
                        stateButton.setBackgroundResource(R.drawable.btn_kaiju);
                    }
                }
            }
        } else {
            // An exit notice has no name field, so the name comes from the seat before removal.
            name = getSeat(poi).getUserAt(poi).getUserName();
        }

        // Outside a game the user is removed from the seat. During a game the seat stays and the
        // player is treated as dead.
        if (!inGame) {
            getSeat(poi).removeUser(Integer.parseInt(bodyArray[1]));
            addMessage("用户 " + name + " 离开房间", 0, "", -1);
        } else {
            if (getSeat(poi).getUserAt(poi).isSurvival()) {
                addMessage("[" + poi + "]号玩家 " + name + " 游戏中途离开,视为死亡", 3, "", -1);
                getSeat(poi).getUserAt(poi).setSurvival(false);
                getSeat(poi).setSeatDeath(poi, true);
            }

            // Status 2 marks a player who left mid-game.
            getSeat(poi).getUserAt(poi).setStatus(2);

            if (BaseApplication.debugMode) {
                addMessage("当前发言者：" + speakPoi + "离开玩家：" + poi, 3, "", -1);
            }

            // If the leaver held the floor, their turn ends for them. pendingLeave makes the next
            // speech start check for game over.
            if (speakPoi != 0 && speakPoi == poi) {
                endSpeech(20);
                pendingLeave = true;
            }

            // A leaving wolf is dropped from the team list, so hitVoteSlot counts one fewer
            // teammate.
            removeWolfTarget(poi);

            if (BaseApplication.debugMode) {
                addMessage("退出后狼队友信息：" + Arrays.toString(wolfInfo), 3, "", -1);
            }
        }
    }

    /**
     * 移除狼队友的记录信息
     *
     * @param poi
     */
    private void removeWolfTarget(Integer poi) {
        // Only wolves and the wild child hold wolfInfo; for others it is skipped.
        if (!((roleType == 0 || roleType == 5) && poi != null && wolfInfo != null)) {
            return;
        }

        for (int i = 0; i < wolfInfo.length; i++) {
            if (!wolfInfo[i].equals("")) {
                // Clears only the first entry for that seat. For example, ["3#-1","8#5"] with poi
                // 8 becomes ["3#-1",""].
                if (poi == Integer.parseInt(wolfInfo[i].split("#")[0])) {
                    wolfInfo[i] = "";
                    break;
                }
            }
        }

    }

    /**
     * 对房间为空且不在预锁队列中的座位，进行锁座
     *
     * @param queue 不锁定的座位
     */
    private void lockEmptySeats(int[] queue) {
        // Seats are 1 to 12. An empty seat is locked unless the queue lists it; with queue [7] and
        // empty seats 7 and 12, only 12 is locked.
        for (int i = 1; i <= 12; i++) {

            if (!leftSeats.hasUserAt(i) && !rightSeats.hasUserAt(i)) {

                boolean lock = true;

                for (int j = 0; j < queue.length; j++) {
                    if (queue[j] == i) {
                        lock = false;
                        break;
                    }
                }

                if (lock) {
                    getSeat(i).setSeatLocked(i, true);
                }
            }

        }
    }

    /**
     * 添加玩家处理
     *
     * @param bodyArray
     */
    private void addPlayer(String[] bodyArray) {
        // Fields 1 to 5 of a join record are uid, seat, name, avatar URL and sex, read in that
        // order.
        UserBean userBean = new UserBean();
        userBean.setSex(Integer.parseInt(bodyArray[5]));
        userBean.setUid(Integer.parseInt(bodyArray[1]));
        userBean.setPoi(Integer.parseInt(bodyArray[2]));
        userBean.setUserName(bodyArray[3]);
        userBean.setUserImg(bodyArray[4]);

        // getSeat picks the column by the seat set above.
        addUser(userBean);
        addMessage("用户" + bodyArray[3] + "加入了房间", 0, "", -1);
    }

    private void addMessage(String message, int type, String giftName, int p) {
        // Types used here: 0 for joins, leaves and gifts, 1 for received chat, 2 for own chat and
        // 3 for announcements. p is a gift count, or -1 or 0 elsewhere.
        messageAdapter.addMessage(new RoomMessageBean(giftName, message, type, p));
    }

    /**
     * @param message 聊天信息或者礼物信息
     * @param isGift  是否为礼物信息
     */
    public void sendChatMessage(String message, boolean isGift, int position, String target,
                                String from, String giftName) {

        EMMessage emMessage;
        // For a gift, position is the count sent as num; target and from are uids, and giftName is
        // the gift id key.
        if (isGift) {
            //创建消息
            emMessage = EMMessage.createTxtSendMessage(message, roomHxId);
            emMessage.setChatType(EMMessage.ChatType.ChatRoom);

            emMessage.setAttribute("isGift", isGift);
            emMessage.setAttribute("num", position);
            emMessage.setAttribute("to", target);
            emMessage.setAttribute("from", from);
            emMessage.setAttribute("giftId", giftName);

            //发送消息到服务器
            EMClient.getInstance().chatManager().sendMessage(emMessage);

            // Own gifts also appear in the local chat, since no echo comes back.
            addMessage(message, 0, giftName, position);

        } else {

            // Plain chat ignores the message argument and sends the input box text; an empty box
            // sends nothing.
            message = inputEdit.getText().toString();

            if (!TextUtils.isEmpty(message)) {

                emMessage = EMMessage.createTxtSendMessage(message, roomHxId);
                emMessage.setChatType(EMMessage.ChatType.ChatRoom);

                EMClient.getInstance().chatManager().sendMessage(emMessage);

                // Type 2 marks this client's own line, labeled with its name and seat.
                messageAdapter.addMessage(new RoomMessageBean(myName, message, 2, myPoi));
                inputEdit.setText("");
            }
        }
    }

    /**
     * Places the user in the column that getSeat picks for their seat.
     */
    private void addUser(UserBean user) {
        UserSeat seats = getSeat(user.getPoi());
        seats.addUser(user);
    }

    /**
     * Types passed here: 0 outside a game, 2 while dead, 3 while alive in a game, and 1 from an
     * EventBus exit request.
     */
    private void showExitDialog(final int type) {
        LeaveRoomDialog dialog = new LeaveRoomDialog(type);
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * 调用退出房间接口
     */
    private void exitRoom() {
        // The dialog cannot be dismissed until the type 1 request answers, and either answer
        // finishes the activity.
        progressDialog = ProgressDialog.show(RoomActivity.this, "请稍等", "退出中...");
        progressDialog.setCancelable(false);
        // Clears the room markers before the request, so the exit path in the EventBus handler
        // sees no other room.
        AppState.roomState = 0;
        AppState.joinRoomId = 0;

        sendRequest("wolf.outRoom", "[{\"id\":" + roomId + "}]", 1);
        LogUtil.logWay("wolf.outRoom ----- [{\"id\":" + roomId + "}]");
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it opens the same exit dialog as the exit button.
        showExitDialog(inGame ? (dead ? 2 : 3) : 0);
    }

    @Override
    protected void onDestroy() {
        // Releases listeners, timers, the socket and the chat room before the framework's
        // teardown.
        release();
        super.onDestroy();
    }

    /**
     * Guards release so a second call does nothing.
     */
    private boolean released = false;

    private void release() {
        if (!released) {
            released = true;
            // Pending phase ticks are dropped, so none runs after destroy.
            removeTimers();

            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }

            // Removes the listener before closing the socket, so no record is handled during
            // teardown.
            NettyManager.getInstance().removeMessageListener(socketListener);
            LogUtil.logWay("TCP断开");
            NettyManager.getInstance().close();

            EngineClient.getInstance().unbindService();
            giftTimer.cancel();

            // The chat listener is removed before leaving the chat room.
            EMClient.getInstance().chatManager().removeMessageListener(messageListener);

            EMClient.getInstance().chatroomManager().leaveChatRoom("" + roomId);
        }
    }

    @Override
    public void onSeatEvent(final View view, boolean longPress) {
        // Seat views carry their seat number as an Integer tag.
        final int position = (Integer) view.getTag();

        LogUtil.logWay("点击位置" + position);
        //非标准模式下房主不能打开11、12号座位
        if (!standardMode && ((position == 11) || (position == 12)) && isOwner) {
            // In casual mode the owner cannot operate seats 11 and 12; the toast shows only
            // outside a game.
            if (!inGame) {
                ToastUtils.show(RoomActivity.this, "该座位不能被打开");
            }
        } else {
            final UserSeat userSeat = getSeat(position);

            // During a game, a long press on another player's seat lets this client pin a guessed
            // role icon there. The mark is local and sends no request.
            if (longPress && userSeat.hasUserAt(position) && inGame && myPoi != position) {
                seatMenuDialog = new IdentityDialog(position, userList.size());
                seatMenuDialog.setListener(new IdentityDialog.OnIdentitySelectedListener() {
                    @Override
                    public void onSelect(int role) {
                        userSeat.setSeatInfo(position, roleIcons[role]);
                    }
                });
                seatMenuDialog.show(getSupportFragmentManager(), "");
            } else if (userSeat.hasUserAt(position)) {
                // A tap on an occupied seat opens the profile. The owner controls appear only
                // outside a game.
                new UserInfoDialog(getSeat(position).getUserAt(position).getUid(), roomId, inGame ? false : isOwner, myPoi, this).show(getSupportFragmentManager(), "");
            } else if (isOwner && !inGame) {
                // An empty seat in state 1 with six seats already locked is refused with the
                // minimum-player toast.
                if (userSeat.getSeatStateAt(position) == 1 && (leftSeats.getSeatLockCount() + rightSeats.getSeatLockCount() == 6)) {
                    ToastUtils.show(RoomActivity.this, (standardMode ? "欢乐模式" : "标准模式") + "至少6人才能开始游戏");
                } else {
                    // Seat state 1 asks for operate 2, and any other state for operate 1. Type 2
                    // is only logged on success.
                    sendRequest("wolf.poiOperate", "[{\"id\":" + roomId + ",\"poi\":" + position + ",\"operate\":" + (userSeat.getSeatStateAt(position) == 1 ? 2 : 1) + "}]", 2);
                }
            }
        }
    }

    @Override
    public void onKick(int id, int uid) {
        // The kick request always sends round 1, with type 4.
        sendRequest("wolf.kick", "[{\"id\":" + id + ",\"round\":1,\"uid\":\"" + uid + "\"}]", 4);
    }

    @Override
    public void onGift(UserInfo info, int type, boolean room) {
        // The recipient's seat comes from their uid.
        new GiftDialog(this, info, type, true, myPoi, getSeatPosition(info.getId()), this).show(getSupportFragmentManager(), "");
    }

    @Override
    public void onGiftSent(int desUid, int uid, String giftName, int giftMark, String uImg, int num, String price) {
        // The sender's uid string tags the banner.
        showGiftMessage("" + uid, giftName, giftMark, uImg, desUid, num, uid);
    }

    @Override
    public void onGiftMessage(String msg, boolean isGift, int num, String desUid, String uid, String giftMark) {
        // Maps the gift dialog's arguments onto sendChatMessage: num as position, desUid as
        // target, uid as from and giftMark as the gift id.
        sendChatMessage(msg, isGift, num, desUid, uid, giftMark);
    }

    @Override
    public void onClick(View v) {
        // Action dialog buttons carry the chosen target uid in their tag, which bindSeatList
        // copies from the picked grid item's view id.
        switch (v.getId()) {

            case R.id.btn_cancel:
            case R.id.btn_cancels:
                //不操作
                dismissActionDialog();
                break;
            // Declining the save opens the poison dialog if poison remains, otherwise the witch's
            // turn ends with the victim uid.
            case R.id.btn_bj://不救

                LogUtil.logWay("不救");
                dismissActionDialog();
                if (witchPotion == 1) {//弹出毒药提示
                    showChatDialog(24, null);
                    LogUtil.logWay("用毒");
                } else {
                    sendRequest("wolf.nwActionEnd",
                            "[{\"id\":" + roomId + ",\"uid\":\"" + v.getTag() + "\",\"round\":" + round + "}]", 7);
                }
                break;
            case R.id.btn_jr://救人

                LogUtil.logWay("救人");
                // The save sends skill 1 with the victim as both uid and desUid.
                sendRequest("wolf.nwAction",
                        "[{\"id\":" + roomId + ",\"uid\":\"" + v.getTag() + "\",\"desUid\":\"" + v.getTag() + "\",\"skill\":1,\"round\":" + round + "}]", 7);
                addMessage("你对[" + getSeatPosition((Integer) v.getTag()) + "]号玩家使用了解药", 3, null, -1);
                dismissActionDialog();
                break;

            case R.id.btn_abandon://不使用毒药
                // Skipping the poison ends the witch's turn with the stored skill uid.
                sendRequest("wolf.nwActionEnd",
                        "[{\"id\":" + roomId + ",\"uid\":\"" + selfSkillUid + "\",\"round\":" + round + "}]", 7);
                dismissActionDialog();
                break;

            case R.id.btn_poison://投毒

                // Without a picked target the poison button does nothing.
                if (v.getTag() != null) {

                    LogUtil.logWay("投毒：" +
                            "[{\"id\":" + roomId + (selfSkillUid.equals("-1") ? "" : ",\"uid\":\"" + selfSkillUid)
                            + "\",\"desUid\":\"" + v.getTag() + "\",\"skill\":0,\"round\":" + round + "}]");

                    // Poison is skill 0. The uid field is left out when selfSkillUid is "-1".
                    sendRequest("wolf.nwAction", "[{\"id\":" + roomId + (selfSkillUid
                            .equals("-1") ? "" : ",\"uid\":\"" + selfSkillUid + "\"") + ",\"desUid\":\"" + v.getTag() + "\",\"skill\":0,\"round\":" + round + "}]", 7);
                    addMessage("你对[" + getSeatPosition((Integer) v.getTag()) + "]号玩家使用了毒药", 3, null, -1);
                    dismissActionDialog();
                }
                break;

            case R.id.btn_vote://白天投票

                LogUtil.logWay("投票");
                if (v.getTag() != null) {
                    LogUtil.logWay("调用投票接口");
                    // The day vote needs a picked target; type 7 is only logged.
                    sendRequest("wolf.vote", "[{\"id\":" + roomId + ",\"uid\":\"" + v.getTag() + "\",\"round\":" + round + "}]", 7);
                    dismissActionDialog();
                }

                break;
            case R.id.btn_check://验人

                if (v.getTag() != null) {
                    // The seer's check; the answer comes back as socket event "7".
                    sendRequest("wolf.yyjAction", "[{\"id\":" + roomId + ",\"uid\":\"" + v.getTag()
                            + "\",\"round\":" + round + "}]", 10);

                    dismissActionDialog();
                }

                break;
            case R.id.btn_kill://猎人开枪

                if (v.getTag() != null) {

                    // An even (day) round sends the voted-out hunter's shot, and an odd (night)
                    // round the night shot.
                    sendRequest(round % 2 == 0 ? "wolf.lrBtAction" : "wolf.lrAction", "[{\"id\":" + roomId +
                            (selfSkillUid
                                    .equals("-1") ? "" : ",\"uid\":\"" + selfSkillUid + "\"") + ",\"round\":" + round +
                            ",\"desUid\":\"" + v.getTag() + "\"}]", 6);

                    LogUtil.logWay("猎人投票：" + (round % 2 == 0 ? "wolf.lrBtAction" : "wolf.lrAction") +
                            "--[{\"id\":" + roomId +
                            (selfSkillUid
                                    .equals("-1") ? "" : ",\"uid\":\"" + selfSkillUid + "\"") + ",\"round\":" + round +
                            ",\"desUid\":\"" + v.getTag() + "\"}]");

                    dismissActionDialog();
                }
                break;

            case R.id.btn_binding://术士绑定技能、野孩子选人

                // Binding needs a pick; the return skips the activity timestamp at the end of
                // onClick.
                if (v.getTag() == null) {
                    ToastUtils.show(this, "请选择需要绑定的人");
                    return;
                }

                // The wild child uses one endpoint and the warlock another, both type 13.
                String url = roleType == 5 ? "wolf.yhzAction" : "wolf.ssAction";
                sendRequest(url, "[{\"id\":" + roomId + ",\"uid\":\"" + v.getTag() + "\",\"round\":" + round + "}]", 13);

                // Kept for the type 13 success, which marks the warlock's soul stone, and for
                // event "26".
                bindUid = (int) (v.getTag());

                if (BaseApplication.debugMode) {
                    addMessage(((roleType == 5 ? "野孩子" : "术士") + "\n" + url + "\n[{\"id\":" + round + ",\"uid\":\"" + v.getTag() + "\",\"round\":" + roomId + "}]"), 3, "", -1);
                }

                dismissActionDialog();
                break;
            case R.id.bt_banned:
                // Disabled until either request callback turns it back on.
                bannedButton.setEnabled(false);
                // Operate 1 lifts the ban and 2 sets it. chatBanned flips only when the type 12
                // request succeeds.
                sendRequest("wolf.forbidSay", "[{\"id\":" + roomId + ",\"uid\":\"" + AppState.currentUser.getId()
                                + "\",\"operate\":" + (chatBanned ? 1 : 2) + "}]",
                        12);
                break;
            case R.id.bt_state:

                // The button ends last words first, then a speech turn, and only outside those
                // toggles ready or starts the game.
                if (lastWords) {
                    //遗言结束发言
                    stateButton.setVisibility(View.GONE);
                    endSpeech(21);
                    dead = true;
                    lastWords = false;
                } else if (speakPoi != 0) {
                    stateButton.setVisibility(View.GONE);
                    endSpeech(20);
                } else {
                    toggleReady();
                }

                break;

            case R.id.iv_jianpan:

                // Switches to text input: the input row shows, push-to-talk hides and the phrase
                // panel closes.
                if (voiceMode) {

                    voiceMode = false;

                    inputLayout.setVisibility(View.VISIBLE);
                    keyboardIcon.setImageResource(R.drawable.btn_yuyin);
                    speakButton.setVisibility(View.GONE);
                    inputLayout.requestFocus();
                    if (emojiList != null) {
                        ((LinearLayout) footView).getChildAt(1).setVisibility(View.GONE);
                    }

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Toggles the soft keyboard rather than forcing it open.
                    inputManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    // Measures the keyboard height once, for the phrase list height.
                    if (keyboardHeight == 0) {
                        registerKeyboardListener();
                    }

                } else {

                    // Back to voice mode: the keyboard hides and the phrase panel closes.
                    hideKeyboard(v.getWindowToken(), true);

                    voiceMode = true;
                    inputLayout.setVisibility(View.GONE);
                    keyboardIcon.setImageResource(R.drawable.btn_shuru);
                    speakButton.setVisibility(View.VISIBLE);
                    toggleChatPanel(true);

                }

                break;

            case R.id.ib_language:
                hideKeyboard(inputLayout.getWindowToken(), true);
                //显示快捷语
                showEmojiList();

                break;

            case R.id.iv_send:
                // The empty arguments are ignored for plain chat, which sends the input box text.
                sendChatMessage("", false, -1, "", "", "");
                break;
            case R.id.bt_out:
                showExitDialog(inGame ? (dead ? 2 : 3) : 0);
                break;
            case R.id.ib_help:
                HelpDialog.getInstance().show(getSupportFragmentManager(), "");
                break;
            case R.id.ib_share:
                ShareUtil.getInstance().showShareBoard(this, "" + roomId);
                break;
            case R.id.ib_identity:
                showIdentity();
                break;

            case R.id.ib_invitation:
                if (inGame) {
                    ToastUtils.show(this, "游戏过程中，不能邀请好友哦！");
                } else {
                    new InvitationDialog(roomId).show(getSupportFragmentManager(), "");
                }
                break;

        }
        // Any click counts as activity, as push-to-talk touches do.
        AppState.lastActionTime = System.currentTimeMillis();
    }

    private void showEmojiList() {
        //快捷语面板
        if (emojiList == null) {
            // Built on first use and appended to the footer, with height keyboardHeight. If the
            // keyboard was never measured, that height is 0.
            emojiList = new ListView(this);
            emojiList.setBackgroundColor(Color.WHITE);
            emojiList.setScrollbarFadingEnabled(false);
            emojiList.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight));

            // The tag holds the panel state for toggleChatPanel; false at first means the first
            // call shows the panel.
            emojiList.setTag(false);
            ((LinearLayout) footView).addView(emojiList);

            emojiList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, chatPhrases));

            emojiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tapped phrase fills the input box and is not sent.
                    inputEdit.setText(chatPhrases[position]);
                }
            });
        }

        // Flips the panel using the tag that toggleChatPanel writes on the footer's child at index
        // 1.
        boolean visible = (boolean) emojiList.getTag();
        toggleChatPanel(visible);

    }

    private void toggleChatPanel(boolean visible) {
        LogUtil.logWay(visible ? "隐藏" : "显示");
        // Acts on the footer's child at index 1; true hides it and false shows it.
        View targetView = ((LinearLayout) footView).getChildAt(1);
        if (targetView != null) {
            targetView.setVisibility(visible ? View.GONE : View.VISIBLE);
            // Stores the opposite of the argument, so the next showEmojiList call flips the panel.
            targetView.setTag(visible ? false : true);
            // Showing the panel clears the input's focus.
            if (!visible) {
                inputEdit.clearFocus();
            }
        }
    }

    private AlertDialog identityDialog;

    private void showIdentity() {
        // When identityImage is null, a transparent dialog is built with the card for roleType,
        // which must be 0 to 6. Then identityDialog is shown.
        if (identityImage == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            ImageView imageView = new ImageView(this);

            imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                    .LayoutParams.WRAP_CONTENT));
            imageView.setImageResource(roleCards[roleType]);

            builder.setView(imageView);

            identityDialog = builder.create();
            identityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            identityDialog.show();
        }
        identityDialog.show();

    }

    /**
     * 切换准备状态，房主则开始游戏
     */
    private void toggleReady() {
        // A non-owner flips readyState before the request; the type 3 response updates the button,
        // and a failure flips readyState back. The owner can start only when the seat groups'
        // getReadyCount total equals the player count and there are at least six players.
        if (!isOwner) {

            // Disabled until the request answers; both callbacks enable it again for type 3.
            stateButton.setEnabled(false);
            //设置准备状态
            readyState = readyState == 1 ? 0 : 1;
            // Type 3 success sets the ready art and the seat's ready mark from readyState.
            sendRequest("wolf.readyStatus", "[{\"id\":" + roomId + ",\"status\":" + readyState + "}]", 3);
        } else {
            int ready = (leftSeats.getReadyCount() + rightSeats.getReadyCount());
            int count = (leftSeats.getUserCount() + rightSeats.getUserCount());
            LogUtil.logWay("房间准备人数：" + ready);
            LogUtil.logWay("房间人数：" + count);
            // Everyone must be ready and at least six seated. For example, seven seated and seven
            // ready starts the game, while five and five shows the too-few toast.
            if (ready == count) {

                if (count >= 6) {
                    LogUtil.logWay("开始游戏");
                    sendRequest("wolf.startGame", "[{\"roomId\":" + roomId + "}]", 5);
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
        // Failures are keyed by the same type codes. A failed exit (type 1) still finishes the
        // activity.
        LogUtil.logWay("请求类型：" + type + "\n错误信息：" + e.getMessage());
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (type == 1) {
            finish();
        }
        // As for a refused request: readyState flips back and the buttons work again.
        if (type == 3) {
            readyState = readyState == 1 ? 0 : 1;
            stateButton.setEnabled(true);
        }
        // Re-enabled after any failure, since the mic control request disables it.
        bannedButton.setEnabled(true);
    }

    @Override
    public void onSuccess(Object obj, int type) {

        LogUtil.logWay("收到结果：" + type);
        // The exit answer finishes the screen before any result parsing.
        if (type == 1) {
            progressDialog.dismiss();
            finish();
        } else if (type == 38) {//查房间
            // Room refresh (type 38) adds only users not already in their seat's column, so
            // repeats do nothing.
            List<UserBean> list = UserParser.parseRoomUserList((String) obj);

            //添加到房间
            for (int i = 0; i < list.size(); i++) {

                UserSeat userSeat = getSeat(list.get(i).getPoi());
                if (!userSeat.containsUser(list.get(i).getUid())) {
                    addUser(list.get(i));
                    LogUtil.logWay("添加数据");
                }
            }

            LogUtil.logWay("刷新数据：" + list.size());
        } else if (type == 27) {//更新用户信息
            LogUtil.logWay("查询：" + (String) obj);
            try {
                // User refresh (type 27) needs code 0, msg "success", value.code 0 and a parsed id
                // equal to the current user's. Anything else is logged and dropped.
                JSONObject jsonObject = new JSONObject((String) obj);
                LogUtil.logWay((String) obj);
                JSONObject valueObject = jsonObject.getJSONObject("value");

                if (jsonObject.getInt("code") == 0 && jsonObject.getString("msg").equals("success")
                        && valueObject.getInt("code") == 0) {
                    UserInfo info = UserParser.parseUserInfo(valueObject);
                    if (info == null || info.getId() != AppState.currentUser.getId()) {
                        throw new JSONException("解析失败");
                    }
                    // The time of this refresh is stored in preferences as updateTime.
                    AppState.currentUser = info;
                    PrefUtil.putLong(BaseApplication.getContext(), "updateTime", System.currentTimeMillis());
                }

            } catch (JSONException e) {
                LogUtil.logWay("数据解析失败");
                e.printStackTrace();
            }
        } else {

            // Other types are read as DateBean; success means code 0, msg "success" and a value
            // with code 0.
            DateBean bean = (DateBean) obj;
            LogUtil.logWay(bean.getCode() + "----" + bean.getMsg() + "------" + (bean.getValue() == null) + " ---- ");

            if (BaseApplication.debugMode) {
                addMessage("请求结果：bean.getCode()：" + bean.getCode() + "\nbean.getMsg():" + bean.getMsg() +
                        "\n(bean.getValue() == null):" + (bean.getValue() == null) + "\nty:" + type, 3, "", -1);
            }

            if (bean.getCode() == 0 && bean.getMsg().equals("success") &&
                    bean.getValue() != null && bean.getValue().getCode() == 0) {

                switch (type) {

                    case 2:
                        LogUtil.logWay("座位操作");
                        break;
                    case 3:
                        // Ready art follows readyState, which toggleReady flipped before the
                        // request.
                        stateButton.setBackgroundResource(readyState == 1 ? R.drawable.btn_quxiao : R.drawable.btn_zhunbei);
                        //准备状态
                        stateButton.setEnabled(true);
                        getSeat(myPoi).setUserReady(myPoi, readyState == 1);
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
                        //禁麦操作成功
                        LogUtil.logWay("控麦操作成功");
                        // The ban flag flips only on server success, and the button art follows
                        // it.
                        chatBanned = !chatBanned;
                        bannedButton.setBackgroundResource(chatBanned ? R.drawable.btn_kaimai : R.drawable.btn_jinmai);
                        break;
                    case 13:
                        LogUtil.logWay((roleType == 5 ? "野孩子" : "术士") + "绑定操作成功");

                        //术士绑定后显示灵魂石图标
                        if (roleType == 6) {
                            // The warlock's binding is done, so its dialog stops opening, and the
                            // bound seat gets the soul stone icon.
                            bindPending = false;

                            int p = getSeatPosition(bindUid);
                            getSeat(p).setSeatInfo(p, R.drawable.icon_linhunshi);
                        }
                        break;
                    default:
                        break;
                }

            } else {
                LogUtil.logWay("请求失败...");

                //恢复准备状态
                if (type == 3) {
                    // A refused ready request puts readyState back to its value before the toggle.
                    readyState = readyState == 1 ? 0 : 1;
                }
                if (type == 1) {
                    progressDialog.dismiss();
                    ToastUtils.show(this, "退出失败,请重试");
                }

            }

            bannedButton.setEnabled(true);
            if (type == 3) {
                stateButton.setEnabled(true);
            }
        }
    }

    /**
     * 根据座位号获取所在的座位组（1~6为左侧）
     *
     * @param poi
     * @return
     */
    public UserSeat getSeat(int poi) {
        // Seats up to 6, including 0 and negatives, resolve to the left column, and any other seat
        // to the right.
        return poi <= 6 ? leftSeats : rightSeats;
    }

    /**
     * Wires a dialog's view for type codes 22 to 35. Type 25 gets save buttons; other types get a
     * target grid over userList whose picks land in the confirm button's tag. Type 22 votes on
     * each pick. It ends by starting the 12 second dialog clock read by the tick handlers.
     */
    public void bindSeatList(final View view, final int type) {
        // The dialog's countdown text, which the tick handlers update from voteCountdown.
        dialogTimeText = (TextView) view.findViewById(R.id.tv_time);

        if (type == 25) {
            view.findViewById(R.id.btn_jr).setOnClickListener(this);
            view.findViewById(R.id.btn_bj).setOnClickListener(this);
        } else {
            userGrid = (GridView) view.findViewById(R.id.gv_userimg);
            // Built from the roster with the dialog type and this client's seat; the grid item
            // view id serves as the target uid.
            userGridAdapter = new UserListAdapter(userList, this, type, myPoi, true, wildChildTransformed);
            userGrid.setAdapter(userGridAdapter);

            userGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View convertView, int position,
                                        long id) {

                    View markView = convertView.findViewById(R.id.v_bk);
                    // The grid's tag holds the last picked position, and a repeat pick of it is
                    // ignored.
                    Object tag = userGrid.getTag();
                    if (tag != null) {
                        //确定两次选择的目标不相同
                        if (position == (int) tag) {
                            return;
                        }
                        // The previous pick's frame goes back to blue. A wolf also removes its own
                        // mark there.
                        userGrid.getChildAt((int) tag).findViewById(R.id.v_bk)
                                .setBackgroundResource(R.drawable.dialog_vote_img_blue);

                        if (type == 22) {

                            RelativeLayout rl = (RelativeLayout) userGrid.getChildAt((int) tag)
                                    .findViewById(R.id.rl_xuanze);
                            clearVoteMark(rl, myPoi);
                        }
                    }

                    markView.setBackgroundResource(R.drawable.dialog_vote_img_red);
                    // Stored for the next click's comparison.
                    userGrid.setTag(position);

                    //选中后执行的动作
                    if (type == 22) {
                        RelativeLayout rl = (RelativeLayout) userGrid.getChildAt(position)
                                .findViewById(R.id.rl_xuanze);

                        // A wolf's pick places its mark. A true result sends wolfKill for this
                        // target; a false result means hitVoteSlot already sent the request, and
                        // the dialog closes.
                        if (hitVoteSlot(myPoi, rl, "" + convertView.getId(), true)) {
                            sendRequest("wolf.wolfKill", "[{\"id\":" + roomId
                                    + ",\"uid\":\"" + convertView.getId() + "\",\"round\":" + round + "}]", 0);
                        } else {
                            dismissActionDialog();
                        }

                    } else {
                        switch (type) {
                            case 23:
                                // For other dialogs the pick only tags the confirm button; the
                                // request goes when it is pressed.
                                view.findViewById(R.id.btn_kill).setTag(convertView.getId());
                                break;
                            case 24:
                                view.findViewById(R.id.btn_poison).setTag(convertView.getId());
                                break;
                            case 32:
                                view.findViewById(R.id.btn_check).setTag(convertView.getId());
                                break;
                            case 33:
                                view.findViewById(R.id.btn_vote).setTag(convertView.getId());
                                break;
                            case 34:
                            case 35:
                                view.findViewById(R.id.btn_binding).setTag(convertView.getId());
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

            // Buttons get this activity as click listener, and onClick routes by view id.
            switch (type) {
                case 23:
                    view.findViewById(R.id.btn_cancels).setOnClickListener(this);
                    view.findViewById(R.id.btn_kill).setOnClickListener(this);
                    break;
                case 24:
                    view.findViewById(R.id.btn_poison).setOnClickListener(this);
                    view.findViewById(R.id.btn_abandon).setOnClickListener(this);
                    break;
                case 32:
                    view.findViewById(R.id.btn_check).setOnClickListener(this);
                    break;
                case 33:
                    view.findViewById(R.id.btn_vote).setOnClickListener(this);
                    view.findViewById(R.id.btn_cancel).setOnClickListener(this);
                    break;
                case 34:
                case 35:
                    view.findViewById(R.id.btn_binding).setOnClickListener(this);
                    break;
                default:
                    break;
            }

        }

        // phaseDurations[3] is 12, the dialog's own countdown in seconds.
        voteCountdown = phaseDurations[3];

        // voting makes the tick handlers run the dialog clock and its timeout.
        voting = true;
    }

    /**
     * 隐藏弹框
     */
    private void dismissActionDialog() {
        // Closes only the dialog opened last.
        if (chatDialog != null) {
            chatDialog.dismiss();
        }

        // Clearing both stops the dialog clock, so the night tick's timeout does not fire again.
        voting = false;
        voteCountdown = 0;
    }

    /**
     * 调用网络请求接口
     *
     * @param req   请求接口
     * @param data  请求数据
     * @param index 请求类型
     */
    private void sendRequest(String req, String data, int index) {
        // Sets this activity as the shared RequestManager's callback before every request. index
        // comes back as type in onSuccess or onFailure.
        RequestManager.getInstance().setCallback(this).request(req, data, index);
    }

    /**
     * 更新同伴投票信息
     *
     * @param bodyArray
     */
    private void handleVoteChange(String[] bodyArray) {

        // Another wolf's vote: field 1 is the target uid, field 2 the target seat and field 3 the
        // voter's seat. wolfInfo entries become "voterSeat#targetSeat".
        LogUtil.logWay(Arrays.toString(wolfInfo));
        for (int i = 0; i < userGridAdapter.getCount(); i++) {
            if (userGrid.getChildCount() > 0) {
                // Matches the grid item whose id equals the target uid, which is the item's uid
                // from the adapter.
                if (userGridAdapter.getItemId(i) == Integer.parseInt(bodyArray[1])) {

                    for (int k = 0; k < wolfInfo.length; k++) {
                        if (!wolfInfo[k].equals("")) {
                            String[] mateParts = wolfInfo[k].split("#");
                            //判断当前队友
                            if (mateParts[0].equals(bodyArray[3])) {
                                //当前队友已经投过票，取消原有票
                                if (!mateParts[1].equals("-1")) {
                                    LogUtil.logWay(wolfInfo[k] + " ---  ");
                                    // A teammate who had already voted loses its old mark. The old
                                    // target's grid index comes from its seat.
                                    int gridIndex = findSeatIndex(Integer.parseInt(mateParts[1]));
                                    LogUtil.logWay(gridIndex + " ---- ");
                                    RelativeLayout rl = (RelativeLayout) userGrid.getChildAt(gridIndex)
                                            .findViewById(R.id.rl_xuanze);
                                    clearVoteMark(rl, Integer.parseInt(mateParts[0]));
                                }
                                //更新当前队友数据
                                wolfInfo[k] = mateParts[0] + "#" + bodyArray[2];
                            }
                        }
                    }

                    LogUtil.logWay(Arrays.toString(wolfInfo));
                    LogUtil.logWay((userGrid != null) + " -- " + userGrid.getChildCount());
                    LogUtil.logWay("投票框内容：" + userGrid.getChildCount());
                    // Places the voter's mark on the target. If that completes the vote, the
                    // dialog closes.
                    if (!hitVoteSlot(Integer.parseInt(bodyArray[3]), (RelativeLayout) userGrid
                            .getChildAt(i).findViewById(R.id.rl_xuanze), bodyArray[1], false)) {
                        dismissActionDialog();
                    }
                }
            }
        }
    }

    //添加狼人投票标记，票数达到时发送结果
    private boolean hitVoteSlot(int voterPoi, RelativeLayout rl, final String targetId, boolean vote) {

        // Counts the non-empty wolfInfo entries; this count drives the consensus check below.
        int number = 0;
        //计算狼队友数量
        for (int j = 0; j < wolfInfo.length; j++) {
            if (!wolfInfo[j].equals("")) {
                number++;
            }
        }

        if (BaseApplication.debugMode) {
            addMessage("狼人数据：" + Arrays.toString(wolfInfo) + "\nnumber:" + number, 3, "", -1);
        }

        // Walks the slot views: occupied slots (tag non-null and non-zero) are counted, and the
        // first free slot gets the mark. Four occupied slots send the request at once.
        for (int i = 0, voteCount = 0; i < rl.getChildCount(); i++) {
            if (rl.getChildAt(i).getTag() != null && (int) rl.getChildAt(i).getTag() != 0) {
                voteCount++;
                if (voteCount == 4) {
                    if (vote) {
                        sendRequest("wolf.wolfKill", "[{\"id\":" + roomId + ",\"uid\":\"" +
                                targetId + "\",\"round\":" + round + "}]", 0);
                    } else {
                        sendRequest("wolf.wolfKillEnd", "[{\"id\":" + roomId + ",\"round\":" + round + "}]", 6);
                    }
                    return false;
                }
                continue;
            }

            // The free slot shows and stores the voter's seat; clearVoteMark resets a slot's tag
            // to 0.
            rl.getChildAt(i).setVisibility(View.VISIBLE);
            ((TextView) rl.getChildAt(i)).setText("" + voterPoi);
            rl.getChildAt(i).setTag(voterPoi);

            // Re-enables the grid that event "17" disabled.
            userGrid.setEnabled(true);

            //所有狼队友都投给同一目标时结束投票
            if (voteCount == number - 1) {
                // voteCount is the number of occupied slots before this one. With three teammates,
                // two earlier marks plus this one equal three, so the request goes and false is
                // returned.
                if (vote) {
                    sendRequest("wolf.wolfKill", "[{\"id\":" + roomId + ",\"uid\":\"" +
                            targetId + "\",\"round\":" + round + "}]", 0);
                } else {
                    sendRequest("wolf.wolfKillEnd", "[{\"id\":" + roomId + ",\"round\":" + round + "}]", 6);
                }
                return false;
            }

            // Only one slot is marked per call.
            break;
        }
        return true;
    }

    //投票信息移除
    private void clearVoteMark(RelativeLayout rl, int poi) {
        // Clears only the first slot marked with poi and sets its tag back to 0, which hitVoteSlot
        // treats as free.
        for (int i = 0; i < rl.getChildCount(); i++) {
            if (rl.getChildAt(i).getTag() != null) {
                if ((int) rl.getChildAt(i).getTag() == poi) {
                    rl.getChildAt(i).setVisibility(View.GONE);
                    rl.getChildAt(i).setTag(0);
                    ((TextView) rl.getChildAt(i)).setText("");
                    break;
                }
            }
        }
    }

    /**
     * 游戏结束检测
     */
    private void checkGameOver() {
        // The type 9 answer is only logged; the end arrives as socket event "13".
        sendRequest("wolf.isGameOver", "[{\"id\":" + roomId + "}]", 9);
    }

    /**
     * 根据用户id获取座位号
     *
     * @param uid 用户id
     * @return 座位号
     */
    public int getSeatPosition(int uid) {
        // Maps a uid to a seat. A uid not in the left group is assumed to be in the right group.
        // The seat is firstSeatNumber + index, so firstSeatNumber 7 and index 2 give seat 9.
        UserSeat targetSeat;

        if (leftSeats.containsUser(uid)) {
            targetSeat = leftSeats;
        } else {
            targetSeat = rightSeats;
        }

        int seatIndex = targetSeat.findSeatIndex(uid);
        return targetSeat.firstSeatNumber + seatIndex;
    }

    /**
     * Drops queued messages for every phase code, stopping all tick chains.
     */
    private void removeTimers() {
        messageHandler.removeMessages(33);
        messageHandler.removeMessages(17);
        messageHandler.removeMessages(18);
        messageHandler.removeMessages(19);
        messageHandler.removeMessages(20);
        messageHandler.removeMessages(23);
        messageHandler.removeMessages(21);
    }

    /**
     * 房间更新广播通知
     *
     * @param bodyArray
     */
    private void handleRoomUpdate(String[] bodyArray) {
        // Field 1 is the uid, field 2 the seat and field 4 the ready flag (1 for ready).
        int poi = Integer.parseInt(bodyArray[2]);
        UserSeat targetSeat = getSeat(poi);
        if (targetSeat.containsUser(Integer.parseInt(bodyArray[1]))) {
            targetSeat.setUserReady(poi, Integer.parseInt(bodyArray[4]) == 1);
        } else {
            // An unknown user means this client missed a join, so the full room list (type 38) is
            // fetched.
            requestRoomInfo();
        }
    }

    private void requestRoomInfo() {
        sendRequest("wolf.roomInfo",
                "[{\"id\":" + roomId + "}]", 38);
    }

    /**
     * 锁定座位
     */
    private void submitSeatLock() {
        // Counts locked plus occupied seats per side. Unless the sum is 10, it sends the empty
        // seats among the first six left seats and the first four right seats, operate 2.
        StringBuilder stringBuilder = new StringBuilder("[");
        //左座锁定数量
        int left_lock = (leftSeats.getSeatLockCount() + leftSeats.getUserBeanAll().size());
        //右座锁定数量
        int right_lock = (rightSeats.getSeatLockCount() + rightSeats.getUserBeanAll().size());
        LogUtil.logWay("left_lock:" + left_lock);
        LogUtil.logWay("right_lock:" + right_lock);
        if (left_lock + right_lock != 10) {
            if (left_lock != 6) {
                for (int i = leftSeats.firstSeatNumber; i < leftSeats.firstSeatNumber + 6; i++) {
                    if (leftSeats.getUserAt(i) == null) {
                        stringBuilder.append(i + ",");
                    }
                }
            }

            if (right_lock != 4) {
                for (int i = rightSeats.firstSeatNumber; i < rightSeats.firstSeatNumber + 4; i++) {
                    if (rightSeats.getUserAt(i) == null) {
                        stringBuilder.append(i + ",");
                    }
                }
            }

            // The trailing comma becomes the closing bracket. For example, empty seats 5 and 8
            // give [5,8].
            stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "]");
            sendRequest("wolf.poisOperate", "[{\"id\":" + roomId + ",\"pois\":" +
                    stringBuilder.toString() + ",\"operate\":2}]", 2);
            LogUtil.logWay("wolf.poisOperate");
            LogUtil.logWay("[{\"id\":" + roomId + ",\"pois\":" + stringBuilder.toString() + ",\"operate\":2}]");
        }
    }

    /**
     * 底部栏滑出/滑回
     */
    private void slideFoot(boolean hide) {
        // Only a living player with a visible footer animates. It moves translationY from 0 to the
        // footer's width to hide and back to 0 to show, over 500 ms.
        if (!dead && footView.getVisibility() == View.VISIBLE) {
            int to;
            int from;
            if (hide) {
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

    /**
     * Returns the grid position whose uid maps to the given seat, or -1 when none does.
     */
    private int findSeatIndex(int poi) {
        for (int i = 0; i < userGridAdapter.getCount(); i++) {
            LogUtil.logWay(getSeatPosition((int) userGridAdapter.getItemId(i)) + "查找" + poi);
            if (getSeatPosition((int) userGridAdapter.getItemId(i)) == poi) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch down outside the focused text field, the keyboard and phrase panel are
        // hidden. The event is still passed on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (isTouchOutside(currentFocus, event)) {
                hideKeyboard(currentFocus.getWindowToken(), true);
                toggleChatPanel(true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 点击位置是否在输入框之外
     */
    private boolean isTouchOutside(View view, MotionEvent event) {
        // Compares only the vertical bounds; a touch on the top or bottom edge counts as outside.
        // For example, top 1000 and height 100 give inside for y 1050 and outside for y 1100.
        boolean outside = false;
        if (view != null && view instanceof EditText) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int top = location[1];
            int bottom = view.getHeight() + top;
            if (!(event.getY() > top) || !(event.getY() < bottom)) {
                outside = true;
            }
        }
        return outside;
    }

    private void hideKeyboard(IBinder token, boolean hideNotAlways) {
        // A null token does nothing, so a missing focus does not throw.
        if (token != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token,
                    hideNotAlways ? InputMethodManager.HIDE_NOT_ALWAYS : InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void clearSpeaking() {
        // Clears the talking mark on every roster seat; userList must be set.
        for (int i = 0; i < userList.size(); i++) {
            setSeatSpeaking(userList.get(i).getPoi(), false);
        }
    }

    /**
     * Reuses a pooled banner view, or inflates one with a 10 px top margin.
     */
    private View obtainGiftView() {
        View v;
        if (giftViewPool.size() > 0) {
            v = giftViewPool.get(0);
            giftViewPool.remove(v);
        } else {
            v = LayoutInflater.from(this).inflate(R.layout.lien_gift, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 10;
            v.setLayoutParams(lp);

            // A new view returns itself to the pool when it leaves the window, so removed banners
            // are reused.
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    giftViewPool.add(v);
                }
            });
        }

        return v;
    }

    /**
     * 移除指定下标的礼物消息
     * @param index 下标
     */
    private void removeGiftAt(final int index) {
        // The view is taken now, but the end listener removes the child at this index, which may
        // hold a different view by then.
        final View view = giftContainer.getChildAt(index);

        giftOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                giftContainer.removeViewAt(index);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Posted to the main thread, since the gift timer calls this from its own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(giftOutAnim);
            }
        });
    }

    /**
     * 显示礼物消息
     * @param attrName 消息标记
     * @param name 礼物名称
     * @param res 礼物图标
     * @param url 头像
     * @param toUid 接受礼物的用户id
     * @param number 礼物数量
     * @param uid 送礼人的用户id
     */
    public void showGiftMessage(String attrName, String name, int res, String url, int toUid, int number, int uid) {

        // toUid is the recipient's uid, converted to a seat to look up the name; that seat must
        // hold the user.
        String receiver = "送给 " + getSeat(getSeatPosition(toUid)).getUserAt(getSeatPosition(toUid)).getUserName();

        String value = name + " x " + number;

        // Looks up a banner by sender tag and discards the result.
        giftContainer.findViewWithTag(attrName);

        //超过两条时移除较早的一条
        if (giftContainer.getChildCount() > 2) {
            // With more than two banners, the first two icons' timestamps are compared and the
            // later one is removed. Equal stamps remove the first.
            long tag1 = (Long) ((ImageView) (giftContainer.getChildAt(0)).findViewById(R.id.iv_gift)).getTag();
            long tag2 = (Long) ((ImageView) (giftContainer.getChildAt(1)).findViewById(R.id.iv_gift)).getTag();

            if (tag1 > tag2) {
                removeGiftAt(1);
            } else {
                removeGiftAt(0);
            }
        }

        View giftView = obtainGiftView();
        // The banner carries the sender's tag, and its icon carries the time it was shown for
        // expiry.
        giftView.setTag(attrName);
        SimpleDraweeView giftImage = (SimpleDraweeView) giftView.findViewById(R.id.iv_img);
        ((TextView) giftView.findViewById(R.id.item_gift_tv_name)).setText(receiver);
        ((TextView) giftView.findViewById(R.id.item_gift_tv_msg)).setText(value);

        ImageView icon = (ImageView) giftView.findViewById(R.id.iv_gift);
        // The timer compares against this timestamp; two seconds or more removes the banner.
        icon.setTag(System.currentTimeMillis());
        icon.setImageDrawable(getResources().getDrawable(res));
        ((TextView) giftView.findViewById(R.id.tv_position)).setText(getSeatPosition(uid) + "");

        // The avatar is loaded by URL through Fresco.
        giftImage.setImageURI(url);

        giftContainer.addView(giftView);
        giftContainer.invalidate();

        giftView.startAnimation(giftInAnim);
    }

    /**
     * 启动礼物删除定时器
     */
    private void startGiftTimer() {
        TimerTask giftTask = new TimerTask() {
            @Override
            public void run() {

                //移除显示超过两秒的礼物消息
                int count = giftContainer.getChildCount();
                // Removes at most one expired banner per run. For example, banners at 0 s and 0.5
                // s go at the runs near 2 s and 4 s.
                for (int i = 0; i < count; i++) {
                    if (System.currentTimeMillis() -
                            (Long) ((ImageView) (giftContainer.getChildAt(i)).findViewById(R.id.iv_gift)).getTag() >= 2000) {
                        removeGiftAt(i);
                        break;
                    }
                }

            }
        };

        // Runs at once, then every 2000 ms, until release cancels the timer.
        giftTimer.schedule(giftTask, 0, 2000);
    }

    private void registerKeyboardListener() {
        // The keyboard height is measured on layout changes of the input's tree.
        if (keyboardHeight == 0) {
            ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The height is the root view's height minus the visible frame's bottom. For
                    // example, 1920 minus 1100 gives 820.
                    Rect r = new Rect();
                    // 获取当前界面可视部分
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    //获取屏幕的高度
                    int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                    //计算输入面板的高度
                    keyboardHeight = screenHeight - r.bottom;

                    LogUtil.logWay("屏幕高度: " + screenHeight + "\n" +
                            "控件高度：" + r.bottom + "\n" +
                            "控件高度：" + keyboardHeight);

                    // After a non-zero reading the listener removes itself, so the height is kept
                    // from then on.
                    if (keyboardHeight != 0) {
                        inputEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        LogUtil.logWay("软键盘移除监听");
                    }
                }
            };

            inputEdit.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
    }

}
