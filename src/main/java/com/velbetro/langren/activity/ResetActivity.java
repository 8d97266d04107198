/*
 * Sets a password in one of two modes, chosen by the "tm" intent extra. With 0 it changes the
 * password and requires the old one. With any other value it sets a new password after the
 * forgot-password flow, using the vcode and userName extras that flow passes in. submit validates
 * and hashes the input, shows a progress dialog and sends wolf.updatePwd with this activity as the
 * callback. It uses request type 25 for a change and 22 for a reset. The type decides how the
 * result is read in onSuccess, and both callbacks dismiss the dialog.
 */
package com.velbetro.langren.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.HashUtil;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;

import org.json.JSONObject;

public class ResetActivity extends BaseActivity implements View.OnClickListener, RequestManager.ResponseCallback {
	private EditText etOldPwd;
	private EditText etNewPwd;
	private EditText etConfirmPwd;
	private ProgressDialog progressDialog;
	/**
	 * Holds the plain text briefly, then the MD5 hex once validation passes; after a successful
	 * change the hash is what goes into preferences.
	 */
	private String newPwd; //新密码
	private int resetType; //0:修改密码  1：设置密码
	private String vcode;
	private Button btnReset;
	private String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset);
		BaseApplication.addActivity(this);
		initViews();
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		BaseApplication.removeActivity(this);
		super.onDestroy();
	}

	private void bindListeners() {
		findViewById(R.id.iv_return).setOnClickListener(this);
		btnReset.setOnClickListener(this);
	}

	/**
	 * resetType is read first because it decides the title, the button text and whether the
	 * old-password field is shown.
	 */
	private void initViews() {
		btnReset = findViewById(R.id.btn_reset);
		Intent intent = getIntent();
		resetType = intent.getIntExtra("tm", 0);
		if (resetType != 0) {
			vcode = intent.getStringExtra("vcode");
			userName = intent.getStringExtra("userName");
			((TextView) findViewById(R.id.tv_title)).setText("设置新密码");
			btnReset.setText("提交");
		}
		findViewById(R.id.et_oldPwd).setVisibility(resetType == 0 ? View.VISIBLE : View.GONE);
		etNewPwd = findViewById(R.id.et_pwd);
		etConfirmPwd = findViewById(R.id.et_addPwd);
		etOldPwd = findViewById(R.id.et_oldPwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_return:
				finish();
				break;
			case R.id.btn_reset:
				submit();
				break;
		}
	}

	/**
	 * Checks run in order: empty fields, mismatch, length, allowed characters, then new equal to
	 * old. The first failure shows a toast and returns before any request is made.
	 */
	private void submit() {
		String enteredPwd = etNewPwd.getText().toString();
		String confirmedPwd = etConfirmPwd.getText().toString();
		String oldPwdHash = HashUtil.md5Hex(etOldPwd.getText().toString());
		newPwd = enteredPwd;
		if (TextUtils.isEmpty(enteredPwd) || TextUtils.isEmpty(confirmedPwd) || (resetType == 0 && TextUtils.isEmpty(etOldPwd.getText().toString()))) {
			ToastUtils.show(this, "输入不能空");
			return;
		}
		if (!enteredPwd.equals(confirmedPwd)) {
			ToastUtils.show(this, "两次输入不一致");
			return;
		}
		// Accepts 6 to 15 characters inclusive, so 5 or 16 are rejected.
		if (!(enteredPwd.length() >= 6 && enteredPwd.length() <= 15)) {
			ToastUtils.show(this, "密码长度不够");
			return;
		}
		if (!isValidPassword(enteredPwd)) {
			ToastUtils.show(this, "输入密码不符合要求");
			return;
		}
		newPwd = HashUtil.md5Hex(enteredPwd);
		// Compares hashes, so a new password that is the same as the old one is rejected without
		// comparing plain text.
		if (newPwd.equals(oldPwdHash)) {
			ToastUtils.show(this, "新密码不能和旧密码一致");
			return;
		}
		// Created once and not cancelable, so it cannot be dismissed while the request is pending;
		// later submits reuse it.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, "请稍等", "提交修改中...", true);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
		// Mode 0 sends {"pwd":newHash,"oriPwd":oldHash}; the other mode sends
		// {"pwd":newHash,"userName":...,"vcode":...}. The closing quote added after the ternary
		// ends whichever value was last.
		RequestManager.getInstance().setCallback(this).request("wolf.updatePwd",
				"[{\"pwd\":\"" + newPwd + "\"" + (resetType == 0 ? ",\"oriPwd\":\"" + oldPwdHash : (",\"userName\":\"" + userName + "\",\"vcode\":\"" + vcode)) + "\"}]",
				resetType == 0 ? 25 : 22);
		// Logs the same shape with both password hashes masked.
		LogUtil.logWay("[{\"pwd\":\"***\"" + (resetType == 0 ? ",\"oriPwd\":\"***" : (",\"userName\":\"" + userName + "\",\"vcode\":\"" + vcode)) + "\"}]");
	}

	/**
	 * The {6,15} quantifier applies the same length limits as submit, and every character must
	 * belong to the listed classes.
	 */
	public static boolean isValidPassword(String password) {
		String regex = "^([A-Z]|[a-z]|[0-9]|[-=[];,./~!@#$%^*()_+}{:?]]){6,15}$";
		return password.matches(regex);
	}

	@Override
	public void onFailure(Throwable error, int requestType) {
		ToastUtils.show(this, "修改失败，请重试");
		// Assumes submit already created the dialog; failures only arrive for requests submit
		// sent.
		progressDialog.dismiss();
	}

	@Override
	public void onSuccess(Object result, int requestType) {
		if (requestType == 25) {
			// The result is cast to DateBean for type 25 and to String otherwise, so the expected
			// result type depends on the request type.
			DateBean dateBean = (DateBean) result;
			if (dateBean.getCode() == 0 && "success".equals(dateBean.getMsg()) && dateBean.getValue() != null && dateBean.getValue().getCode() == 0) {
				// The stored value is the MD5 hex of the new password.
				PrefUtil.putString(this, "pwd", newPwd);
				ToastUtils.show(this, "修改成功");
			} else {
				ToastUtils.show(this, "操作失败");
			}
		} else {
			String re = (String) result;
			try {
				LogUtil.logWay("忘记密码修改结果：" + re);
				JSONObject ob = new JSONObject(re);
				String msg = ob.getString("msg");
				int code = ob.getInt("code");
				JSONObject value = ob.getJSONObject("value");
				int valueCode = value.getInt("code");
				if (msg.equals("success") && code == 0 && valueCode == 0) {
					ToastUtils.show(this, "修改成功");
					// Disables the button before finishing so a second tap cannot resubmit.
					btnReset.setEnabled(false);
					btnReset.setText("成功修改");
					finish();
				} else {
					ToastUtils.show(this, "操作失败");
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtils.show(this, "操作失败");
			}
		}
		// Runs after either branch, so the dialog closes on success and on failure alike.
		progressDialog.dismiss();
	}
}
