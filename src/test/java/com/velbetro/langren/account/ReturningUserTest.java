package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.nextStarted;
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

import java.time.Duration;

/** A returning user: after a restart SplashActivity fetches the user and the gifts, or logs out on 1006. */
@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    private Application app;
    private int uid;
    private String session;

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
        app = RuntimeEnvironment.getApplication();
        JSONObject account = AccountTestSupport.finishedAccount(AccountTestSupport.newPhone(), "secret1", "回头狼");
        uid = account.getJSONObject("user").getInt("id");
        session = account.getString("msession");
        // What the last run left in the prefs after a finished login.
        PrefUtil.putString(app, "current", "exist");
        PrefUtil.putInt(app, "uid", uid);
        PrefUtil.putLong(app, "updateTime", 0);
    }

    @Test
    public void splashFetchesUserAndGiftsThenOpensMain() {
        PrefUtil.putString(app, "msession", session);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("user and gift list", () -> AppState.currentUser != null && AppState.giftList != null);
        assertEquals(uid, AppState.currentUser.getId());
        assertEquals("回头狼", AppState.currentUser.getNick());
        assertFalse(AppState.giftList.isEmpty());
        assertTrue(PrefUtil.getLong(app, "updateTime") > 0);
        assertNull(nextStarted());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent toMain = nextStarted();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(View.GONE, splash.findViewById(R.id.ll_sign).getVisibility());
    }

    @Test
    public void timedOutSessionLogsOutAndShowsTheSignInButtons() {
        PrefUtil.putString(app, "msession", session + "-timed-out");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("logout", () -> PrefUtil.getInt(app, "uid") == -1);
        assertNull(AppState.currentUser);
        assertNull(PrefUtil.getString(app, "current"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_sign).getVisibility());
    }
}
