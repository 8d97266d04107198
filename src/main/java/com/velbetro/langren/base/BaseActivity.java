package com.velbetro.langren.base;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's activities' common base: an AppCompatActivity, so they have the support fragment
 * manager and the AppCompat dialogs.
 */
public class BaseActivity extends AppCompatActivity {
}
