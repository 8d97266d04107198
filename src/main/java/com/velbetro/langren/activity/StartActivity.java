/*
 * Holds a launch screen for about five seconds, then opens SplashActivity. A tap on the skip text
 * opens SplashActivity at once, and a tap on the image opens AdsActivity with a URL extra. A
 * one-second timer on a background thread counts down, and the shared navigated flag lets only the
 * first of these three paths start a screen.
 */
package com.velbetro.langren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 启动页：倒计时结束后进入SplashActivity，点击图片打开广告页
 */
public class StartActivity extends BaseActivity {

    /**
     * One worker thread runs the countdown, so the counter is only changed on that thread.
     */
    ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Ticks start at 0 s with 5, so the value reaches 0 on the sixth tick, at 5 s.
     */
    private int countdown = 5;
    /**
     * Set at once by the first tap or by the countdown, whichever comes first, so only one screen
     * opens.
     */
    private final AtomicBoolean navigated = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        findViewById(R.id.tv_tiguo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAndSet returns the previous value, so a second tap, or a tap after the timer
                // has fired, does nothing.
                if (navigated.getAndSet(true)) {
                    return;
                }
                Intent intent = new Intent(StartActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.img_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navigated.getAndSet(true)) {
                    return;
                }
                Intent intent = new Intent(StartActivity.this, AdsActivity.class);
                intent.putExtra("url", "http://games.example/?chid=YOUR_CHANNEL_ID&gameid=236&trial=1");
                startActivity(intent);
                finish();
            }
        });

        /**
         * 定时器，每秒倒计时，结束后进入SplashActivity
         */
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // At 0 the timer navigates once; countdown is still decremented afterwards and
                // goes negative, which never matches again.
                if (countdown == 0 && !navigated.getAndSet(true)) {
                    // 定时器结束执行方法
                    Intent intent = new Intent(StartActivity.this, SplashActivity.class);
                    startActivity(intent);
                    scheduler.shutdown();
                    finish();
                }
                countdown--;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scheduler != null) {
            // Stops the timer when the screen is left through a tap before the countdown ends.
            scheduler.shutdownNow();
        }
    }
}
