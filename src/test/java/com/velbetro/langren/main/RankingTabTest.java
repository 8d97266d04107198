/*
 * Checks the ranking tab of the main screen against users whose scores the server is given
 * directly. Five users get descending popularity and ascending experience, so the popularity and
 * level segments rank them in opposite orders. The top three go to fixed name and score views, and
 * the rest go to the list, whose row 0 is fourth place. The test then switches segments and back,
 * checks that no user is repeated, and taps a row to open that user's homepage. A second test
 * points the gateway at a failing address and waits for the failure toast.
 */
package com.velbetro.langren.main;

import static com.velbetro.langren.main.MainTestSupport.idle;
import static com.velbetro.langren.main.MainTestSupport.logIn;
import static com.velbetro.langren.main.MainTestSupport.newUser;
import static com.velbetro.langren.main.MainTestSupport.prepareHost;
import static com.velbetro.langren.main.MainTestSupport.server;
import static com.velbetro.langren.main.MainTestSupport.startMain;
import static com.velbetro.langren.main.MainTestSupport.waitForStart;
import static com.velbetro.langren.main.MainTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.SegmentTabLayout;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.bean.FriendsBean;
import com.velbetro.langren.utils.LevelUtil;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The ranking tab: wolf.ph in order, the top three, the segments, a row opening that user. */
@RunWith(RobolectricTestRunner.class)
public class RankingTabTest {

    /**
     * Set only once a test starts the main screen; tearDown destroys it only when set, so a test
     * that fails before startMain does not hit a null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every test starts from the host state the support class
        // prepares.
        prepareHost();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the gateway address that aFailedRequestSaysSo overrides, before the screen is
        // torn down, so later tests reach the test server again.
        System.setProperty("gateway.url", server().baseUrl());
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Reads the text of a view in the running main screen; the id must name a TextView there or
     * the cast fails.
     */
    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    @Test
    public void listTopThreeSegmentsAndARowOpenThatUser() throws Exception {
        // popularity and experience far above any other test's users, in opposite orders
        String[] nicks = {"甲", "乙", "丙", "丁", "戊"};
        // With i from 0 to 4, popularity runs 900000, 899000 … 896000 and exp runs 500000 …
        // 504000, so popularity ranks 甲 to 戊 and level ranks 戊 to 甲.
        int[] ids = new int[nicks.length];
        for (int i = 0; i < nicks.length; i++) {
            ids[i] = newUser(nicks[i]);
            server().setUserField(ids[i], "popularity", 900000 - i * 1000);
            server().setUserField(ids[i], "exp", 500000 + i * 1000);
        }
        // Signs in as the first user, who is also the popularity leader.
        logIn(ids[0], nicks[0]);
        main = startMain();
        MainActivity activity = main.get();
        ListView list = activity.findViewById(R.id.lv_ranking);

        // The adapter must exist and the first-place name must be filled before the list can be
        // read, since the data arrives asynchronously.
        waitUntil("popularity list", () -> list.getAdapter() != null && "甲".equals(text(R.id.tv_userName_1)));
        assertEquals("乙", text(R.id.tv_userName_2));
        assertEquals("丙", text(R.id.tv_userName_3));
        // The popularity segment shows the raw number, here 900000 for first place.
        assertEquals("900000", text(R.id.tv_des_1));
        // This view is visible on the popularity segment and invisible on the level segment, as
        // the later assertion checks.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rat_user).getVisibility());
        // List row 0 is fourth place: 丁 with 900000 − 3·1000 = 897000; row 1 is 戊 with 896000.
        assertRow(list, 0, "丁", "4", "897000");
        assertRow(list, 1, "戊", "5", "896000");

        ((SegmentTabLayout) activity.findViewById(R.id.seg_btm)).getChildAt(1).performClick();
        // The level order is reversed: 戊 has 500000 + 4·1000 = 504000 exp, so 戊 leads and 乙
        // (501000) is fourth.
        waitUntil("level list", () -> "戊".equals(text(R.id.tv_userName_1)));
        assertEquals("丁", text(R.id.tv_userName_2));
        assertEquals("丙", text(R.id.tv_userName_3));
        // The level segment shows the label LevelUtil derives from the experience, not the raw
        // number.
        assertEquals(LevelUtil.getLevelLabel(504000), text(R.id.tv_des_1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rat_user).getVisibility());
        assertRow(list, 0, "乙", "4", LevelUtil.getLevelLabel(501000));

        // back to popularity: the cached list, once
        ((SegmentTabLayout) activity.findViewById(R.id.seg_btm)).getChildAt(0).performClick();
        // Only idles, not waits: the switch back is expected to reuse data already loaded.
        idle();
        assertEquals("甲", text(R.id.tv_userName_1));
        assertEquals("乙", text(R.id.tv_userName_2));
        // the list holds each user once (the rows start at index 3, plus one footer row)
        Set<Integer> shown = new HashSet<>();
        // Reads two more items than the row count reports; equal set and item counts mean no id
        // occurs twice, which a second append of the cached data would break.
        int entries = list.getAdapter().getCount() + 2;
        for (int i = 0; i < entries; i++) {
            shown.add(((FriendsBean.ValueBean.DataListBean) list.getAdapter().getItem(i)).getId());
        }
        assertEquals(entries, shown.size());

        // Taps row 0, which is 丁, the fourth user, so the homepage must receive ids[3].
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent homepage = waitForStart(HomepageActivity.class);
        assertEquals(String.valueOf(ids[3]), homepage.getStringExtra("uid"));
    }

    @Test
    public void aFailedRequestSaysSo() throws Exception {
        int uid = newUser("断网");
        logIn(uid, "断网");
        // Points the gateway at an address whose request the test expects to fail; tearDown puts
        // the test server back.
        System.setProperty("gateway.url", "http://127.0.0.1:9/");
        main = startMain();
        waitUntil("the failure toast", () -> ShadowToast.showedToast("获取数据失败，请检查网络"));
    }

    /**
     * Builds a fresh row view with no recycled view, then compares its name, position and
     * description texts.
     */
    private static void assertRow(ListView list, int row, String nick, String position, String des) {
        View view = list.getAdapter().getView(row, null, list);
        assertEquals(nick, ((TextView) view.findViewById(R.id.tv_userName)).getText().toString());
        assertEquals(position, ((TextView) view.findViewById(R.id.tv_position)).getText().toString());
        assertEquals(des, ((TextView) view.findViewById(R.id.tv_des)).getText().toString());
    }
}
