/*
 * Entry screen that either sends a known user straight on or offers QQ, WeChat and phone login.
 * With the boolean extra "start" set, the sign-in panel shows at once. Otherwise it reads the
 * stored "current" state and posts a 3 s check. For "exist" it also asks for the user record
 * (request 27), whose success asks for the gift list (request 35). Third-party taps run platform
 * authorization through authListener, send the profile through apiClient, and handle the reply in
 * onFailed. AppState.currentUser and the PrefUtil keys "current", "uid", "msession", "login_type"
 * and "updateTime" are the state shared between these steps, and a server code of 1006 on 27 or 35
 * logs out.
 */
package com.velbetro.langren.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.GiftBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.netwrokconstart.DataResult;
import com.velbetro.langren.engine.networkutil.responsebean.RpLoginInfo;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 狼人杀启动画面类，包含启动动画，第三方登录，手机号登录入口
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener,RequestManager.ResponseCallback,FailureListener {

    /**
     * Progress dialog for third-party login; built non-cancelable on the first QQ or WeChat tap,
     * then reused, and dismissed by whichever login outcome arrives.
     */
    private ProgressDialog loadingDialog;
    /**
     * Logo image; hidden when "start" is set, otherwise animated by the 3 s check before the
     * sign-in panel appears.
     */
    private ImageView logoView;
    /**
     * Client for the third-party login call; built in onCreate with this activity as its listener,
     * so its replies come back through the two onFailed methods.
     */
    private BaseModel apiClient;
    /** The 3 s splash check; removed in onDestroy so it never runs on a destroyed splash. */
    private Runnable splashCheck;
    /**
     * Receives the platform authorization result for both login buttons and, on success, turns the
     * returned profile into the WOLF_THIRD request parameters.
     */
    private UMAuthListener authListener = new UMAuthListener() {

        /**
         * @desc 授权开始的回调
         * @param share_media 平台名称
         */
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        /**
         * @desc 授权成功的回调
         * @param share_media 平台名称
         * @param i 行为序号
         * @param map 用户资料返回
         */
        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            // A null profile map is handled like an error: toast and close the dialog, with no
            // request sent.
            if(map!=null){
                int type;//第三方登录类型
                String thirdId;
                String nick;
                int sex;
                String region;
                String img;
                // Any platform other than WEIXIN is sent as type 2; logout reads the stored type
                // back the same way (1 is WEIXIN, anything else QQ).
                if(share_media==SHARE_MEDIA.WEIXIN){
                    type = 1;
                }else {
                    type = 2;
                }
                thirdId = map.get("uid");
                nick = map.get("screen_name");
                // Gender "男" becomes 0 and any other value becomes 1.
                if(map.get("gender").equals("男")){
                    sex = 0;
                }else{
                    sex = 1;
                }
                region = map.get("city"); //城市
                img  = map.get("iconurl"); //用户头像

                LogUtil.logWay("登录中");
                // Six parameters go to the server: platform uid, type (1 or 2), nickname, sex (0
                // or 1), city and avatar URL.
                HashMap<String,Object> params = new HashMap<>();
                params.put("thirdId",thirdId);
                params.put("type",type);
                params.put("nick",nick);
                params.put("sex",sex);
                params.put("region",region);
                params.put("img",img);
                // The server reply arrives in onFailed with request id 19, and the dialog stays
                // up until then.
                apiClient.requestWithLogging(CommonAPI.WOLF_THIRD, params, DataResult.RESULT_WOLF_THIRD);
            }else{
                // The toast text is the platform name followed by the failure message, the same
                // text used by onError and onCancel.
                ToastUtils.show(SplashActivity.this, share_media+"登录失败");
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
            }
        }

        /**
         * @desc 授权失败的回调
         * @param share_media 平台名称
         * @param i 行为序号
         * @param throwable 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // Authorization error: tell the user and release the dialog so the buttons can be
            // tapped again.
            ToastUtils.show(SplashActivity.this, share_media+"登录失败");
            if(loadingDialog!=null){
                loadingDialog.dismiss();
            }
        }

        /**
         * @desc 授权取消的回调
         * @param share_media 平台名称
         * @param i 行为序号
         */
        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            // A cancelled authorization is reported exactly like a failure.
            ToastUtils.show(SplashActivity.this, share_media+"登录失败");
            if(loadingDialog!=null){
                loadingDialog.dismiss();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity registers itself with BaseApplication and removes itself again in
        // onDestroy.
        super.onCreate(savedInstanceState);
        BaseApplication.addActivity(this);
        setContentView(R.layout.activity_splash);

        // apiClient must exist before any button is tapped, because authListener uses it.
        apiClient = new BaseModel(this);

        // Binds the buttons and then picks between an instant sign-in panel and the delayed login
        // check.
        checkLoginState();
    }

    /**
     * @desc 初始化控件并检查登录状态，已登录则跳转，否则播放动画后显示登录按钮
     */
    private void checkLoginState(){
        // All three buttons are bound in both branches below, so the phone, QQ and WeChat entries
        // work whether or not the animation runs.
        logoView = findViewById(R.id.iv_logo);
        findViewById(R.id.btn_qq).setOnClickListener(this);
        findViewById(R.id.btn_weixin).setOnClickListener(this);
        findViewById(R.id.btn_phone).setOnClickListener(this);
        // When true, no login check, no delay and no server request happen; the sign-in panel is
        // simply shown.
        final boolean isStart = getIntent().getBooleanExtra("start", false);
        if(isStart){
            logoView.setVisibility(View.GONE);
            findViewById(R.id.ll_sign).setVisibility(View.VISIBLE);
        }else{
            /**
             * @desc 从sharePreference获取当前登陆状态
             */
            final String current = PrefUtil.getString(this, "current");
            //做跳转UI操作
            BaseApplication.getHandler().postDelayed(splashCheck = new Runnable() {
                @Override
                public void run() {
                    Intent intent = null;
                    // A user counts as logged out if the stored state is empty or no user is held
                    // in memory at the 3 s mark. A failed getUser fills that memory from prefs
                    // (see onFailure).
                    if (TextUtils.isEmpty(current) || AppState.currentUser == null) { //未登录
                        // Stored prefs are wiped so stale session data does not survive into a
                        // fresh login.
                        PrefUtil.clearPrefs(SplashActivity.this);
                        int[] location = new int[2];
                        logoView.getLocationOnScreen(location);
                        // The logo moves by its on-screen top minus its own height. For example, a
                        // top at 900 px and a height of 200 px give a final translationY of 700
                        // px.
                        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(logoView, "translationY", 0, location[1] - logoView.getHeight());
                        mAnimator.setDuration(500);
                        mAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // The sign-in panel only appears after the 500 ms logo animation
                                // has finished.
                                findViewById(R.id.ll_sign).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        mAnimator.start();
                    } else {
                        // "fill" means sign-up stopped before the profile was filled in, so
                        // FillActivity resumes it. "exist" opens MainActivity. The splash closes
                        // after either.
                        if ("fill".equals(current)) { //上次登录未完成填写资料
                            intent = new Intent(SplashActivity.this, FillActivity.class);
                        } else if ("exist".equals(current)) { //已注册用户跳转主页面
                            intent = new Intent(SplashActivity.this, MainActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    }
                }
            }, 3000);
            // Runs right after posting the check, so the user refresh (request 27) races the 3 s
            // delay.
            if ("exist".equals(current)) { //根据存储在sharepreference中的登陆状态作判断
                // The stored uid is wrapped in a one-element JSON array; uid 42 gives [{"id":42}].
                String parms = "[{\"id\":"  + PrefUtil.getInt(SplashActivity.this, "uid")+ "}]";
                RequestManager.getInstance().setCallback(SplashActivity.this).request("wolf.getUser", parms, 27);
            }
        }
    }


    /**
     * @param error
     * @param requestCode
     * @desc 发送请求错误的回调响应
     */
    @Override
    public void onFailure(Throwable error, int requestCode) {
        // If fetching the user fails, the user cached in prefs is loaded so the 3 s check still
        // finds someone logged in.
        if(requestCode==27){ //获取用户信息出错
            AppState.currentUser = PrefUtil.getUserInfo(this);
        }else if(requestCode==34){ //登录出错
            // Login request 34 failed: report it and close the dialog.
            ToastUtils.show(this, "登录错误，请重新登录");
            loadingDialog.dismiss();
        }
    }

    /**
     * @param o
     * @param requestCode
     * @desc 请求成功回调响应
     */
    @Override
    public void onSuccess(Object o , int requestCode) {
        switch (requestCode) {
            case 34: //登录
                try{
                    LogUtil.logWay("登录");
                    // The reply is a JSON string whose outer object holds "code", "msg" and an
                    // inner "value" object with its own "code".
                    JSONObject obj = new JSONObject((String)o);
                    JSONObject value = obj.getJSONObject("value");
                    // All three checks must pass: outer code 0, msg "success" and inner code 0.
                    // Otherwise the inner code is shown in the toast.
                    if (obj.getInt("code") == 0 && obj.getString("msg").equals("success") && value.getInt("code")==0) {
                        // Only the first entry of dataList is used as the logged-in user.
                        JSONObject data = value.getJSONArray("dataList").getJSONObject(0);
                        /**
                         * @desc 保存用户信息
                         */
                        PrefUtil.putInt(SplashActivity.this,"login_type",data.getInt("type"));
                        PrefUtil.putString(SplashActivity.this,"msession",data.getString("msession"));
                        PrefUtil.putInt(SplashActivity.this, "uid", data.getInt("id"));
                        // The same record is kept in prefs (type, session, uid) and in memory as
                        // AppState.currentUser.
                        AppState.currentUser = new Gson().fromJson(data.toString(),UserInfo.class);
                        LogUtil.logWay("登录uid："+data.getInt("id"));
                        // Equal update and create times mean the profile was never edited, so the
                        // user is sent to fill it in and "current" becomes "fill".
                        if(data.getInt("update_tm") == data.getInt("create_tm")){
                            LogUtil.logWay("填写信息");
                            /**
                             * @desc 存入sharepreference
                             */
                            PrefUtil.putString(SplashActivity.this, "current", "fill");
                            startActivity(new Intent(SplashActivity.this, FillActivity.class));
                            loadingDialog.dismiss();
                        }else{
                            LogUtil.logWay("跳转主页");
                            // updateTime is reset to 0 for a finished account, while a successful
                            // getUser (request 27) sets it to the current time.
                            PrefUtil.putLong(SplashActivity.this, "updateTime", 0);
                            PrefUtil.putString(SplashActivity.this, "current", "exist");
                            loadingDialog.dismiss();
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        }
                        LogUtil.logWay("关闭窗口");
                        // Reached after both branches, so the splash closes whether FillActivity
                        // or MainActivity was opened.
                        finish();
                    }else{
                        ToastUtils.show(SplashActivity.this, "登录异常" + value.getInt("code"));
                        loadingDialog.dismiss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    // Any parse error or missing field ends up here: generic toast and the dialog
                    // closed.
                    ToastUtils.show(SplashActivity.this, "登录异常");
                    loadingDialog.dismiss();
                }
                break;
            case 27://获取个人信息
                try {
                    JSONObject resObj = new JSONObject((String) o);
                    LogUtil.logWay((String)o);
                    JSONObject value = resObj.getJSONObject("value");
                    // The checks are nested, so a non-zero inner code or a msg other than
                    // "success" is ignored silently. Only an outer code of 1006 triggers logout.
                    if (resObj.getInt("code") == 0) {
                        if(resObj.getString("msg").equals("success")){
                            if(value.getInt("code")==0){
                                // A null parse result is turned into a JSONException so it reaches
                                // the same catch block as malformed JSON.
                                final UserInfo user = UserParser.parseUserInfo(value);
                                if(user == null){
                                    throw new JSONException("解析失败");
                                }
                                LogUtil.logWay("获取个人信息");
                                AppState.saveUserInfo(SplashActivity.this, user);
                                // Records when the user record was last refreshed.
                                PrefUtil.putLong(SplashActivity.this, "updateTime", System.currentTimeMillis());
                                // The gift list is fetched only after the user record has loaded
                                // successfully, as request 35 with no parameters.
                                RequestManager.getInstance().setCallback(SplashActivity.this).request("wolf.gifts", "", 35);
                                JSONArray dataList = value.getJSONArray("dataList");
                                JSONObject userObj = dataList.getJSONObject(0);
                                // The "received" field of the first dataList entry is kept in
                                // AppState.
                                AppState.received = userObj.getString("received");
                                LogUtil.logWay(AppState.received);
                            }
                        }
                    }else{
                        if(resObj.getInt("code")==1006){
                            logout();
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged; the 3 s check still decides where to go.
                    LogUtil.logWay("数据解析失败");
                    e.printStackTrace();
                }
                break;
            case 35://获取礼物
                LogUtil.logWay("splash="+o);
                try{
                    JSONObject resObj = new JSONObject((String) o);
                    JSONObject val = resObj.getJSONObject("value");
                    // Same three-level check as for the user record; a non-zero inner code or a
                    // msg other than "success" is ignored without notice.
                    if (resObj.getInt("code") == 0) {
                        if(resObj.getString("msg").equals("success")){
                            if(val.getInt("code")==0){
                                String obj = val.getString("dataList");
                                // dataList is read as a raw JSON string and then deserialized with
                                // Gson. AppState.giftList keeps whatever Gson returns, including
                                // null.
                                AppState.giftList = new Gson().fromJson(obj, new TypeToken<List<GiftBean>>() {}.getType());
                                LogUtil.logWay("当前礼物个数："+(AppState.giftList!=null?AppState.giftList.size()+"":"空"));
                            }
                        }
                    }else{
                        // Code 1006 on the gift request logs the user out just like on the user
                        // request.
                        if(resObj.getInt("code")==1006){
                            logout();
                        }
                    }
                }catch (Exception e){
                    // Any exception leaves AppState.giftList unchanged.
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onFailed(Object value, int requestId) {
        // Only the third-party login reply is handled. Any other id, or a reply that is not a
        // String, is ignored and leaves the dialog showing.
        switch (requestId) {
            case DataResult.RESULT_WOLF_THIRD:
                if (value instanceof String) {
                    // The same JSON text is parsed twice: once for the login fields stored in
                    // prefs and once as the in-memory user.
                    RpLoginInfo login = JSON.parseObject(value.toString(), RpLoginInfo.class);
                    AppState.currentUser = JSON.parseObject(value.toString(),UserInfo.class);
                    PrefUtil.putInt(SplashActivity.this, "login_type",login.getType());
                    PrefUtil.putString(SplashActivity.this, "msession", login.getMsession());
                    PrefUtil.putInt(SplashActivity.this, "uid", login.getId());
                    PrefUtil.putLong(SplashActivity.this, "updateTime", 0);
                    // A third-party login is always marked "exist" and sent to MainActivity; no
                    // fill-profile branch exists here.
                    PrefUtil.putString(SplashActivity.this, "current", "exist");
                    loadingDialog.dismiss();
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
                break;
        }
    }

    @Override
    public void onFailed(NormalFailed<okhttp3.Call> value, int requestId) {
        // Any transport failure of an apiClient request ends here: generic toast and the dialog
        // closed.
        Toast.makeText(this, "登录异常", Toast.LENGTH_SHORT).show();
        loadingDialog.dismiss();
    }

    private void logout() {
        // login_type 0 means no third-party login was stored, so no platform authorization is
        // revoked.
        int type = PrefUtil.getInt(SplashActivity.this, "login_type", 0);
        if (type != 0) {
            SHARE_MEDIA media;
            // Same mapping as authListener: 1 is WeChat, any other non-zero value is QQ.
            if (type == 1) {
                media = SHARE_MEDIA.WEIXIN;
            } else {
                media = SHARE_MEDIA.QQ;
            }
            // The revoke result is ignored; logout goes on at once without waiting for it.
            UMShareAPI.get(this).deleteOauth(this, media, new UMAuthListener() {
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

        // 退出登录环信
        EMClient.getInstance().logout(true);
        // 清除缓存数据，pref用户信息等
        PrefUtil.clearPrefs(SplashActivity.this);
        // Prefs, request session headers and the in-memory user are all cleared, so the next check
        // sees a logged-out user.
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = null;
    }


    /**
     * @param view
     * @desc 点击事件回调
     */
    @Override
    public void onClick(View view) {
        // Both platform buttons show the dialog before starting authorization. The authListener
        // callbacks or the login replies close it again.
        switch (view.getId()){
            case R.id.btn_weixin:
                if(loadingDialog==null){
                    // The dialog is indeterminate and, after the next line, cannot be dismissed by
                    // the user, so only code closes it.
                    loadingDialog = ProgressDialog.show(SplashActivity.this,"请稍等...", "登录中...", true);
                    loadingDialog.setCancelable(false);
                }else {
                    loadingDialog.show();
                }
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener);
                break;
            case R.id.btn_qq:
                if(loadingDialog==null){
                    loadingDialog = ProgressDialog.show(SplashActivity.this,"请稍等...", "登录中...", true);
                    loadingDialog.setCancelable(false);
                }else {
                    loadingDialog.show();
                }
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, authListener);
                break;
            case R.id.btn_phone:
                // Phone login opens SignInActivity without finishing the splash, so back returns
                // here.
                Intent intent = new Intent(this, SignInActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /** attention to this below ,must add this**/
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        BaseApplication.getHandler().removeCallbacks(splashCheck);
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }

}
