/*
 * Collects feedback text and, after a one-second delay, swaps the form for a status view.
 * Submitting checks the input, disables the button and shows a progress dialog. It then posts a
 * runnable that hides the input area and button, shows the status image and texts, and closes the
 * dialog. onDestroy cancels the pending runnable and closes the dialog.
 */
package com.velbetro.langren.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.utils.ToastUtils;

/**
 * 反馈界面
 *
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
    private EditText feedbackInput;
    private Button submitButton;
    private ProgressDialog progressDialog;
    /** The delayed switch to the status views; removed in onDestroy so it never runs on a destroyed page. */
    private Runnable showState;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        BaseApplication.addActivity(this);
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        feedbackInput = findViewById(R.id.et_feedback);
        submitButton = findViewById(R.id.btn_submit);
    }

    private void bindListeners() {
        findViewById(R.id.iv_return).setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.btn_submit:
                submitFeedback();
                break;
            default:
                break;
        }
    }

    private void submitFeedback() {
        // Only zero-length input is rejected, so text made of spaces passes.
        if (TextUtils.isEmpty(feedbackInput.getText().toString())) {
            ToastUtils.show(this, "输入不能为空");
            return;
        }

        // Disabling the button stops repeat taps from posting another runnable and opening another
        // dialog.
        submitButton.setEnabled(false);
        progressDialog = ProgressDialog.show(this,"请稍等","提交中...");
        // Posted with a 1000 ms delay. The field keeps the reference for onDestroy.
        BaseApplication.getHandler().postDelayed(showState = new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.rl_feedback).setVisibility(View.GONE);
                submitButton.setVisibility(View.GONE);
                findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_state).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_state_des).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
        },1000);
    }

    @Override
    protected void onDestroy() {
        BaseApplication.getHandler().removeCallbacks(showState);
        // progressDialog is null if feedback was never submitted.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
