/*
 * Starts the app from the manifest's launcher intent and follows the screens it leads to. launch
 * checks that the launcher names StartActivity and builds it from that intent. One test skips the
 * start page, times the splash's sign-in buttons on the paused main looper, then opens phone
 * sign-in. Another runs real time for up to 8 s, idling the looper between short sleeps, until the
 * countdown opens the splash. A third follows the start image to AdsActivity and its WebView.
 */
package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.AdsActivity;
import com.velbetro.langren.activity.SignInActivity;
import com.velbetro.langren.activity.SplashActivity;
import com.velbetro.langren.activity.StartActivity;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app starts the way its host starts it: the Application and the launcher activity come from the
 * manifest; the start page leads to the splash, whose sign-in buttons lead on to the phone sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
        app = RuntimeEnvironment.getApplication();
    }

    private StartActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher", launcher);
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsStartPageThenSplashThenPhoneSignIn() {
        // The Application built from the manifest must be BaseApplication.
        assertTrue(app instanceof BaseApplication);
        StartActivity start = launch();
        AccountTestSupport.print(start);
        TextView skip = start.findViewById(R.id.tv_tiguo);
        assertTrue(skip.isShown());
        assertEquals("跳过", skip.getText().toString());
        assertTrue(start.findViewById(R.id.img_start).isShown());

        // tv_tiguo finishes the start page and starts SplashActivity at once.
        skip.performClick();
        assertTrue(start.isFinishing());
        Intent toSplash = nextStarted();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

        // Something left from an earlier run: with no saved login the splash clears it.
        PrefUtil.putInt(app, "uid", 42);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        View logo = splash.findViewById(R.id.iv_logo);
        View signButtons = splash.findViewById(R.id.ll_sign);
        assertTrue(logo.isShown());
        assertEquals(View.GONE, signButtons.getVisibility());

        // After 2900 ms the buttons are still hidden and uid is untouched. After 700 ms more (3600
        // in all), uid is -1 and the buttons show. So the switch happens between 2.9 s and 3.6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, signButtons.getVisibility());
        assertEquals(42, PrefUtil.getInt(app, "uid"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(-1, PrefUtil.getInt(app, "uid"));
        assertEquals(View.VISIBLE, signButtons.getVisibility());
        AccountTestSupport.print(splash);
        assertTrue(splash.findViewById(R.id.btn_qq).isShown());
        assertTrue(splash.findViewById(R.id.btn_weixin).isShown());
        assertTrue(splash.findViewById(R.id.btn_phone).isShown());
        // The splash opens nothing on its own; the user must pick a sign-in button.
        assertEquals(null, nextStarted());

        splash.findViewById(R.id.btn_phone).performClick();
        Intent toSignIn = nextStarted();
        assertEquals(SignInActivity.class.getName(), toSignIn.getComponent().getClassName());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, toSignIn).setup().get();
        assertTrue(signIn.findViewById(R.id.edit_user).isShown());
        AccountTestSupport.print(signIn);
        assertTrue(signIn.findViewById(R.id.tv_sign).isShown());
        // The splash stays underneath the phone sign-in.
        assertTrue(!splash.isFinishing());
    }

    @Test
    public void countdownOpensSplashAfterFiveSeconds() {
        long begin = System.currentTimeMillis();
        StartActivity start = launch();
        Intent[] toSplash = new Intent[1];
        long end = System.currentTimeMillis() + 8000;
        // Each round runs the due looper work, checks for a started intent, then sleeps 50 ms. The
        // 8 s limit keeps a stalled countdown from hanging the test.
        while (toSplash[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            toSplash[0] = nextStarted();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertNotNull("the countdown opened a screen", toSplash[0]);
        // 4500 ms leaves half a second of slack below the five-second countdown.
        assertTrue("not before 5 s", System.currentTimeMillis() - begin >= 4500);
        assertEquals(SplashActivity.class.getName(), toSplash[0].getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void startImageOpensTheAdPageWhichClosesOnTvAds() {
        StartActivity start = launch();
        start.findViewById(R.id.img_start).performClick();
        assertTrue(start.isFinishing());
        Intent toAds = nextStarted();
        assertEquals(AdsActivity.class.getName(), toAds.getComponent().getClassName());
        String url = toAds.getStringExtra("url");
        assertTrue(url, url.startsWith("http://"));

        ActivityController<AdsActivity> ads = Robolectric.buildActivity(AdsActivity.class, toAds).setup();
        // The WebView shadow's last loaded URL must equal the extra, so AdsActivity loads exactly
        // what it was given.
        assertEquals(url, shadowOf((android.webkit.WebView) ads.get().findViewById(R.id.web_ads)).getLastLoadedUrl());
        ads.get().findViewById(R.id.tv_ads).performClick();
        assertTrue(ads.get().isFinishing());
        // The controller is taken through pause, stop and destroy, so the WebView's activity is
        // torn down before the test ends.
        ads.pause().stop().destroy();
    }
}
