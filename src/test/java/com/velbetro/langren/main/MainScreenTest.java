/*
 * Drives MainActivity under Robolectric against TestHost's server, with setUp logging in a fresh
 * user before each test and tearDown destroying the screen afterwards. The tests check that the
 * tab strip and pager stay in step, the IM login, the gift list, and the two-press Back exit timed
 * on the main looper's clock. They also cover the update dialog in its optional, forced and absent
 * forms, including a download through the bound download service. The IM contact and disconnect
 * callbacks are reached after a start from SplashActivity. Because the Back window and the server
 * version outlive a test, tearDown moves the clock past the window and resets the version.
 */
package com.velbetro.langren.main;

import static com.velbetro.langren.main.MainTestSupport.idle;
import static com.velbetro.langren.main.MainTestSupport.logIn;
import static com.velbetro.langren.main.MainTestSupport.newUser;
import static com.velbetro.langren.main.MainTestSupport.prepareHost;
import static com.velbetro.langren.main.MainTestSupport.server;
import static com.velbetro.langren.main.MainTestSupport.startMain;
import static com.velbetro.langren.main.MainTestSupport.waitForDialog;
import static com.velbetro.langren.main.MainTestSupport.waitForStart;
import static com.velbetro.langren.main.MainTestSupport.waitForToast;
import static com.velbetro.langren.main.MainTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.SplashActivity;
import com.velbetro.langren.activity.SystemMessageActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.views.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** MainActivity: the tabs, the IM login, leaving with Back, the version check, and its IM contact and connection listeners. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Archive bytes the server hands out for version 1.4.7; the downloaded file must match them
     * byte for byte.
     */
    private static final byte[] APK = "stand-in archive 1.4.7".getBytes(StandardCharsets.UTF_8);

    /**
     * Null until a test starts the screen, so tearDown destroys it only when a test set it.
     */
    private ActivityController<MainActivity> main;
    private int uid;

    @Before
    public void setUp() throws Exception {
        prepareHost();
        // A new server user per test, so the home header nick and the IM user id belong to this
        // test alone.
        uid = newUser("主屏");
        logIn(uid, "主屏");
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        // MainActivity's "press Back again" window is static: let it close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds is past the 2.5 s the Back test shows to be enough. Version 32 / 1.4.6 is
        // put back because update tests raise it on the shared server, and sameVersionOpensNothing
        // treats it as current.
        server().setVersion(32, 1, "1.4.6", "");
    }

    @Test
    public void tabsSwitchPagesBothWaysImLogsInAndGiftsLoad() {
        main = startMain();
        MainActivity activity = main.get();
        ViewPager pager = activity.findViewById(R.id.vp_content);
        CommonTabLayout tabs = activity.findViewById(R.id.com_tab);

        // The IM login happens while the screen starts; the current IM user is the numeric uid as
        // a string.
        assertEquals(String.valueOf(uid), EMClient.getInstance().getCurrentUser());
        // The gift list is filled from a reply, so the test waits for it instead of checking right
        // after start.
        waitUntil("the gift list", () -> AppState.giftList != null && !AppState.giftList.isEmpty());
        assertEquals(0, pager.getCurrentItem());
        // The order 2, 1, 3, 0 jumps forward and back and ends on the first page, so each click
        // must move the pager directly rather than step it.
        for (int tab : new int[]{2, 1, 3, 0}) {
            tabs.getChildAt(tab).performClick();
            idle();
            assertEquals(tab, pager.getCurrentItem());
        }
        // The other direction: moving the pager by code must update the selected tab.
        pager.setCurrentItem(3);
        idle();
        assertEquals(3, tabs.getCurrentTab());
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, tabs.getCurrentTab());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        main = startMain();
        MainActivity activity = main.get();

        // The first press only warns with a toast and opens the exit window.
        pressBack(activity);
        assertEquals("再按一次退出程序", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // After 2.5 s the window has shut, so the next press only warns again and opens a new
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        pressBack(activity);
        assertFalse("a press after the window closed only warns again", activity.isFinishing());
        // One second after that press is still inside the new window, so the third press finishes
        // the activity; together these steps bound the window between 1 s and 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerVersionOpensUpdateDialogWithItsText() throws Exception {
        // Version code 33 is above the app's 32, and the second argument is 1; with these values
        // the close icon is expected to be visible.
        server().setVersion(33, 1, "1.4.7", "修复了若干问题", APK);
        main = startMain();

        // The dialog only appears after the version reply, so the test waits for it instead of
        // looking it up at once.
        UpdateDialog dialog = waitForDialog(main.get(), UpdateDialog.class);
        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals("发现新版本，1.4.7来了", ((TextView) root.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("修复了若干问题", ((TextView) root.findViewById(R.id.tv_des)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_close).getVisibility());

        // the download service runs as the system would run the one the manifest declares
        Application app = RuntimeEnvironment.getApplication();
        // Looks the service up through the package manager, so the intent names the class the
        // manifest declares.
        ServiceInfo declared = app.getPackageManager().getServiceInfo(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), 0);
        Intent service = new Intent().setClassName(app, declared.name);
        // Robolectric doesn't start services on bindService, so the binder is created here and
        // registered for that component; the download library's bind then receives it.
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, service)
                .create().get().onBind(service);
        shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), binder);

        root.findViewById(R.id.btn_update).performClick();
        TextView progress = root.findViewById(R.id.tv_progress);
        // The progress text becomes 下载结束 once the download has finished.
        waitUntil("download finished", () -> "下载结束".contentEquals(progress.getText()));
        // The file is saved in external storage under the version name plus .apk.
        File apk = new File(Environment.getExternalStorageDirectory(), "1.4.7.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals("安装", ((TextView) root.findViewById(R.id.btn_update)).getText().toString());
        // Closing still works after the download, and the dialog must then be gone or hidden.
        root.findViewById(R.id.iv_close).performClick();
        idle();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        // Second argument 0 with a higher version: the dialog must hide its close icon and ignore
        // Back.
        server().setVersion(40, 0, "2.0.0", "必须升级", null);
        main = startMain();

        UpdateDialog dialog = waitForDialog(main.get(), UpdateDialog.class);
        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.iv_close).getVisibility());
        // A full Back press, down then up, is sent to the dialog itself.
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void sameVersionOpensNothing() throws Exception {
        // Same code and name as the app, so no dialog is expected.
        server().setVersion(32, 1, "1.4.6", "当前版本", null);
        main = startMain();
        // the version reply comes with the tabs' first replies
        waitUntil("home header", () -> "主屏".contentEquals(((TextView) main.get().findViewById(R.id.tv_name)).getText()));
        // Half a second of wall-clock idling gives a late dialog time to appear before its absence
        // is asserted.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idle();
        }
        // find also searches child fragments, so a nested update dialog would be caught as well.
        assertNull(MainTestSupport.find(main.get(), UpdateDialog.class));
    }

    /** The main screen as SplashActivity opens it for a returning user. */
    private MainActivity reachedFromSplash() {
        // For a returning user, Splash starts the main screen; building MainActivity from the
        // captured intent gives it the extras Splash sent.
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, waitForStart(MainActivity.class)).setup();
        return main.get();
    }

    @Test
    public void aFriendRequestNotifiesAndTheNotificationOpensTheSystemMessages() throws Exception {
        MainActivity activity = reachedFromSplash();
        // The IM contact listener receives an invitation from another new user, the way a friend
        // request arrives.
        EMClient.getInstance().contactManager().deliverInvitation("" + newUser("求友"), "求友");

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under tag system with id 1.
        Notification request = shadowOf(notifications).getNotification("system", 1);
        assertEquals("系统提示", request.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the pending intent must start the system message screen.
        request.contentIntent.send();
        waitForStart(SystemMessageActivity.class);
    }

    @Test
    public void signingInOnAnotherPhoneLogsOutToTheSignInButtons() {
        reachedFromSplash();
        // Reports to the IM listeners that this login was disconnected because the account signed
        // in on another device.
        EMClient.getInstance().reportDisconnected(EMError.USER_LOGIN_ANOTHER_DEVICE);

        waitForToast("其他账号已在其他客户端登录");
        // The app clears the user and returns to Splash, which then shows the sign-in buttons
        // instead of logging in again.
        assertNull(AppState.currentUser);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, waitForStart(SplashActivity.class)).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_sign).getVisibility());
    }

    private static void pressBack(MainActivity activity) {
        // Calls onKeyDown directly with a Back down event, then idles so the toast or the finish
        // is processed before the caller asserts.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
