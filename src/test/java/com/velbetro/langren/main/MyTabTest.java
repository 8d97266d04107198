/*
 * Checks the me tab, the fourth tab of MainActivity, for a user the server holds with 3 wins, 1
 * loss and 1 escape. Each test logs in through MainTestSupport, opens the main screen, and asserts
 * the started activity, a toast or the shown figures. Logout is followed all the way back to
 * SplashActivity, with the session pref, the IM login and AppState.currentUser all cleared.
 */
package com.velbetro.langren.main;

import static com.velbetro.langren.main.MainTestSupport.idle;
import static com.velbetro.langren.main.MainTestSupport.logIn;
import static com.velbetro.langren.main.MainTestSupport.newUser;
import static com.velbetro.langren.main.MainTestSupport.prepareHost;
import static com.velbetro.langren.main.MainTestSupport.server;
import static com.velbetro.langren.main.MainTestSupport.settle;
import static com.velbetro.langren.main.MainTestSupport.startMain;
import static com.velbetro.langren.main.MainTestSupport.waitForStart;
import static com.velbetro.langren.main.MainTestSupport.waitForToast;
import static com.velbetro.langren.main.MainTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.hyphenate.chat.EMClient;
import com.umeng.socialize.ShareAction;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.AboutActivity;
import com.velbetro.langren.activity.AdsActivity;
import com.velbetro.langren.activity.DatumActivity;
import com.velbetro.langren.activity.FeedbackActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.ResetActivity;
import com.velbetro.langren.activity.SplashActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The me tab: the profile figures, share, password change, about, feedback, game center, logout. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    private ActivityController<MainActivity> main;
    private int uid;

    @Before
    public void setUp() throws Exception {
        prepareHost();
        uid = newUser("我自己");
        // These figures are on the server before login; the profile test later raises wins to 4.
        server().setUserField(uid, "win", 3);
        server().setUserField(uid, "lose", 1);
        server().setUserField(uid, "escape", 1);
        logIn(uid, "我自己");
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private MainActivity openMyTab() {
        main = startMain();
        ((CommonTabLayout) main.get().findViewById(R.id.com_tab)).getChildAt(3).performClick();
        idle();
        return main.get();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    @Test
    public void profileFiguresComeFromTheCurrentUser() throws Exception {
        main = startMain();
        // Waiting for the nick on the home header makes sure the first profile load is done before
        // the server value changes.
        waitUntil("home header", () -> "我自己".equals(text(R.id.tv_name)));
        // more than 200 s later, after one more win, the me tab is opened: it fetches the profile again
        server().setUserField(uid, "win", 4);
        // An updateTime of 0 makes the last fetch look long past, so opening the tab fetches the
        // profile again.
        PrefUtil.putLong(RuntimeEnvironment.getApplication(), "updateTime", 0L);
        ((CommonTabLayout) main.get().findViewById(R.id.com_tab)).getChildAt(3).performClick();

        // With 4 wins, 1 loss and 1 escape there are 6 games: the escape rate is 1/6 = 16.7% and
        // the win rate is 4/6 = 66.7%, each shown to one decimal.
        waitUntil("figures", () -> "4".equals(text(R.id.tv_slNumber)));
        assertEquals("1", text(R.id.tv_sbNumber));
        assertEquals("16.7%", text(R.id.tv_tpl));
        assertEquals("66.7%", text(R.id.tv_sl));
        // The refetch also updates the win count on AppState.currentUser.
        assertEquals(4, AppState.currentUser.getWin());
    }

    @Test
    public void shareSecurityAboutFeedbackGameCenterAndProfileOpen() {
        MainActivity activity = openMyTab();

        activity.findViewById(R.id.rl_share).performClick();
        // The share click must open a share action with at least one platform to display.
        ShareAction share = ShareAction.getLastOpened();
        assertNotNull(share);
        assertTrue(share.getDisplayList().size() > 0);

        activity.findViewById(R.id.rl_security).performClick();
        waitForStart(ResetActivity.class);

        activity.findViewById(R.id.rl_about).performClick();
        Intent about = waitForStart(AboutActivity.class);
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // About shows the app's own version, the same 1.4.6 the main-screen tests treat as
        // current.
        assertEquals("版本号：1.4.6", ((TextView) aboutActivity.findViewById(R.id.tv_version)).getText().toString());

        activity.findViewById(R.id.rl_feedback).performClick();
        waitForStart(FeedbackActivity.class);

        activity.findViewById(R.id.rl_game_center).performClick();
        // Game center opens AdsActivity with the page address in the url extra.
        assertEquals("http://game.11h5.com/?chid=1298&trial=1", waitForStart(AdsActivity.class).getStringExtra("url"));

        // The settings icon must be visible on this tab before it is clicked; it starts
        // DatumActivity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_set).getVisibility());
        activity.findViewById(R.id.iv_set).performClick();
        waitForStart(DatumActivity.class);
    }

    @Test
    public void aThirdPartyAccountCannotChangeThePassword() {
        // login_type 1 replaces the 0 that logIn saved, which marks a third-party login; the
        // password row then answers with a toast.
        PrefUtil.putInt(RuntimeEnvironment.getApplication(), "login_type", 1);
        MainActivity activity = openMyTab();
        activity.findViewById(R.id.rl_security).performClick();
        waitForToast("QQ或微信登录无法修改密码！");
    }

    @Test
    public void logoutReturnsToTheSignInButtons() {
        MainActivity activity = openMyTab();
        // the tabs' profile requests are answered before the logout
        settle();

        activity.findViewById(R.id.rl_out).performClick();
        AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // In this confirmation dialog, the negative button is the one that goes on with the
        // logout.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        waitForToast("成功退出！");
        Intent splashIntent = waitForStart(SplashActivity.class);
        // Logout finishes the main screen and starts Splash, with the saved session emptied and
        // the IM client logged out.
        assertTrue(activity.isFinishing());
        assertNull(AppState.currentUser);
        assertNull(EMClient.getInstance().getCurrentUser());
        assertEquals("", PrefUtil.getString(activity, "msession", ""));
        // Splash, built from the intent the app sent, has no session and shows the sign-in
        // buttons.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_sign).getVisibility());
    }
}
