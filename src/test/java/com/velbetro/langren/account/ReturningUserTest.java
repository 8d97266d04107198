/*
 * Checks what SplashActivity does on a restart with a saved login. setUp creates a finished
 * account and writes the prefs a finished login leaves (current, uid and an updateTime of 0) but
 * not msession. Each test then stores the session it needs: the real one, or one with a suffix the
 * server does not know. The fields keep that account's uid, session and phone for the assertions.
 * Delays are checked by moving the main looper's clock with idleFor, so the delayed start of
 * MainActivity needs no real waiting.
 */
package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.click;
import static com.velbetro.langren.account.AccountTestSupport.nextStarted;
import static com.velbetro.langren.account.AccountTestSupport.type;
import static com.velbetro.langren.account.AccountTestSupport.waitForStart;
import static com.velbetro.langren.account.AccountTestSupport.waitForToast;
import static com.velbetro.langren.account.AccountTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.ResetActivity;
import com.velbetro.langren.activity.SignInActivity;
import com.velbetro.langren.activity.SplashActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.PrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** A returning user: after a restart SplashActivity fetches the user and the gifts, or logs out on 1006. */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    private Application app;
    private int uid;
    private String session;
    private String phone;

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
        app = RuntimeEnvironment.getApplication();
        phone = AccountTestSupport.newPhone();
        JSONObject account = AccountTestSupport.finishedAccount(phone, "secret1", "回头狼");
        uid = account.getJSONObject("user").getInt("id");
        session = account.getString("msession");
        // What the last run left in the prefs after a finished login.
        PrefUtil.putString(app, "current", "exist");
        PrefUtil.putInt(app, "uid", uid);
        // updateTime starts at 0, so the test can prove the splash rewrites it (asserted greater
        // than 0).
        PrefUtil.putLong(app, "updateTime", 0);
    }

    @Test
    public void splashFetchesUserAndGiftsThenOpensMain() {
        PrefUtil.putString(app, "msession", session);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Blocks until both AppState fields are set by the splash's requests.
        waitUntil("user and gift list", () -> AppState.currentUser != null && AppState.giftList != null);
        assertEquals(uid, AppState.currentUser.getId());
        assertEquals("回头狼", AppState.currentUser.getNick());
        assertFalse(AppState.giftList.isEmpty());
        assertTrue(PrefUtil.getLong(app, "updateTime") > 0);
        // The user and gifts are in, but MainActivity is not started before the splash delay has
        // run.
        assertNull(nextStarted());

        // 3000 ms of looper time covers the delay, after which MainActivity starts, the splash
        // finishes and the sign-in buttons stay hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent toMain = nextStarted();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(View.GONE, splash.findViewById(R.id.ll_sign).getVisibility());
    }

    @Test
    public void backDuringTheSplashDelayOpensNothingAfterIt() {
        PrefUtil.putString(app, "msession", session);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("user", () -> AppState.currentUser != null);
        // Back is pressed and the activity is torn down during the delay. Even 3600 ms of looper
        // time later nothing is started.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertNull(nextStarted());
    }

    @Test
    public void timedOutSessionLogsOutAndShowsTheSignInButtons() {
        // The suffixed session is not the server's, so the splash takes the logout path: uid
        // becomes -1, current becomes null and AppState.currentUser stays null.
        PrefUtil.putString(app, "msession", session + "-timed-out");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("logout", () -> PrefUtil.getInt(app, "uid") == -1);
        assertNull(AppState.currentUser);
        assertNull(PrefUtil.getString(app, "current"));

        // After the same 3600 ms nothing opens; the splash stays and shows ll_sign instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_sign).getVisibility());

        // Signing in again in the same process: the calls after it carry the new session, not the timed-out one.
        splash.findViewById(R.id.btn_phone).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, nextStarted()).setup().get();
        type(signIn, R.id.edit_user, phone);
        type(signIn, R.id.edit_pwd, "secret1");
        click(signIn, R.id.tv_sign);
        waitForStart(MainActivity.class);
        // The password change needs a valid session, so its success toast is the evidence that the
        // new login's session is the one sent.
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class,
                new Intent(app, ResetActivity.class).putExtra("tm", 0)).setup().get();
        type(reset, R.id.et_oldPwd, "secret1");
        type(reset, R.id.et_pwd, "newpass12");
        type(reset, R.id.et_addPwd, "newpass12");
        click(reset, R.id.btn_reset);
        waitForToast("修改成功");
    }
}
