/*
 * Runs the sign-in screen, logging a user in either with a phone and password or through a WeChat
 * or QQ profile fetched by UMShareAPI. Both paths post a one-element JSON array through the
 * RequestManager singleton, with this activity set as its callback and a tag, and onSuccess parses
 * the reply for either tag. A successful reply stores the session and user id in preferences, sets
 * AppState.currentUser and opens FillActivity or MainActivity before finishing. One lazily created
 * ProgressDialog is shared by all paths, and onActivityResult must forward results to UMShareAPI
 * for the third-party path to reach authListener.
 */
package com.velbetro.langren.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.HashUtil;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONObject;

public class SignInActivity extends BaseActivity implements View.OnClickListener, RequestManager.ResponseCallback {
    
    /**
     * These tags come back in onSuccess and tell a password login from a third-party login.
     */
    private static final int PWD_LOGIN = 24;
    private static final int OPEN_LOGIN = 34;
    
    /**
     * Bound in bindViews and read when the sign-in button is tapped.
     */
    EditText userNameEdit;
    
    EditText passwordEdit;
    /**
     * When true, the next toggle reveals the password; it flips after each toggle, so the first
     * tap on the eye icon shows the text.
     */
    private boolean passwordVisible = true;
    /**
     * Created by whichever path runs first and then reused with show(), so its cancelable setting
     * sticks: it stays non-cancelable if password login created it, or cancelable if WeChat or QQ
     * did.
     */
    private ProgressDialog progressDialog;
    /**
     * Receives the profile requested by getPlatformInfo for both the WeChat and QQ buttons and
     * turns it into a third-party login request.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            
        }
        
        @Override
        public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> data) {
            // A request is sent only when the platform returned a profile map.
            if (data != null) {
                int type;
                // WeChat maps to type 1; any other platform maps to 2, and QQ is the only other
                // one this screen asks for.
                if (share_media == SHARE_MEDIA.WEIXIN) {
                    type = 1;
                } else {
                    type = 2;
                }
                String thirdId = data.get("uid");
                String name = data.get("screen_name");
                int sex;
                // A gender value of 男 gives sex 0, and any other value gives 1.
                if (data.get("gender").equals("男")) {
                    sex = 0;
                } else {
                    sex = 1;
                }
                String region = data.get("city");
                String img = data.get("iconurl");
                
                // values are quoted so that they cannot break the JSON
                RequestManager.getInstance()
                              .setCallback(SignInActivity.this)
                              .request("wolf.third", "[{\"thirdId\":" + JSONObject.quote(String.valueOf(thirdId))
                                                           + ",\"type\":\"" + type
                                                           + "\",\"nick\":" + JSONObject.quote(String.valueOf(name))
                                                           + ",\"sex\":" + sex
                                                           + ",\"region\":" + JSONObject.quote(String.valueOf(region))
                                                           + ",\"img\":" + JSONObject.quote(String.valueOf(img))
                                                           + "}]", OPEN_LOGIN);
            }
            
        }
        
        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // Shows the platform name followed by a failure message and hides the progress dialog.
            ToastUtils.show(SignInActivity.this, share_media + "登录失败");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        
        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            ToastUtils.show(SignInActivity.this, share_media + "登录失败");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        // Runs after setContentView, because findViewById needs the inflated layout.
        bindViews();
        bindClickListeners();
        // Registers this screen in the application's activity list; onDestroy removes it again.
        BaseApplication.addActivity(this);
    }
    
    private void bindClickListeners() {
        findViewById(R.id.tv_sign).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_forget).setOnClickListener(this);
        findViewById(R.id.tv_weixin).setOnClickListener(this);
        findViewById(R.id.tv_qq).setOnClickListener(this);
        findViewById(R.id.iv_look).setOnClickListener(this);
    }
    
    private void bindViews() {
        userNameEdit = findViewById(R.id.edit_user);
        passwordEdit = findViewById(R.id.edit_pwd);
    }
    
    public void togglePasswordVisibility() {
        if (passwordVisible) {
            //密码可见
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            
        } else {
            //密码不可见
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            
        }
        passwordVisible = !passwordVisible;
        // Moves the cursor to the end of the text after the transformation changes.
        passwordEdit.setSelection(passwordEdit.getText()
                                              .length());
    }
    
    /**
     * Sends the login name escaped with JSONObject.quote and the password as an MD5 hex digest;
     * the PWD_LOGIN tag routes the reply to the password branch of onSuccess.
     */
    private void login(String phone, String pwd) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "请稍等...", "登录中...", true);
            progressDialog.setCancelable(false);
        } else {
            progressDialog.show();
        }
        // The callback is set on the shared singleton just before each request, so the reply
        // reaches this activity.
        RequestManager.getInstance()
                      .setCallback(this)
                      .request("mobile.common.login", "[{\"loginName\":" + JSONObject.quote(phone) + ",\"passwd\":\""
                                                         + HashUtil.md5Hex(pwd) + "\"}]", PWD_LOGIN);
    }
    
    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UMShareAPI needs this result to finish the WeChat or QQ authorization and call
        // authListener.
        UMShareAPI.get(this)
                  .onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onFailure(Throwable e, int code) {
        // Network or request failure for either login tag: shows a retry message and closes the
        // dialog.
        ToastUtils.show(this, "登录错误，请重新登录");
        progressDialog.dismiss();
    }
    
    @Override
    public void onSuccess(Object result, int tag) {
        // Both login tags share the parsing below; they differ only in where the user object and
        // session are found and where the user goes next.
        switch (tag) {
            case PWD_LOGIN:
            case OPEN_LOGIN:
                
                try {
                    JSONObject response = new JSONObject((String) result);
                    JSONObject value = response.getJSONObject("value");
                    // Success needs all three checks: outer code 0, msg equal to "success", and an
                    // inner value.code of 0.
                    if (response.getInt("code") == 0 && response.getString("msg")
                                                            .equals("success") && value.getInt("code")
                                                                                        == 0) {
                        JSONObject user;
                        // A third-party reply holds the user in value.dataList[0] with msession
                        // inside it. A password reply holds it in value.user, with msession beside
                        // it in value, and also stores the returned pwd.
                        if (tag == OPEN_LOGIN) {
                            user = value.getJSONArray("dataList")
                                             .getJSONObject(0);
                            PrefUtil.putInt(this, "login_type", user.getInt("type"));
                            PrefUtil.putString(this, "msession", user.getString("msession"));
                            
                        } else {
                            user = value.getJSONObject("user");
                            PrefUtil.putString(this, "pwd", user.getString("pwd"));
                            PrefUtil.putString(this, "msession", value.getString("msession"));
                        }
                        
                        PrefUtil.putInt(this, "uid", user.getInt("id"));
                        AppState.currentUser = new Gson().fromJson(user.toString(), UserInfo.class);
                        LogUtil.logWay("登录uid：" + user.getInt("id"));
                        // A password account whose update_tm equals its create_tm has never been
                        // edited. For example, 1000 and 1000 go to FillActivity, while 1000 and
                        // 1500 go to MainActivity; third-party logins always go to MainActivity.
                        if (tag == PWD_LOGIN && user.getInt("update_tm") == user.getInt("create_tm")) {
                            LogUtil.logWay("填写信息");
                            PrefUtil.putString(this, "current", "fill");
                            startActivity(new Intent(this, FillActivity.class));
                            progressDialog.dismiss();
                            
                        } else {
                            LogUtil.logWay("跳转主页");
                            // The main-page path resets updateTime to 0 and sets "current" to
                            // "exist", while the fill path sets it to "fill".
                            PrefUtil.putLong(this, "updateTime", 0L);
                            PrefUtil.putString(this, "current", "exist");
                            progressDialog.dismiss();
                            startActivity(new Intent(this, MainActivity.class));
                        }
                        LogUtil.logWay("关闭窗口");
                        // Closes the sign-in screen so Back does not return to it; the break then
                        // skips the error toasts below.
                        finish();
                        break;
                    }
                    
                    // Code 100002 shows a wrong account or password message; any other code is
                    // shown after the generic error text.
                    if (value.getInt("code") == 100002) {
                        ToastUtils.show(this, "账号或者密码错误");
                        
                    } else {
                        ToastUtils.show(this, "登录异常" + value.getInt("code"));
                    }
                    progressDialog.dismiss();
                    
                } catch (Exception e) {
                    // Missing keys, a non-string result or malformed JSON all end here with a
                    // generic error toast.
                    e.printStackTrace();
                    ToastUtils.show(this, "登录异常");
                }
                break;
        }
        // Runs after the switch for any tag, so the dialog also closes after the exception branch,
        // which does not dismiss it itself.
        progressDialog.dismiss();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sign:
                String phone = userNameEdit.getText()
                                           .toString();
                String pwd = passwordEdit.getText()
                                         .toString();
                // Both fields must be non-empty; text is not trimmed, so spaces alone pass this
                // check.
                if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
                    login(phone, pwd);
                    
                } else {
                    ToastUtils.show(this, "输入不能为空");
                }
                break;
            case R.id.iv_look:
                
                togglePasswordVisibility();
                break;
            case R.id.tv_forget:
                Intent intent = new Intent(this, RetrievePwdActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_register:
                Intent intent1 = new Intent(this, RegisterActivity.class);
                startActivity(intent1);
                break;
            case R.id.tv_weixin:
                // The third-party dialogs are cancelable, unlike the one created by password
                // login.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "请稍等...", "登录中...", true);
                    progressDialog.setCancelable(true);
                } else {
                    progressDialog.show();
                }
                // The profile arrives in authListener.onComplete, which then posts the wolf.third
                // request.
                UMShareAPI.get(this)
                          .getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener);
                break;
            case R.id.tv_qq:
                if (progressDialog == null) {
                    progressDialog = ProgressDialog.show(this, "请稍等...", "登录中...", true);
                    progressDialog.setCancelable(true);
                } else {
                    progressDialog.show();
                }
                UMShareAPI.get(this)
                          .getPlatformInfo(this, SHARE_MEDIA.QQ, authListener);
                break;
            default:
                break;
        }
        
    }
    
}
