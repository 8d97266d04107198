/*
 * Tests the home tab of MainActivity against the server: the profile header, the banner, the daily
 * sign-in, the gold and recharge dialog, help, and the failures when the profile or session is
 * missing. setUp gives the user 250 exp, a balance of 520 and an uploaded avatar before logIn, so
 * the header has known values; startAndWaitForHeader starts the screen and waits for the balance
 * to show. The sid from logIn lets tests call the server directly and check what the app recorded.
 * tearDown restores AppState.networkAvailable, a static flag one test turns off, and destroys the
 * activity.
 */
package com.velbetro.langren.main;

import static com.velbetro.langren.main.MainTestSupport.call;
import static com.velbetro.langren.main.MainTestSupport.idle;
import static com.velbetro.langren.main.MainTestSupport.logIn;
import static com.velbetro.langren.main.MainTestSupport.newUser;
import static com.velbetro.langren.main.MainTestSupport.prepareHost;
import static com.velbetro.langren.main.MainTestSupport.profile;
import static com.velbetro.langren.main.MainTestSupport.server;
import static com.velbetro.langren.main.MainTestSupport.startMain;
import static com.velbetro.langren.main.MainTestSupport.waitForDialog;
import static com.velbetro.langren.main.MainTestSupport.waitForStart;
import static com.velbetro.langren.main.MainTestSupport.waitForToast;
import static com.velbetro.langren.main.MainTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.AdsActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.SplashActivity;
import com.velbetro.langren.bean.RoleBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.fragment.HomeFragment;
import com.velbetro.langren.bean.TermBean;
import com.velbetro.langren.utils.LevelUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.views.HelpDialog;
import com.velbetro.langren.views.PaymentResultDialog;
import com.velbetro.langren.views.RechargeDialog;
import com.velbetro.langren.views.SignDialog;
import com.youth.banner.Banner;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home tab: its header, the banner, the daily sign-in, gold and recharge, and help. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    private ActivityController<MainActivity> main;
    private int uid;
    /**
     * Session id from logIn, used with call(...) to read server data such as the sign-in info.
     */
    private String sid;

    @Before
    public void setUp() throws Exception {
        prepareHost();
        uid = newUser("狼王");
        server().setUserField(uid, "exp", 250);
        server().setUserField(uid, "balance", 520);
        // The avatar is the app's own logo, read from the resources and uploaded, so the header
        // has a real image to load.
        server().setUserField(uid, "img", MainTestSupport.upload(
                Files.readAllBytes(Paths.get("src/main/res/drawable-xxhdpi/logo.png"))));
        sid = logIn(uid, "狼王");
    }

    @After
    public void tearDown() {
        AppState.networkAvailable = true;
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private MainActivity startAndWaitForHeader() {
        main = startMain();
        // The balance reaching 520 shows the profile has been loaded, so the header asserts can
        // run.
        waitUntil("header", () -> "520".contentEquals(text(R.id.tv_balance)));
        return main.get();
    }

    private CharSequence text(int id) {
        return ((TextView) main.get().findViewById(id)).getText();
    }

    @Test
    public void headerShowsTheServersProfileAndBannerPagesOpenAds() {
        MainActivity activity = startAndWaitForHeader();

        assertEquals("狼王", text(R.id.tv_name).toString());
        assertEquals(String.valueOf(uid), text(R.id.tv_idDes).toString());
        // Expected texts come from LevelUtil for the same 250 exp, so the test follows LevelUtil
        // instead of fixed strings.
        assertEquals(LevelUtil.getLevelLabel(250), text(R.id.tv_dj).toString());
        assertEquals(LevelUtil.getLevelProgressText(250), text(R.id.tv_jy_number).toString());
        assertEquals((int) LevelUtil.getLevelProgressPercent(250),
                ((ProgressBar) activity.findViewById(R.id.pb_progressbar)).getProgress());
        ImageView avatar = activity.findViewById(R.id.iv_img);
        // The avatar loads after the header text, so it is awaited on its own.
        waitUntil("avatar", () -> avatar.getDrawable() != null);

        Banner banner = activity.findViewById(R.id.banner_top);
        // Child 1 of the banner is clicked; its page starts AdsActivity with that page's link in
        // the "url" extra.
        banner.getChildAt(1).performClick();
        Intent ads = waitForStart(AdsActivity.class);
        assertEquals("http://ch1298.wx.11h5.com/?chid=1298&gameid=236&trial=1", ads.getStringExtra("url"));
    }

    @Test
    public void signingInOnceADayIsRecordedRewardedByItsDayAndASecondTryIsRefused() throws Exception {
        MainActivity activity = startAndWaitForHeader();

        activity.findViewById(R.id.rl_sign).performClick();
        SignDialog dialog = waitForDialog(activity, SignDialog.class);
        // A GONE mask means the day's slot is still on offer; VISIBLE means it is greyed as done.
        assertEquals("today's slot is offered", View.GONE, slotMask(dialog, 0));
        dialog.getDialog().findViewById(R.id.img_sign).performClick();
        waitForToast("签到成功");
        // The server's sign-in info has its first entry's today set to 1 after the sign-in.
        assertEquals("today", 1, call("wolf.checkInfo", "[{}]", sid, uid).getJSONObject("value")
                .getJSONArray("dataList").getJSONObject(0).getInt("today"));
        // The day 1 reward of 2 takes the balance from 520 to 522; day 2 adds 4 more, reaching
        // 526.
        assertEquals("day 1 gives 2", 522, profile(uid).getInt("balance"));

        activity.findViewById(R.id.rl_sign).performClick();
        dialog = waitForDialog(activity, SignDialog.class);
        // find() fetches the dialog shown now, since the second tap may show a different
        // SignDialog than the one held.
        waitUntil("today's slot greyed", () -> slotMask(find(), 0) == View.VISIBLE);
        find().getDialog().findViewById(R.id.img_sign).performClick();
        waitForToast("请勿重复签到，明天再来哦~");

        // After nextDay, slot 1 must be offered and slot 0 greyed; the wait also checks the new
        // dialog is showing first.
        server().nextDay();
        activity.findViewById(R.id.rl_sign).performClick();
        waitUntil("day 2 offered", () -> find() != null && find().getDialog() != null && find().getDialog().isShowing()
                && slotMask(find(), 1) == View.GONE && slotMask(find(), 0) == View.VISIBLE);
        find().getDialog().findViewById(R.id.img_sign).performClick();
        waitForToast("签到成功");
        assertEquals("day 2 gives 4", 526, profile(uid).getInt("balance"));
    }

    @Test
    public void aSignInTheServerRefusesShowsTheFailure() throws Exception {
        MainActivity activity = startAndWaitForHeader();
        activity.findViewById(R.id.rl_sign).performClick();
        SignDialog dialog = waitForDialog(activity, SignDialog.class);

        // meanwhile the same user signs in on another phone
        call("wolf.checkIn", "[{}]", server().login(uid), uid);
        dialog.getDialog().findViewById(R.id.img_sign).performClick();
        waitForToast("签到失败");
    }

    private SignDialog find() {
        return MainTestSupport.find(main.get(), SignDialog.class);
    }

    private static int slotMask(SignDialog dialog, int day) {
        GridView grid = dialog.getDialog().findViewById(R.id.gv_sign);
        return grid.getAdapter().getView(day, null, grid).findViewById(R.id.tv_mask).getVisibility();
    }

    @Test
    public void goldShowsBalanceAndTiersAndAnUnpaidOrderAddsNothing() throws Exception {
        MainActivity activity = startAndWaitForHeader();

        activity.findViewById(R.id.rl_gold).performClick();
        RechargeDialog recharge = waitForDialog(activity, RechargeDialog.class);
        assertEquals("我的金币：520", ((TextView) recharge.getDialog().findViewById(R.id.tv_gold)).getText().toString());
        GridView tiers = recharge.getDialog().findViewById(R.id.gv_recharge);
        Adapter adapter = tiers.getAdapter();
        assertEquals(6, adapter.getCount());
        View first = adapter.getView(0, null, tiers);
        assertEquals("100金币", ((TextView) first.findViewById(R.id.tv_gold)).getText().toString());

        // Tapping the first tier starts an order that fails in the payment step: a failure toast,
        // a result dialog with rl_zfsb visible, the order's progress dialog closed and the balance
        // left at 520.
        first.findViewById(R.id.iv_img).performClick();
        waitForToast("支付失败，本版本暂时只支持微信支付，请检查是否安装微信");
        PaymentResultDialog result = waitForDialog(activity, PaymentResultDialog.class);
        assertEquals(View.VISIBLE, result.getDialog().findViewById(R.id.rl_zfsb).getVisibility());
        Dialog order = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && "生成订单中，请稍等".contentEquals(shadowOf((ProgressDialog) d).getMessage())).findFirst().get();
        assertFalse("the order's progress dialog closed", order.isShowing());
        assertEquals(520, profile(uid).getInt("balance"));
    }

    @Test
    public void helpShowsTheRoleAndTermPagesAfterATapWithoutNetworkAndARotation() {
        MainActivity activity = startAndWaitForHeader();
        // With the flag off, the avatar tap gives the no-network toast instead of acting; the flag
        // is set back before help is opened.
        AppState.networkAvailable = false;
        activity.findViewById(R.id.iv_img).performClick();
        waitForToast("当前网络不可用");
        AppState.networkAvailable = true;

        activity.findViewById(R.id.btn_help).performClick();
        HelpDialog help = waitForDialog(activity, HelpDialog.class);
        View root = help.getDialog().getWindow().getDecorView();
        ListView info = root.findViewById(R.id.lv_info);

        // ib_introduce shows rl_des with 8 role rows; ib_term then fills the same list view with
        // 22 term rows.
        root.findViewById(R.id.ib_introduce).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_des).getVisibility());
        assertEquals(8, info.getAdapter().getCount());
        assertEquals("狼人", ((RoleBean) info.getAdapter().getItem(0)).getName());
        View row = info.getAdapter().getView(0, null, info);
        assertEquals("狼人", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        root.findViewById(R.id.ib_term).performClick();
        assertEquals(22, info.getAdapter().getCount());
        assertEquals("查杀", ((TermBean) info.getAdapter().getItem(0)).getTerm());
        row = info.getAdapter().getView(0, null, info);
        assertEquals("查杀", ((TextView) row.findViewById(R.id.tv_term)).getText().toString());

        // After recreate the HelpDialog comes back, so it and its view are fetched again before
        // the close button is tapped.
        main.recreate();
        help = waitForDialog(main.get(), HelpDialog.class);
        root = help.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.ib_closes).performClick();
        idle();
        // Passes when the dialog is gone or no longer showing.
        assertFalse(help.getDialog() != null && help.getDialog().isShowing());
    }

    @Test
    public void withoutTheProfileTheTabComesBackAndRefusesTheHardMode() {
        // With no current user and a gateway that cannot be reached, the profile fetch fails.
        AppState.currentUser = null; // the app restored into the main screen, the profile fetch failing
        System.setProperty("gateway.url", "http://127.0.0.1:9/");
        main = startMain();
        HomeFragment home = MainTestSupport.find(main.get(), HomeFragment.class);
        ViewPager pager = main.get().findViewById(R.id.vp_content);
        // Moving to page 2 destroys the home page's view, as the assertNull proves; going back to
        // 0 builds it again, and the hard-mode tap must then be refused for the missing profile.
        pager.setCurrentItem(2, false); // swiped to the messages and back: the home page's view is made again
        assertNull(home.getView());
        pager.setCurrentItem(0, false);
        main.get().findViewById(R.id.btn_home_difficulty).performClick();
        waitForToast("获取用户信息失败");
    }

    @Test
    public void anExpiredSessionLogsOutToTheSignInButtons() throws Exception {
        // With sessions expired before start, MainActivity finishes and starts SplashActivity with
        // start=true, clearing the current user and the stored msession.
        server().expireSessions();
        main = startMain();

        Intent splash = waitForStart(SplashActivity.class);
        assertTrue(splash.getBooleanExtra("start", false));
        assertTrue(main.get().isFinishing());
        assertNull(AppState.currentUser);
        assertEquals("", PrefUtil.getString(RuntimeEnvironment.getApplication(), "msession", ""));
    }
}
