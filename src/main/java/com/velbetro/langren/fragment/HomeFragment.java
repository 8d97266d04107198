/*
 * Drives the home screen of the game client: it shows the cached or freshly fetched user profile
 * and a rotating banner, and it has buttons that create or join rooms and open the sign-in, help,
 * join and recharge dialogs. Clicks flow through onClick into one of two senders. sendRequest
 * posts through the RequestManager singleton, and its replies return in onSuccess or onFailure by
 * integer request code; requestSender, a BaseModel, returns its results through onFailed(Object,
 * int) keyed by DataResult codes. A successful join or create yields a server address and room id,
 * which connectChat sends over the NettyManager socket; enterRoomFromJson then parses the reply,
 * the Hyphenate chat room is joined, and launchRoomActivity opens the room screen. The fields
 * joining, clickEnabled, roomType, roomId and the shared params map carry state between these
 * steps, so roomType must be set before the request whose result it routes.
 */
package com.velbetro.langren.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.AdsActivity;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.RoomChatActivity;
import com.velbetro.langren.activity.gameroom.RoomActivity;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.netwrokconstart.DataResult;
import com.velbetro.langren.engine.networkutil.responsebean.base.DefaultBean;
import com.velbetro.langren.utils.AppUtils;
import com.velbetro.langren.utils.GlideImageLoader;
import com.velbetro.langren.utils.LevelUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.views.HelpDialog;
import com.velbetro.langren.views.RoomCreateDialog;
import com.velbetro.langren.views.SearchDialog;
import com.velbetro.langren.views.SignDialog;
import com.umeng.analytics.MobclickAgent;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener, RequestManager.ResponseCallback, FailureListener
        , RoomCreateDialog.RoomSubmitListener, SignDialog.OnSignListener {

    /**
     * Preference key holding the sign-in day count taken from the server's "days" field; it is
     * read back when filling the sign dialog.
     */
    private static final String HOMEPAGE_SIGN_KEY = "homepage_sign";
    /**
     * Preference key for whether today's sign-in is done. It is set from the server's "today"
     * flag, where "0" means not yet, and after a successful check-in. onSign checks it to refuse a
     * second sign-in.
     */
    private static final String HAS_HOMEPAGE_SIGN_KEY = "has_homepage_sign";

    /**
     * Captured in onAttach and used for toasts, dialogs and intents. Several paths cast it to
     * MainActivity, so the fragment has to be hosted by that activity.
     */
    private Context context;
    private Banner bannerView;
    private SimpleDraweeView avatarView;
    private TextView nameText;
    private TextView idText;
    private TextView expText;
    private TextView levelText;
    private TextView balanceText;
    /**
     * Level progress bar, filled by refreshUserInfo with the percentage that LevelUtil derives
     * from the current exp.
     */
    public ProgressBar progressBar;

    /**
     * Password prompt for joining a talk room. A non-null value means a password was already asked
     * once, so a second 100017 reply also shows a wrong-password toast. It is cleared after a
     * successful talk-room join.
     */
    private RoomCreateDialog passwordDialog;

    /**
     * 创建房间
     */
    private AlertDialog createDialog;

    /**
     * 加入房间
     */
    private SearchDialog joinDialog;

    /**
     * 签到
     */
    private SignDialog signDialog;

    /**
     * True when the Netty message and failure listeners must be registered on the next
     * connectChat. It is set false after registration and back to true once the message listener
     * has been removed after a join.
     */
    private boolean listenersPending = true;
    /**
     * Gate checked at the top of onClick; the comment there lists which buttons ignore it.
     */
    private boolean clickEnabled = true;
    /**
     * Set when a random-join request (codes 31, 40, 45) gets a top-level code 0. It is cleared on
     * failure or after the room activity launches.
     */
    private boolean joinRequested = false;

    /**
     * Sends the create-room, talk-room join and check-in info requests; their results arrive in
     * onFailed(Object, int) under DataResult codes. It is recreated on every onCreateView.
     */
    private BaseModel requestSender;
    /**
     * 懒加载
     */
    private View rootView;
    /**
     * Request map shared by every button. Each path clears it before filling, so entries from one
     * request never reach the next. joinRoom and sendRequest take their own parameter of the same
     * name, which hides this field inside them.
     */
    private HashMap<Object, Object> params = new HashMap<>();
    /**
     * 房间类型
     */
    private int roomType = 0;

    /**
     * Created once on the first connectChat and reused, so the same instance can later be removed
     * from NettyManager.
     */
    private ConnectionListener.MessageListener messageListener;
    private ConnectionListener.FailureListener failureListener;
    private List<Integer> bannerImages = new ArrayList<>();
    private List<String> bannerUrls = new ArrayList<>();
    /**
     * Address of the game server from the last join or create reply. It is used to initialize
     * Netty and, after a successful room message, as the new RequestManager base URL.
     */
    private String serverAddress;
    /**
     * Room id remembered by joinRoom for a talk-room fallback or a password retry. -1 means none,
     * and it returns to -1 after a successful talk-room join.
     */
    private int roomId = -1;

    /**
     * Set while a join is in flight, so repeated taps on the join buttons only show a wait toast.
     * It is cleared at each end of the flow, whether success or failure.
     */
    private boolean joining = false;

    /**
     * Stores the context before the superclass call so it is available to everything later in the
     * lifecycle.
     */
    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds the view once and caches it in rootView. Returning to this fragment reuses the same
     * view and skips view binding and the profile fetch.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read before the cache check, though only the cached-view branch uses it, to report the
        // sign-in to analytics.
        int type = PrefUtil.getInt(getContext(), "login_type", 0);
        requestSender = new BaseModel(this);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            bindViews(rootView);
            bindClicks(rootView);
            // Time of the last successful profile fetch, written in onSuccess code 27. It is 0
            // when there was none, which makes the elapsed time large and forces a fetch.
            long timeLast = PrefUtil.getLong(BaseApplication.getContext(), "updateTime", 0L);
            long nowTime = System.currentTimeMillis();

            params.clear();
            params.put("id", PrefUtil.getInt(getContext(), "uid"));
            // Fetches the profile when more than 200000 ms have passed and the network is up.
            // Example: a last update 250000 ms ago with the network on calls wolf.getUser, while
            // 100000 ms ago falls to the cached branch below.
            if ((nowTime - timeLast > 200000L && AppState.networkAvailable)) {
                // sendRequest excludes code 27 from setting joining, so this fetch does not block
                // the join buttons.
                sendRequest("wolf.getUser", params, 27);
            } else if (!AppState.networkAvailable) {
                ToastUtils.show(context, "当前网络不可用");

            } else {
                // Uses the cached user; if AppState.currentUser is still null this throws and the
                // catch shows the toast.
                try {
                    refreshUserInfo();
                } catch (Exception e) {
                    ToastUtils.show(getContext(), "网络异常");
                }
            }
        } else {
            // Login type 0 is reported as "phone", 1 as "WX", and any other value as "QQ".
            MobclickAgent.onProfileSignIn(type == 0 ? "phone" : type == 1 ? "WX" : "QQ", "" + PrefUtil.getInt(getContext(), "uid"));
        }
        return rootView;
    }

    /**
     * Looks up the header views and starts the banner. It is called only once per cached root
     * view, which keeps the banner lists from gaining duplicate entries.
     */
    private void bindViews(View view) {
        levelText = (TextView) view.findViewById(R.id.tv_dj);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        idText = (TextView) view.findViewById(R.id.tv_idDes);
        expText = (TextView) view.findViewById(R.id.tv_jy_number);
        avatarView = (SimpleDraweeView) view.findViewById(R.id.iv_img);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progressbar);
        balanceText = (TextView) view.findViewById(R.id.tv_balance);
        bannerView = (Banner) view.findViewById(R.id.banner_top);
        //banner内容
        bannerImages.add(R.drawable.sychuanqi);
        // Images and URLs are index-aligned: banner position 0 opens the first URL and position 1
        // the second, so each new image needs a URL at the same index.
        bannerImages.add(R.drawable.sydts);
        bannerUrls.add("http://ch1298.wx.11h5.com/?chid=1298&gameid=157&trial=1");
        bannerUrls.add("http://ch1298.wx.11h5.com/?chid=1298&gameid=236&trial=1");
        //banner动画
        bannerView.setImages(bannerImages)
                .setImageLoader(new GlideImageLoader())
                .setBannerAnimation(Transformer.Default)
                .setDelayTime(3000)
                .start();
    }

    /**
     * Routes the home buttons to onClick; the create-dialog buttons get the same listener later,
     * when that dialog is built.
     */
    private void bindClicks(View view) {
        //帮助
        view.findViewById(R.id.btn_help).setOnClickListener(this);
        //用户头像
        view.findViewById(R.id.iv_img).setOnClickListener(this);
        //创建房间
        view.findViewById(R.id.bt_create).setOnClickListener(this);
        //加入房间
        view.findViewById(R.id.bt_join).setOnClickListener(this);
        //随机加入
        view.findViewById(R.id.bt_randomJoin).setOnClickListener(this);
        //高难度模式
        view.findViewById(R.id.btn_home_difficulty).setOnClickListener(this);
        //标准模式
        view.findViewById(R.id.btn_home_standard).setOnClickListener(this);
        //聊天房
        view.findViewById(R.id.btn_home_chat).setOnClickListener(this);
        //签到
        view.findViewById(R.id.rl_sign).setOnClickListener(this);
        //金币
        view.findViewById(R.id.rl_gold).setOnClickListener(this);
        //banner点击
        bannerView.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Opens the banner's page in AdsActivity, passing the URL at the tapped position
                // as the "url" extra.
                Intent adIntent = new Intent(context, AdsActivity.class);
                adIntent.putExtra("url", bannerUrls.get(position));
                startActivity(adIntent);
            }
        });


    }

    /**
     * 更新用户信息显示
     */
    public void refreshUserInfo() {
        // Reads AppState.currentUser directly, so callers must check that it is non-null or catch
        // the exception, as onResume and onCreateView do. The exp value drives three views:
        // progress text, progress percent and level label.
        LogUtil.logWay("刷新HomeFragment");
        nameText.setText(AppState.currentUser.getNick());
        avatarView.setImageURI(AppState.currentUser.getImg_min());
        idText.setText("" + AppState.currentUser.getId());
        expText.setText(LevelUtil.getLevelProgressText(AppState.currentUser.getExp()));
        progressBar.setProgress((int) LevelUtil.getLevelProgressPercent(AppState.currentUser.getExp()));
        levelText.setText(LevelUtil.getLevelLabel(AppState.currentUser.getExp()));
        balanceText.setText("" + AppState.currentUser.getBalance());
    }

    /**
     * Called by SignDialog. The dialog is closed first, then the check-in goes out only if today's
     * flag is not stored as done.
     */
    @Override
    public void onSign() {
        signDialog.dismiss();
        if (!PrefUtil.getBoolean(context, HAS_HOMEPAGE_SIGN_KEY)) {
            // Null params make sendRequest send "[{}]", and code 43 does not set joining.
            sendRequest("wolf.checkIn", null, 43);
        } else {
            ToastUtils.show(context, "请勿重复签到，明天再来哦~");
        }
    }

    @Override
    public void onClick(View v) {
        // Some network-down branches set clickEnabled to false. It becomes true again only after a
        // server response, onFailure, the help or join dialog, or the gold button, which stay
        // clickable for that.
        if (!clickEnabled && v.getId() != R.id.btn_help && v.getId() != R.id.bt_join && v.getId() != R.id.rl_gold) {
            return;
        }
        // Each case acts locally, starts a request whose answer comes back by code, or opens a
        // dialog. Ids from the create-room dialog (iv_hlms, iv_bzms, iv_strand, iv_cp, ib_close)
        // arrive here too.
        switch (v.getId()) {
            /**
             * 点击头像事件
             */
            case R.id.iv_img:
                //判断网络是否可用
                if (!AppState.networkAvailable) {
                    ToastUtils.show(context, "当前网络不可用");
                    clickEnabled = false;
                    return;
                }
                if (AppState.currentUser == null) {
                    ToastUtils.show(context, "获取用户信息失败");
                    return;
                }
                // The user is non-null here, so the "uid" string extra is the current user's id.
                Intent intent = new Intent(getContext(), HomepageActivity.class);
                intent.putExtra("uid", "" + AppState.currentUser.getId());
                startActivity(intent);
                clickEnabled = true;
                break;
            case R.id.rl_sign:
                if (!AppState.networkAvailable) {
                    ToastUtils.show(context, "当前网络不可用");
                } else {
                    // The check-in info reply lands in onFailed under RESULT_WOLF_CHECKINFO, which
                    // stores the days and shows the sign dialog.
                    requestSender.deleteDispatch(CommonAPI.WOLF_CHECKINFO, DataResult.RESULT_WOLF_CHECKINFO);
                }
                break;
            /**
             * 创建房间
             */
            case R.id.iv_hlms:
                // Room with size 10 and otherIn "0". roomType 0 makes the eventual launch open
                // RoomActivity. The create reply is handled in onFailed under
                // RESULT_WOLF_CREATEROOM.
                params.clear();
                params.put("size", "10");
                params.put("name", "123");
                params.put("otherIn", "0");
                roomType = 0;
                requestSender.putMapParsed(CommonAPI.WOLF_CREATEROOM, params, DataResult.RESULT_WOLF_CREATEROOM);
                createDialog.dismiss();
                break;
            /**
             * 标准模式
             */
            case R.id.iv_bzms:
                // Same as the case above but with 12 seats.
                params.clear();
                params.put("size", "12");
                params.put("name", "123");
                params.put("otherIn", "0");
                roomType = 0;
                requestSender.putMapParsed(CommonAPI.WOLF_CREATEROOM, params, DataResult.RESULT_WOLF_CREATEROOM);
                createDialog.dismiss();
                break;
            // 12-seat room with otherIn "1". enterRoomFromJson turns any non-zero otherIn from the
            // room JSON into the roomType extra 2.
            case R.id.iv_strand:
                if (AppState.currentUser == null) {
                    ToastUtils.show(context, "获取用户信息失败");
                    break;
                }
                // Exp below 190 is refused: exp 189 shows the toast, while 190 goes on.
                if (AppState.currentUser.getExp() < 190) {
                    ToastUtils.show(context, "等级太低,无法创建");
                    break;
                }
                params.clear();
                params.put("size", "12");
                params.put("name", "123");
                params.put("otherIn", "1");
                roomType = 0;
                requestSender.putMapParsed(CommonAPI.WOLF_CREATEROOM, params, DataResult.RESULT_WOLF_CREATEROOM);
                createDialog.dismiss();
                break;
            case R.id.iv_cp:
                if (AppState.currentUser == null) {
                    ToastUtils.show(context, "获取用户信息失败");
                    break;
                }
                if (AppState.currentUser.getExp() < 190) {
                    ToastUtils.show(context, "等级太低,无法创建");
                    break;
                }
                if (createDialog != null) {
                    createDialog.dismiss();
                }
                // roomType 1 makes launchRoomActivity open RoomChatActivity. The room itself is
                // created in onSubmit when the dialog, opened here in create mode (true), is
                // submitted.
                roomType = 1;
                new RoomCreateDialog(context, true, this).show(getChildFragmentManager(), "cpRoom", isResumed());
                break;
            /**
             * 关闭按钮
             */
            case R.id.ib_close:
                createDialog.dismiss();
                break;
            /**
             * 点击金币
             */
            case R.id.rl_gold:
                // The recharge dialog opens whatever the network state, and this case reopens the
                // click gate.
                AppUtils.showRechargeDialog(getFragmentManager());
                clickEnabled = true;
                break;
            /**
             * 点击随机加入
             */
            case R.id.bt_randomJoin:
                if (!AppState.networkAvailable) {
                    ToastUtils.show(context, "当前网络不可用");
                    clickEnabled = false;
                    return;
                }

                // Blocks a second join while one is pending.
                if (joining) {
                    ToastUtils.show(context, "加入房间中, 请耐心等待^_^");
                    return;
                }

                joining = true;
                roomType = 0;
                params.clear();
                // Code 31 asks for a random room; if none is available, onSuccess creates a
                // 10-seat room.
                sendRequest("wolf.randomJoin", params, 31);
                break;
            case R.id.btn_home_chat: //聊天房
                if (joining) {
                    ToastUtils.show(context, "加入房间中, 请耐心等待^_^");
                    return;
                }
                joining = true;
                roomType = 1;
                // Random talk-room join through requestSender. The reply lands in onFailed under
                // RESULT_WOLF_RANDOMJOINTALK, which either joins the room or creates a talk room.
                requestSender.putParsed(CommonAPI.WOLF_RANDOMJOINTALK, DataResult.RESULT_WOLF_RANDOMJOINTALK);
                break;
            case R.id.btn_home_standard: //标准模式
                if (!AppState.networkAvailable) {
                    ToastUtils.show(context, "当前网络不可用");
                    clickEnabled = false;
                    return;
                }
                if (joining) {
                    ToastUtils.show(context, "加入房间中, 请耐心等待^_^");
                    return;
                }
                roomType = 0;
                joining = true;
                params.clear();
                // Code 40 asks for a random advanced room; if none is available, a 12-seat room is
                // created.
                sendRequest("wolf.randomJoinAdvance", params, 40);
                break;
            case R.id.btn_home_difficulty: //高难度模式
                if (AppState.currentUser == null) {
                    ToastUtils.show(context, "获取用户信息失败");
                    break;
                }
                // Uses the same exp threshold of 190 as creating a room with otherIn "1".
                if (AppState.currentUser.getExp() < 190) {
                    ToastUtils.show(context, "等级太低 无法加入");
                    break;
                }
                if (joining) {
                    ToastUtils.show(context, "加入房间中, 请耐心等待^_^");
                    return;
                }
                roomType = 0;
                joining = true;
                clickEnabled = true;
                params.clear();
                // Code 45: when no room is available, onSuccess creates a 12-seat room with
                // otherIn "1".
                sendRequest("wolf.randomJoinAiShen", params, 45);
                break;
            /**
             * 帮助按钮点击事件
             */
            case R.id.btn_help:
                showHelpOrJoin(0);
                break;
            /**
             * 创建房间
             */
            case R.id.bt_create:
                if (!AppState.networkAvailable) {
                    ToastUtils.show(context, "当前网络不可用");
                    clickEnabled = false;
                    return;
                }
                // The create dialog is built once, with its five buttons wired to this fragment
                // and a transparent background; later taps reuse the same instance.
                if (createDialog == null) {
                    View view = View.inflate(getContext(), R.layout.dialog_found, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(view);
                    view.findViewById(R.id.iv_bzms).setOnClickListener(this);
                    view.findViewById(R.id.iv_hlms).setOnClickListener(this);
                    view.findViewById(R.id.iv_strand).setOnClickListener(this);
                    view.findViewById(R.id.ib_close).setOnClickListener(this);
                    view.findViewById(R.id.iv_cp).setOnClickListener(this);
                    createDialog = builder.create();
                    createDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                } else {
                    // On later taps, a view inflated from dialog_gift is set on the cached dialog
                    // before it is shown again.
                    View view = View.inflate(getContext(), R.layout.dialog_gift, null);
                    createDialog.setView(view);
                }
                createDialog.show();
                break;
            /**
             * 加入房间
             */
            case R.id.bt_join:
                showHelpOrJoin(6);
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the header each time the fragment returns to the foreground, so a profile updated
     * elsewhere shows up; without a user the views keep their old text. Banner autoplay resumes
     * here and stops in onStop.
     */
    @Override
    public void onResume() {
        if (AppState.currentUser != null) {
            refreshUserInfo();
        }
        bannerView.startAutoPlay();
        super.onResume();
    }

    @Override
    public void onStop() {
        bannerView.stopAutoPlay();
        super.onStop();
    }

    /**
     * dialogType 6 shows the search dialog, which is cached after first use and built with the
     * host cast to MainActivity. Any other value shows the shared HelpDialog instance. Both paths
     * reopen the click gate.
     */
    private void showHelpOrJoin(int dialogType) {
        if (dialogType == 6) {
            if (joinDialog == null) {
                joinDialog = new SearchDialog(6, (MainActivity) context, context);
            }
            joinDialog.show(getFragmentManager(), "");
        } else {
            HelpDialog.getInstance().show(getFragmentManager(), "");
        }
        clickEnabled = true;
    }

    /**
     * Serializes params and posts the action through the RequestManager singleton, registering
     * this fragment as callback. The reply then arrives in onSuccess or onFailure with the same
     * requestCode. An exception while building or sending only shows a toast.
     */
    private void sendRequest(String action, HashMap<Object, Object> params, int requestCode) {
        try {
            // Every code except the profile fetch (27) and the two sign-in codes (42, 43) marks a
            // join as in flight.
            if (requestCode != 27 && requestCode != 42 && requestCode != 43) {
                joining = true;
            }
            // Body forms: a map with entries becomes a one-element JSON array, so {"id":5} gives
            // [{"id":5}]; an empty map gives an empty string; null gives [{}].
            String jsonString = "";
            if (params != null) {
                if (params.size() > 0) {
                    jsonString = "[" + new Gson().toJson(params) + "]";
                }
            } else {
                jsonString = "[{}]";
            }
            RequestManager.getInstance().setCallback(this).request(action, jsonString, requestCode);
        } catch (Exception e) {
            Toast.makeText(context, "操作异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the game server for the room identified by uid over the Netty connection. The reply
     * comes asynchronously to messageListener, and a connection failure goes to failureListener.
     */
    private void connectChat(String uid) {
        // Netty is initialized with serverAddress and the fixed port 30001, so callers set
        // serverAddress before calling this method.
        if (!NettyManager.getInstance().isInitialized()) {
            LogUtil.logWay("netty初始化参数");
            NettyManager.getInstance().init(serverAddress, 30001);
        }

        if (messageListener == null) {
            messageListener = new ConnectionListener.MessageListener() {
                @Override
                public void onMessage(final String message) {
                    LogUtil.logWay(message);
                    // Listener callbacks may come off the main thread, so the UI work is posted to
                    // the application handler.
                    BaseApplication.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 第三个字符为 '0' 表示成功，房间数据从第五个字符开始
                            if (message.charAt(2) == '0') {
                                // On success the room JSON is parsed and the chat room joined, and
                                // later HTTP calls go to the game server's address. The listener
                                // is then removed and marked pending, so the next connectChat
                                // registers it again.
                                enterRoomFromJson(message.substring(4));
                                RequestManager.getInstance().setBaseUrl("http://" + serverAddress + "/");
                                NettyManager.getInstance().removeMessageListener(messageListener);
                                listenersPending = true;
                            } else {
                                ToastUtils.show(context, "当前操作失败，请检查网络");
                                joining = false;
                            }
                        }
                    });

                }
            };
        }

        // Created once. It reports a connection failure with a toast and clears joining so the
        // join buttons respond again.
        if (failureListener == null) {
            failureListener = new ConnectionListener.FailureListener() {
                @Override
                public void onFailure() {
                    ToastUtils.show(context, "当前操作失败，请检查网络");
                    joining = false;
                }
            };
        }

        // Registers the listeners only while pending, so repeated connectChat calls within one
        // join do not add the same listener twice.
        if (listenersPending) {
            NettyManager.getInstance().addMessageListener(messageListener);
            NettyManager.getInstance().addFailureListener(failureListener);

            listenersPending = false;
        }
        NettyManager.getInstance().send(5, uid, 0L);

        LogUtil.logWay("发送消息");
    }

    /**
     * Turns the room JSON into an intent for the room screen, carrying channel, chat-room id, room
     * id, seat queue, name, room type and the parsed user list, then joins the chat room. A
     * missing key or parse failure is caught and only clears joining.
     */
    private void enterRoomFromJson(String json) {
        try {
            LogUtil.logWay("进入房间：" + json);
            JSONObject room = new JSONObject(json);
            String channelName = room.getString("channelName");
            String hxId = room.getString("hxId");
            String name = room.getString("name");
            int id = room.getInt("id");
            JSONArray queue_array = room.getJSONArray("queue");
            // Sized from the JSON array and filled in order below: a queue [3,1,2] becomes
            // int[]{3,1,2}.
            int[] queue = new int[queue_array.length()];
            int type = room.getInt("type");
            int otherIn = room.getInt("otherIn");

            for (int i = 0; i < queue_array.length(); i++) {
                queue[i] = queue_array.getInt(i);
            }
            LogUtil.logWay(Arrays.toString(queue));
            LogUtil.logWay("hxId:" + hxId);
            LogUtil.logWay("channelName:" + channelName);
            // A null user list is turned into an exception, so the catch below handles it like
            // malformed JSON.
            List<UserBean> list = UserParser.parseUserList(json);
            if (list == null) {
                throw new Exception("json解析异常");
            }

            final Intent intent = new Intent();

            intent.putExtra("channel", channelName);
            intent.putExtra("hxId", hxId);
            intent.putExtra("roomId", id);


            intent.putExtra("queue", queue);
            intent.putExtra("roomName", name);
                // The intent's "roomType" extra is the JSON type when otherIn is 0 and 2
                // otherwise. It is separate from the roomType field, which picks the activity
                // class.
                if (otherIn == 0) {
                    intent.putExtra("roomType", type);
                } else {
                    intent.putExtra("roomType", 2);
                }

            // The list is cast to ArrayList for the parcelable extra; if UserParser returns
            // another List type, the cast throws into the catch below.
            intent.putParcelableArrayListExtra("list", (ArrayList) list);

            joinChatRoom(intent);

        } catch (Exception e) {
            e.printStackTrace();
            joining = false;
        }
    }

    /**
     * Joins the Hyphenate chat room named by the "hxId" extra before the room screen opens. Both
     * outcomes are handled on the main thread through the application handler.
     */
    private void joinChatRoom(final Intent intent) {

            final String hxId = intent.getStringExtra("hxId");
            EMClient.getInstance().chatroomManager().joinChatRoom(hxId, new EMValueCallBack<EMChatRoom>() {

                @Override
                public void onSuccess(EMChatRoom value) {
                    onJoined(value);
                }

                public void onJoined(EMChatRoom room) {
                    // On success, joining is cleared and the engine session and room screen are
                    // started.
                    BaseApplication.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            joining = false;
                            startRoomSession(intent);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String error) {
                    LogUtil.logWay(error);
                    // On error the user is told after 2000 ms, joining is cleared and the Netty
                    // connection is closed.
                    BaseApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            joining = false;
                            ToastUtils.show(context, "加入失败");
                            NettyManager.getInstance().close();
                        }
                    }, 2000L);
                }
            });


    }

    /**
     * Binds the engine service on the room's channel before the activity launches.
     */
    private void startRoomSession(Intent intent) {
        EngineClient.getInstance().setChannelName(intent.getStringExtra("channel")).bindService();
        launchRoomActivity(intent);
    }

    private void launchRoomActivity(Intent intent) {
        // roomType 0 opens RoomActivity and 1 opens RoomChatActivity; the value was set by the
        // button or submit that started this flow. Any other value shows a toast and leaves
        // joining and the Netty listeners as they are.
        if (roomType == 0) {
            intent.setClass(context, RoomActivity.class);
        } else if (roomType == 1) {
            intent.setClass(context, RoomChatActivity.class);
        } else {
            ToastUtils.show(context, "创建失败");
            return;
        }
        ((MainActivity) context).startActivityForResult(intent, 0);
        LogUtil.logWay("到跳转房间");
        // After the launch, the join state is reset, the message listener removed and the Netty
        // connection released. listenersPending set to true makes the next connectChat register
        // the listeners again.
        joining = false;
        listenersPending = true;
        NettyManager.getInstance().removeMessageListener(messageListener);
        NettyManager.getInstance().release();
        joinRequested = false;
    }

    /**
     * Joins a room by id and remembers the id in roomId, so a 100004 reply can retry it as a talk
     * room. If params has no "id" entry, toString throws and the catch shows the join-failed
     * toast.
     */
    public void joinRoom(HashMap<Object, Object> params) {
        try {
            if (!TextUtils.isEmpty(params.get("id").toString())) {
                roomId = Integer.parseInt(params.get("id").toString());
            }
            // roomType 0 makes a successful game-room join open RoomActivity; the talk-room
            // fallback switches it to 1.
            roomType = 0;
            sendRequest("wolf.joinRoom", params, 30);
        } catch (Exception e) {
            Toast.makeText(context, "加入失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Transport failure for a sendRequest code: shows a toast and resets every in-flight flag so
     * the buttons respond again.
     */
    @Override
    public void onFailure(Throwable t, int requestCode) {
        ToastUtils.show(context, "当前操作失败，请检查网络");
        t.printStackTrace();
        joining = false;
        clickEnabled = true;
        joinRequested = false;
    }

    /**
     * Handles sendRequest replies by requestCode: 27 is the profile, 30 a join or create by id,
     * 31/40/45 the random joins, 42 sign-in info and 43 check-in. The response type differs per
     * code: a JSON string for 27, 42 and 43, and a DateBean for the join codes.
     */
    @Override
    public void onSuccess(Object response, int requestCode) {
        LogUtil.logWay("收到数据:" + requestCode);
        switch (requestCode) {
            // 用户信息
            case 27:
                try {
                    // getJSONObject("value") throws before the code check if the key is missing,
                    // and the catch only logs it.
                    JSONObject json = new JSONObject((String) response);
                    LogUtil.logWay((String) response);
                    JSONObject value = json.getJSONObject("value");
                    // Success needs all three checks: top-level code 0, msg "success" and inner
                    // value code 0.
                    if (json.getInt("code") == 0 && json.getString("msg").equals("success")
                            && value.getInt("code") == 0) {
                        UserInfo info = UserParser.parseUserInfo(value);
                        if (info == null) {
                            throw new JSONException("解析失败");
                        }
                        LogUtil.logWay("刷新数据");
                        AppState.currentUser = info;
                        int loginType = PrefUtil.getInt(getContext(), "login_type", 0);
                        MobclickAgent.onProfileSignIn(loginType == 0 ? "phone" : loginType == 1 ? "WX" : "QQ", "" + AppState.currentUser.getId());
                        PrefUtil.saveUserInfo(getContext(), info);
                        // Saving updateTime starts the 200000 ms window in onCreateView during
                        // which the cached user is shown instead of fetched again.
                        PrefUtil.putLong(BaseApplication.getContext(), "updateTime", System.currentTimeMillis());
                        refreshUserInfo();
                        // Takes "received" from the first dataList entry. An empty list throws
                        // into the catch after the profile has already been saved and shown.
                        AppState.received = value.getJSONArray("dataList").getJSONObject(0).getString("received");
                    } else if (json.getInt("code") == 1006) {
                        ((MainActivity) context).logout(2);
                    }
                } catch (JSONException e) {
                    LogUtil.logWay("数据解析失败");
                    e.printStackTrace();
                }
                break;
            // 加入房间
            case 30:
                DateBean joinBean = (DateBean) response;
                // Success requires a non-null value with code 0 and msg "success"; the reply's
                // address and id then feed connectChat.
                if (joinBean.getValue() != null && joinBean.getValue().getCode() == 0
                        && joinBean.getMsg().equals("success")) {
                    serverAddress = joinBean.getValue().getMap().getAddress();
                    connectChat("" + joinBean.getValue().getMap().getId());
                    LogUtil.logWay("请求成功准备跳转");
                } else if (joinBean.getValue() != null) {
                    if (joinBean.getValue().getCode() == 100003) {
                        ToastUtils.show(context, "创建房间错误");
                    } else if (joinBean.getValue().getCode() == 100004) {
                        // 100004 means no game room matched. If an id was remembered by joinRoom,
                        // the join is retried as a talk room with an empty password, and the
                        // result arrives in onFailed under code 16. Without a remembered id the
                        // user only sees a toast.
                        if (roomId == -1) {
                            ToastUtils.show(context, "房间不存在");
                            joining = false;
                            return;
                        }
                        //使用id加入
                        roomType = 1;
                        params.clear();
                        params.put("id", roomId);
                        params.put("pwd", "");
                        //加入房间
                        requestSender.deleteMapParsed(CommonAPI.WOLF_JOINTALKROOM, params, DataResult.RESULT_WOLF_JOINTALKROOM);
                    } else if (joinBean.getValue().getCode() == 100005) {
                        // The remaining value codes map to fixed toasts, and each branch that
                        // reaches the end of this block clears joining.
                        ToastUtils.show(context, "房间已满，请加入其它房间");
                    } else if (joinBean.getValue().getCode() == 100010) {
                        ToastUtils.show(context, "游戏已开始，请加入其它房间");
                    } else if (joinBean.getValue().getCode() == 100015) {
                        ToastUtils.show(context, "版本太低");
                    } else if (joinBean.getValue().getCode() == 100016) {
                        ToastUtils.show(context, "等级太低");
                    } else {
                        ToastUtils.show(context, "操作异常");
                    }
                    joining = false;
                } else {
                    // No value object: joining is cleared, and code 1006 logs the user out with
                    // reason 2.
                    joining = false;
                    if (joinBean.getCode() == 1006) {
                        ((MainActivity) context).logout(2);
                    }
                }
                break;
            // The three random-join codes share one handler and differ only in how the fallback
            // room is created.
            case 31:
            case 40:
            case 45:
                DateBean jsonBean = (DateBean) response;
                if (jsonBean.getCode() == 0) {
                    // Set before the value check, so it is true for any top-level success,
                    // including the create fallback below.
                    joinRequested = true;
                    // Value code -1 means there was no room to join.
                    if (jsonBean.getValue().getCode() == 0 && jsonBean.getMsg().equals("success")
                            && jsonBean.getValue() != null && jsonBean.getValue().getCode() == 0) {
                        serverAddress = jsonBean.getValue().getMap().getAddress();
                        connectChat("" + jsonBean.getValue().getMap().getId());
                        LogUtil.logWay("请求成功准备跳转");
                    } else if (jsonBean.getValue().getCode() == -1) {
                        //没有可加入的房间时创建新房间
                        if (requestCode == 45) {
                            // Code 45 fallback: 12 seats and otherIn "1", sent as code 30 so the
                            // create reply is handled like a join by id. The early return skips
                            // the clickEnabled reset at the end.
                            params.clear();
                            params.put("size", "12");
                            params.put("name", "123");
                            params.put("otherIn", "1");
                            sendRequest("wolf.createRoom", params, 30);
                            return;
                        }
                        // Code 31 gets a 10-seat room and code 40 a 12-seat room, both named "房间"
                        // and without otherIn; requestCode 40, for example, gives size 12.
                        int size = requestCode == 31 ? 10 : 12;
                        params.clear();
                        params.put("size", size);
                        params.put("name", "房间");
                        sendRequest("wolf.createRoom", params, 30);
                    } else {
                        ToastUtils.show(context, "操作异常");
                        joining = false;
                    }
                } else {
                    joining = false;
                    if (jsonBean.getCode() == 1006) {
                        ((MainActivity) context).logout(2);
                    }
                }
                break;
            // 签到信息
            case 42:
                // Parses sign-in info: "value" is itself a JSON string inside the reply, and its
                // first dataList entry holds days and today.
                try {
                    JSONObject json = new JSONObject(response.toString());
                    JSONObject value = new JSONObject(json.getString("value"));
                    LogUtil.logWay(value.toString());
                    JSONArray dataList = value.getJSONArray("dataList");
                    JSONObject signInfo = new JSONObject(dataList.get(0).toString());
                    String days = signInfo.getString("days");
                    // "0" marks today as not yet signed; any other value marks it as signed.
                    if (signInfo.getString("today").equals("0")) {
                        PrefUtil.putBoolean(context, HAS_HOMEPAGE_SIGN_KEY, false);
                    } else {
                        PrefUtil.putBoolean(context, HAS_HOMEPAGE_SIGN_KEY, true);
                    }
                    PrefUtil.putInt(context, HOMEPAGE_SIGN_KEY, Integer.parseInt(days));
                    if (signDialog == null) {
                        signDialog = new SignDialog(context, this);
                    }
                    signDialog.show(getChildFragmentManager(), "sign", isResumed());
                    // 设置签到对话框
                    int signedDay = PrefUtil.getInt(context, HOMEPAGE_SIGN_KEY);
                    // The dialog takes a zero-based count clamped at 0: days 3 gives 2, and days 0
                    // gives 0.
                    signedDay = signedDay - 1 < 0 ? 0 : signedDay - 1;
                    signDialog.setSigned(signedDay, PrefUtil.getBoolean(context, HAS_HOMEPAGE_SIGN_KEY));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logWay("签到有误");
                    ToastUtils.show(context, "签到失败");
                }
                break;
            //签到
            case 43:
                try {
                    JSONObject json = new JSONObject(response.toString());
                    // The check-in counts only when the top-level and inner codes are both 0; the
                    // stored flag then blocks a repeat in onSign.
                    if (json.getInt("code") == 0 && json.getJSONObject("value").getInt("code") == 0) {
                        PrefUtil.putBoolean(context, HAS_HOMEPAGE_SIGN_KEY, true);
                        ToastUtils.show(context, "签到成功");
                    } else {
                        ToastUtils.show(context, "签到失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logWay("签到有误");
                }
                break;
            default:
                break;
        }
        // Reopens the click gate after any handled or unhandled code; the early returns in the 30
        // and 45 paths skip it.
        clickEnabled = true;
    }

    /**
     * Receives results of requestSender calls keyed by DataResult code. A bean code of 0 here
     * means the operation succeeded, and the bean carries the room address and id.
     */
    @Override
    public void onFailed(Object data, int requestCode) {
        switch (requestCode) {
            case DataResult.RESULT_WOLF_CREATEROOM:
                DefaultBean bean = (DefaultBean) data;
                // Create reply: success connects to the new room. The activity opened later
                // depends on the roomType set by the button or onSubmit that asked.
                if (bean.getCode() == 0) {
                    serverAddress = bean.getMap().getAddress();
                    connectChat("" + bean.getMap().getId());
                } else {
                    ToastUtils.show(context, "创建失败");
                }
                break;
            case DataResult.RESULT_WOLF_RANDOMJOINTALK:
                // joining is cleared before the outcome is checked, so the fallback create below
                // runs without the join guard.
                joining = false;
                DefaultBean randomTalkBean = (DefaultBean) data;
                if (randomTalkBean.getCode() == 0) {
                    serverAddress = randomTalkBean.getMap().getAddress();
                    connectChat("" + randomTalkBean.getMap().getId());
                } else {
                    //加入失败时创建新房间
                    params.clear();
                    // No talk room to join: a 12-seat talk room is created with otherIn "2" and an
                    // empty name and password, and its reply is handled under
                    // RESULT_WOLF_CREATEROOM.
                    params.put("size", "12");
                    params.put("name", "");
                    params.put("otherIn", "2");
                    params.put("pwd", "");
                    requestSender.putMapParsed(CommonAPI.WOLF_CREATEROOM, params, DataResult.RESULT_WOLF_CREATEROOM);
                }
                break;
            case DataResult.RESULT_WOLF_JOINTALKROOM:
                DefaultBean talkJoinBean = (DefaultBean) data;
                // Success also forgets the password prompt and the remembered id, so a later
                // 100017 starts with a fresh prompt.
                if (talkJoinBean.getCode() == 0) {
                    serverAddress = talkJoinBean.getMap().getAddress();
                    connectChat("" + talkJoinBean.getMap().getId());
                    passwordDialog = null;
                    roomId = -1;
                } else if (talkJoinBean.getCode() == 100017) {
                    try {
                        // 100017 asks for a password. The first time, the prompt is created and
                        // shown; if it already exists, the last password was wrong, so a toast
                        // comes before showing it again. onSubmit sends the retry with the
                        // remembered roomId.
                        if (passwordDialog == null) {
                            passwordDialog = new RoomCreateDialog(context, false, this);
                        } else {
                            ToastUtils.show(context, "密码有误");
                        }
                        passwordDialog.show(getChildFragmentManager(), "enterRoom", isResumed());
                    } catch (Exception e) {
                        ToastUtils.show(context, "加入失败");
                    }
                } else if (talkJoinBean.getCode() == 100004) {
                    ToastUtils.show(context, "房间不存在");
                } else if (talkJoinBean.getCode() == 100005) {
                    ToastUtils.show(context, "房间已满，请加入其它房间");
                } else if (talkJoinBean.getCode() == 100010) {
                    ToastUtils.show(context, "游戏已开始，请加入其它房间");
                } else if (talkJoinBean.getCode() == 100015) {
                    ToastUtils.show(context, "版本太低");
                } else if (talkJoinBean.getCode() == 100016) {
                    ToastUtils.show(context, "等级太低");
                } else {
                    ToastUtils.show(context, "操作异常");
                }
                break;
            //签到
            case DataResult.RESULT_WOLF_CHECKINFO:
                // Same sign-in handling as onSuccess code 42, but here the reply object holds days
                // and today directly.
                try {
                    JSONObject json = new JSONObject(data.toString());
                    String days = json.getString("days");
                    if (json.getString("today").equals("0")) {
                        PrefUtil.putBoolean(context, HAS_HOMEPAGE_SIGN_KEY, false);
                    } else {
                        PrefUtil.putBoolean(context, HAS_HOMEPAGE_SIGN_KEY, true);
                    }
                    PrefUtil.putInt(context, HOMEPAGE_SIGN_KEY, Integer.parseInt(days));
                    if (signDialog == null) {
                        signDialog = new SignDialog(context, this);
                    }
                    signDialog.show(getChildFragmentManager(), "sign", isResumed());
                    // 设置签到对话框
                    int signedDay = PrefUtil.getInt(context, HOMEPAGE_SIGN_KEY);
                    signedDay = signedDay - 1 < 0 ? 0 : signedDay - 1;
                    signDialog.setSigned(signedDay, PrefUtil.getBoolean(context, HAS_HOMEPAGE_SIGN_KEY));
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logWay("签到有误");
                    ToastUtils.show(context, "签到失败");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Transport failures of requestSender calls take no action here.
     */
    @Override
    public void onFailed(NormalFailed<okhttp3.Call> failed, int requestCode) {

    }

    /**
     * Called by RoomCreateDialog. Both modes set roomType 1, so the room opens in
     * RoomChatActivity. Create mode sends a 12-seat talk room named by number with the given
     * password, and join mode retries the remembered roomId with the password.
     */
    @Override
    public void onSubmit(boolean isJoin, String number, String password) {
        roomType = 1;
        if (!isJoin) {
            params.clear();
            params.put("size", "12");
            params.put("name", number);//房间名number
            params.put("otherIn", "2");
            params.put("pwd", password);//密码
            requestSender.putMapParsed(CommonAPI.WOLF_CREATEROOM, params, DataResult.RESULT_WOLF_CREATEROOM);
        } else {
            // Without an id remembered by joinRoom there is nothing to retry, so only a toast is
            // shown.
            if (roomId == -1) {
                ToastUtils.show(context, "加入失败");
            } else {
                //使用id加入
                params.clear();
                params.put("id", roomId);
                params.put("pwd", password);
                //加入房间
                requestSender.deleteMapParsed(CommonAPI.WOLF_JOINTALKROOM, params, DataResult.RESULT_WOLF_JOINTALKROOM);
            }
        }
    }


}
