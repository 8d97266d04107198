/*
 * Drives third-party login from both entry screens under Robolectric, for QQ on the splash screen
 * and WeChat on the sign-in screen. A click with no profile queued in UMShareAPI must fail with a
 * toast, leave no dialog open and start nothing. A click after setNextProfile must log in through
 * the server, store the session prefs, set AppState's current user and start MainActivity. One
 * case points the gateway.url system property at a closed port to check the error path, and
 * tearDown clears the queued profiles so they cannot carry over into the next test.
 */
package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.click;
import static com.velbetro.langren.account.AccountTestSupport.latestToast;
import static com.velbetro.langren.account.AccountTestSupport.nextStarted;
import static com.velbetro.langren.account.AccountTestSupport.waitForStart;
import static com.velbetro.langren.account.AccountTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.SignInActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/** QQ / WeChat login through the share SDK's stand-in, from SplashActivity and from SignInActivity. */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {

    /**
     * The Robolectric application, used both to build the splash intent and to read back prefs
     * through PrefUtil.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Clears both platforms' queued profiles. A test that fails before its second click would
        // otherwise leave a profile ready, and the next test's first click, which must fail, would
        // log in instead.
        UMShareAPI.setNextProfile(SHARE_MEDIA.QQ, null);
        UMShareAPI.setNextProfile(SHARE_MEDIA.WEIXIN, null);
    }

    /** The profile an authorization returns, as a platform would hand it over. */
    private static Map<String, String> profile(String uid, String nick) {
        // The screen_name entry is what ends up as the nick the tests read from
        // AppState.currentUser.
        Map<String, String> p = new HashMap<>();
        p.put("uid", uid);
        p.put("screen_name", nick);
        p.put("gender", "男");
        p.put("city", "杭州");
        p.put("iconurl", "");
        return p;
    }

    private SplashActivity splashWithButtons() {
        // Built with the "start" extra set to true and taken through setup(), so the screen is
        // created, started and resumed before any click.
        Intent intent = new Intent(app, SplashActivity.class).putExtra("start", true);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void splashQqLoginFailsWithoutAnAppAndLogsInWithAProfile() {
        SplashActivity splash = splashWithButtons();
        // First click, with no profile queued: the authorization fails with a toast naming the
        // platform, no progress dialog stays showing and no activity is started.
        click(splash, R.id.btn_qq);
        assertEquals("QQ登录失败", latestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());

        // A nanoTime suffix gives each run its own third-party uid, even against a server kept
        // from earlier runs.
        String thirdId = "qq-" + System.nanoTime();
        UMShareAPI.setNextProfile(SHARE_MEDIA.QQ, profile(thirdId, "企鹅狼"));
        click(splash, R.id.btn_qq);
        // The login reply comes asynchronously, so the test waits for MainActivity to start before
        // it reads the prefs.
        waitForStart(MainActivity.class);
        assertTrue(splash.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // login_type is 2 after a QQ login here and 1 after a WeChat login in the sign-in test;
        // uid and msession hold the session the server returned.
        assertEquals(2, PrefUtil.getInt(app, "login_type"));
        assertEquals("exist", PrefUtil.getString(app, "current"));
        assertTrue(PrefUtil.getInt(app, "uid") > 0);
        assertFalse(PrefUtil.getString(app, "msession").isEmpty());
        assertEquals("企鹅狼", AppState.currentUser.getNick());
    }

    @Test
    public void splashShowsLoginErrorWhenTheServerCannotBeReached() throws Exception {
        SplashActivity splash = splashWithButtons();
        // The current gateway.url is kept so that the finally block restores it even when the
        // toast never comes; otherwise later tests would keep talking to the dead port.
        String gateway = System.getProperty("gateway.url");
        int deadPort;
        // Binding port 0 on loopback gets a free port from the OS. Closing the socket at once
        // leaves a port nothing listens on, so requests to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = s.getLocalPort();
        }
        System.setProperty("gateway.url", "http://127.0.0.1:" + deadPort + "/");
        try {
            UMShareAPI.setNextProfile(SHARE_MEDIA.QQ, profile("qq-" + System.nanoTime(), "断网狼"));
            click(splash, R.id.btn_qq);
            // On the refused connection the screen shows the login-error toast, and afterwards it
            // must stay open with no dialog and no next activity.
            waitForToast("登录异常");
        } finally {
            System.setProperty("gateway.url", gateway);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void signInWeixinLoginFailsWithoutAnAppAndLogsInWithAProfile() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Same two-step pattern as the splash test, but from SignInActivity's tv_weixin view. The
        // failure toast spells the platform as WEIXIN, the SHARE_MEDIA constant's name.
        click(signIn, R.id.tv_weixin);
        assertEquals("WEIXIN登录失败", latestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());

        UMShareAPI.setNextProfile(SHARE_MEDIA.WEIXIN, profile("wx-" + System.nanoTime(), "微信狼"));
        click(signIn, R.id.tv_weixin);
        waitForStart(MainActivity.class);
        assertTrue(signIn.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, PrefUtil.getInt(app, "login_type"));
        assertEquals("exist", PrefUtil.getString(app, "current"));
        assertTrue(PrefUtil.getInt(app, "uid") > 0);
        assertEquals("微信狼", AppState.currentUser.getNick());
    }
}
