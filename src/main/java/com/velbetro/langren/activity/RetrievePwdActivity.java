/*
 * Handles the first step of recovering a forgotten password. An 11-character phone number gets a
 * code through wolf.vCode as type 23, and a successful request starts a 60-second countdown on the
 * code button. The entered code is then checked through wolf.validateVcode as type 22. On success
 * the activity opens ResetActivity with tm 1 plus the code and phone, then closes. The activity is
 * its own RequestManager callback, and requestType alone decides the branch taken in onSuccess.
 */
package com.velbetro.langren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;

import org.json.JSONObject;

public class RetrievePwdActivity extends BaseActivity implements View.OnClickListener, RequestManager.ResponseCallback {
	private EditText etUserName; //用户账号
	private EditText etVerifyCode; //验证码
	private Button btnProving; //获取验证码

	private int countdown = 0; //重新获取验证码倒计时
	private String phone; //手机号
	private String vcode; //验证码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrievepwd);
		initViews();
		initListeners();
	}

	private void initViews() {
		etUserName = findViewById(R.id.et_userName);
		etVerifyCode = findViewById(R.id.et_proving);
		btnProving = findViewById(R.id.btn_proving);
	}

	private void initListeners() {
		findViewById(R.id.iv_return).setOnClickListener(this);
		findViewById(R.id.btn_proving).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.iv_return:
				finish();
				break;
			case R.id.btn_proving:
				requestVcode();
				break;
			case R.id.btn_next:
				verifyVcode();
				break;
		}
	}

	private void requestVcode() {
		phone = etUserName.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			ToastUtils.show(this, "输入不能空");
			return;
		}
		// Needs exactly 11 characters; only the length is checked.
		if (phone.length() != 11) {
			ToastUtils.show(this, "输入电话号不正确");
			return;
		}
		RequestManager.getInstance().setCallback(this).request("wolf.vCode", "[{\"userName\":\"" + phone + "\"}]", 23);
	}

	/**
	 * Re-reads the phone from the input, so the value checked is what is typed now, not what was
	 * used to request the code.
	 */
	private void verifyVcode() {
		phone = etUserName.getText().toString();
		vcode = etVerifyCode.getText().toString();
		if (TextUtils.isEmpty(vcode)) {
			ToastUtils.show(this, "验证码输入不能为空");
			return;
		}
		//验证验证码
		RequestManager.getInstance().setCallback(this).request("wolf.validateVcode", "[{\"userName\":\"" + phone + "\",\"vcode\":\"" + vcode + "\"}]", 22);
	}

	@Override
	public void onFailure(Throwable error, int requestType) {
		ToastUtils.show(this, "操作失败");
	}

	/**
	 * Success needs msg "success", outer code 0 and inner code 0. Apart from inner code 100011,
	 * which gets its own message, other failure codes show nothing.
	 */
	@Override
	public void onSuccess(Object result, int requestType) {
			String re = (String) result;
			LogUtil.logWay(re);
			try {
				JSONObject ob = new JSONObject(re);
				String msg = ob.getString("msg");
				int code = ob.getInt("code");
				JSONObject value = ob.getJSONObject("value");
				int valueCode = value.getInt("code");
				if (msg.equals("success") && code == 0 && valueCode == 0){
				// Type 23 starts the countdown. Any other successful type, here the code check
				// (22), moves on to the reset screen.
				if (requestType == 23) {
					String str = "";
					if (requestType == 23) {
						str = "已发送验证码，请稍等";
					} else {
						str = "注册成功";
					}
					Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
					if (requestType == 23) {
						// With 60, the handler shows 60 down to 1, one second apart, and then
						// re-enables the button.
						countdown = 60;
						btnProving.setBackgroundResource(R.color.bg_yzm);
						btnProving.setEnabled(false);
						timerHandler.sendEmptyMessage(0);
					}
				} else {
					// Cancels the pending countdown tick before leaving the screen.
					timerHandler.removeMessages(0);
					Intent intent = new Intent(RetrievePwdActivity.this, ResetActivity.class);
					// A tm value other than 0 puts ResetActivity in set-new-password mode, where
					// it reads the vcode and userName extras.
					intent.putExtra("tm", 1);
					intent.putExtra("vcode",vcode);
					intent.putExtra("userName",phone);
					startActivity(intent);
					finish();
				}
			}else if(valueCode==100011){
				ToastUtils.show(this, "一天获取验证码次数过多，请明天再试");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show(this, "操作失败");
		}
	}

	/**
	 * Each what-0 message shows the remaining count, decrements it and posts the next tick after
	 * 1000 ms. At 0 it restores the button's text, enabled state and color.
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
}
