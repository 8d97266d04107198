/*
 * Shows the about screen. It inflates activity_about and, once on creation, writes a version label
 * followed by BaseApplication's version name into tv_version.
 */
package com.velbetro.langren.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.constart.BaseApplication;

/**
 * 关于页：显示当前版本号，由“我的”页面的 rl_about 打开
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or tv_version is not found.
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tv_version)).setText("版本号：" + BaseApplication.getVersionName());
    }
}
