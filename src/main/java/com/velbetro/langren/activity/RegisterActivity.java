/*
 * Runs the registration screen, which takes a phone number, a password and an SMS verification
 * code. Tapping the code button sends wolf.vCode as request type 23, and on success timerHandler
 * runs a 60-second countdown that keeps the button disabled. Tapping register sends wolf.reg as
 * type 22 with the MD5 hex of the password. A successful registration then sends
 * mobile.common.login as type 24, using the userName and pwd fields kept from the register tap.
 * The login reply's session and user id are saved to preferences and FillActivity is opened. The
 * request type passed through sendRequest is the only thing that decides which follow-up step the
 * shared callback takes.
 */
package com.velbetro.langren.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.HashUtil;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Seconds left before a new code can be requested. It is set to 60 when the code request
     * succeeds and counted down once per tick by timerHandler; at 0 the button is enabled again.
     */
    private int countdown = 0;
    /**
     * After the register checks pass this holds the MD5 hex, not the typed text, so the chained
     * login request sends the hash.
     */
    private String pwd ;
    private EditText etUserName,etPwd,etVerifyCode;
    private Button btnProving ;
    /**
     * Re-read from the input on every button tap; the login step uses whatever value the last
     * register tap stored.
     */
    private String  userName ;
    /**
     * Built lazily on the first agreement tap and then reused, whichever of the two agreement
     * paths runs first.
     */
    private Dialog agreementDialog;
    private TextView tvAgreement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        BaseApplication.addActivity(this);
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        btnProving.setOnClickListener(this);
        findViewById(R.id.iv_register).setOnClickListener(this);
        findViewById(R.id.tv_return).setOnClickListener(this);
        // The 11 characters of "点击注册按钮即表示同意" come before "《", so the span at index 11 covers only
        // the bracketed agreement title (indexes 11 to 20).
        SpannableString spannableString = new SpannableString("点击注册按钮即表示同意《狼人杀用户协议》");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The confirm button inside the dialog is routed to this activity's onClick, whose
                // btn_determine case dismisses it.
                if (agreementDialog == null) {
                    agreementDialog = new Dialog(RegisterActivity.this);
                    View view = View.inflate(RegisterActivity.this, R.layout.dialog_agreement, null);
                    view.findViewById(R.id.btn_determine).setOnClickListener(RegisterActivity.this);
                    agreementDialog.setContentView(view);
                    Window window = agreementDialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    TextView tvDes = view.findViewById(R.id.tv_des);
                    // Gives the agreement text its own scrolling so long text fits inside the
                    // dialog.
                    tvDes.setMovementMethod(new ScrollingMovementMethod());
                }
                agreementDialog.show();
            }
            @Override
            public void updateDrawState(TextPaint ds) {//重新父类方法，去掉底线
                super.updateDrawState(ds);
                // The color is set after super so it overrides the default link color from the
                // paint.
                ds.setColor(getResources().getColor(R.color.btn_share_color));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickableSpan, 11, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpan. The
        // transparent highlight hides the colored background that would otherwise flash when the
        // link is pressed.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreement.setHighlightColor(getResources().getColor(android.R.color.transparent));
        tvAgreement.setText(spannableString);
    }

    private void initViews() {
        btnProving = findViewById(R.id.bt_proving);
        etVerifyCode = findViewById(R.id.et_proving);
        etUserName = findViewById(R.id.et_userName);
        etPwd = findViewById(R.id.et_pwd);
        tvAgreement = findViewById(R.id.tv_agreement);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_determine:
                agreementDialog.dismiss();break;
            case R.id.bt_proving:
                userName = etUserName.getText().toString();
                // Only the length is checked, and only its lower bound: a 12-character entry
                // passes, while "1381234" (7 characters) is rejected.
                if(TextUtils.isEmpty(userName)||userName.length() < 11){
                    ToastUtils.show(RegisterActivity.this,"请输入正确的手机号");
                }else {
                    // Builds the JSON array by string concatenation, so the phone text goes in
                    // exactly as typed.
                    String params = "[{\"userName\":\"" + userName + "\"}]";
                    sendRequest("wolf.vCode", params, 23);
                }
                break;
            case R.id.iv_register:
                //注册
                userName = etUserName.getText().toString();
                pwd = etPwd.getText().toString();
                String verifyCode = etVerifyCode.getText().toString();
                // The checks run in order (phone, password, code, then password length), and the
                // first failure shows its toast and leaves the switch. Unlike the code request,
                // this path has no 11-digit check.
                if(TextUtils.isEmpty(userName)){
                    ToastUtils.show(this,"手机号不能为空");
                    break;
                }
                if(TextUtils.isEmpty(pwd)){
                    ToastUtils.show(this,"密码不能为空");
                    break;
                }
                if(TextUtils.isEmpty(verifyCode)){
                    ToastUtils.show(this,"验证码不能为空");
                    break;
                }
                if(pwd.length() < 6){
                    ToastUtils.show(this,"密码不能少于6位");
                    break;
                }
                // Overwrites the field with the hash. The next tap re-reads the raw text first, so
                // the password is never hashed twice.
                pwd = HashUtil.md5Hex(pwd);
                // Logs the request with the password masked.
                LogUtil.logWay("wolf.reg --  "+"[{\"userName\":\""+userName+"\",\"pwd\":\"***\",\"vcode\":\""+verifyCode+"\"}]");
                sendRequest("wolf.reg","[{\"userName\":\""+userName+"\",\"pwd\":\""+pwd+"\",\"vcode\":\""+verifyCode+"\"}]",22);
                break;
            case R.id.tv_return:  //返回
                finish();
                break;
            case R.id.tv_agreement:
                if (agreementDialog == null) {
                    agreementDialog = new Dialog(this);
                    View view = View.inflate(this, R.layout.dialog_agreement, null);
                    view.findViewById(R.id.btn_determine).setOnClickListener(this);
                    agreementDialog.setContentView(view);
                    Window window = agreementDialog.getWindow();
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    TextView tvDes = view.findViewById(R.id.tv_des);
                    tvDes.setMovementMethod(new ScrollingMovementMethod());
                }
                agreementDialog.show();
                break;
        }
    }

    /**
     * Each call installs a new anonymous callback on the shared RequestManager instance just
     * before sending. The requestType handed back to the callback shadows this parameter and
     * chooses the next step: 23 starts the countdown, 22 sends the login, 24 stores the session.
     */
    private void sendRequest(String method, String params, final int requestType) {
        RequestManager.getInstance().setCallback(new RequestManager.ResponseCallback() {
            @Override
            public void onFailure(Throwable error, int requestType) {
                ToastUtils.show(RegisterActivity.this,"操作失败，请重试");
            }
            @Override
            public void onSuccess(Object result, int requestType) {
                JSONObject ob;
                try {
                    // The reply must be a JSON string with msg, code and value.code. A missing key
                    // throws JSONException, which is only printed, so the user sees no toast.
                    ob = new JSONObject((String) result);
                    String msg = ob.getString("msg");
                    int code = ob.getInt("code");
                    JSONObject value = ob.getJSONObject("value");
                    int valueCode = value.getInt("code");
                    // Success needs all three: msg "success", outer code 0 and inner code 0.
                    if(msg.equals("success")&&code==0&&valueCode==0){
                        String str ="";
                        // Any type other than 23, including the login reply 24, shows the
                        // registration-success text.
                        if(requestType == 23){
                            str = "已发送验证码，请稍等";
                        }else {
                            str = "注册成功";
                        }
                        ToastUtils.show(RegisterActivity.this,str);
                        if(requestType == 23){
                            // Starting at 60, the handler shows 60 down to 1, one second apart,
                            // and then restores the button.
                            countdown = 60;
                            btnProving.setBackgroundResource(R.color.bg_yzm);
                            btnProving.setEnabled(false);
                            timerHandler.sendEmptyMessage(0);
                        }else if(requestType == 22){  //请求登陆
                            // Cancels any pending countdown tick before the login request is sent.
                            timerHandler.removeMessages(0);
                            // The login reuses the hashed password kept in the pwd field; its
                            // reply comes back as type 24.
                            sendRequest("mobile.common.login","[{\"loginName\":\""+userName+"\",\"passwd\":\""+pwd+"\"}]",24);
                        }else if(requestType == 24){
                            // Saves msession and the user id, and sets "current" to "fill" in
                            // preferences. It then moves on to FillActivity and closes this
                            // screen.
                            String msession = value.getString("msession");
                            JSONObject user = value.getJSONObject("user");
                            int uid = user.getInt("id");
                            PrefUtil.putString(RegisterActivity.this,"msession",msession);
                            PrefUtil.putInt(RegisterActivity.this,"uid",uid);
                            PrefUtil.putString(RegisterActivity.this,"current","fill");
                            startActivity(new Intent(RegisterActivity.this,FillActivity.class));
                            finish();
                        }
                    }else if(valueCode==100000){
                        ToastUtils.show(RegisterActivity.this,"验证码错误");
                    }else if(valueCode == 100001){
                        ToastUtils.show(RegisterActivity.this,"账号已经存在");
                    }else {
                        ToastUtils.show(RegisterActivity.this,"操作失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).request(method, params, requestType);
    }

    /**
     * Created with the default constructor, so it runs on the thread that built the activity. A
     * message with what 0 is one tick: while countdown is above 0 it shows the count, decrements
     * it and posts the next tick 1000 ms later. At 0 it restores the text, the enabled state and
     * the color.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (countdown > 0) {
                    btnProving.setText(countdown + "s后重新发送");
                    countdown--;
                    sendEmptyMessageDelayed(0, 1000);
                } else {
                    btnProving.setText("获取验证码");
                    btnProving.setEnabled(true);
                    btnProving.setBackgroundResource(R.color.btn_share_color);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Starts false, so the first call to change applies the hiding transformation; each call then
     * flips the mode.
     */
    private boolean showPasswordNext = false;
    public void change(View v){
        if(showPasswordNext){
            etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }else{
            etPwd.setTransformationMethod( PasswordTransformationMethod.getInstance());
        }
        showPasswordNext = !showPasswordNext;
        // Puts the cursor back at the end of the text after the transformation is swapped.
        etPwd.setSelection(etPwd.getText().length());
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this,SignInActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addActivity in onCreate so the BaseApplication registry does not keep a
        // finished activity.
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
