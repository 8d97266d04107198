/*
 * Checks the gift records screen. Gifts are first given through the API, then the screen for the
 * signed-in user must list only the gifts they received, newest first. Each row shows the gift
 * name with its count, a signed number with its colour, the giver and a time. Tapping the giver's
 * name opens that giver's homepage with their uid.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.call;
import static com.velbetro.langren.screens.ScreensTestSupport.newAccount;
import static com.velbetro.langren.screens.ScreensTestSupport.nextStarted;
import static com.velbetro.langren.screens.ScreensTestSupport.ok;
import static com.velbetro.langren.screens.ScreensTestSupport.server;
import static com.velbetro.langren.screens.ScreensTestSupport.signIn;
import static com.velbetro.langren.screens.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.GiftActivity;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.TestHost.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Gift records (the homepage's tv_giftInfo): the gifts received, from the server. */
@RunWith(RobolectricTestRunner.class)
public class GiftRecordTest {

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.prepareHost();
    }

    private static void give(Account from, Account to, String mark, int num) throws Exception {
        // Builds the wolf.giveGift arguments from desUid, mark and num, and sends them as the
        // giver, with the reply passed through ok.
        ok(call("wolf.giveGift", "[{\"desUid\":" + to.uid + ",\"mark\":\"" + mark + "\",\"num\":" + num + "}]", from));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void receivedGiftsAreListedNewestFirstAndGivenOnesAreNot() throws Exception {
        Account me = newAccount("me");
        Account bob = newAccount("bob");
        Account carol = newAccount("carol");
        for (Account a : new Account[]{me, bob, carol}) {
            // Balances are set first because all three accounts give a gift below.
            server().setUserField(a.uid, "balance", 500);
        }
        give(bob, me, "gift_rose", 2);
        give(carol, me, "gift_shoes", 3);
        // The gift from me to carol must not appear in me's records, which leaves two received
        // entries.
        give(me, carol, "gift_kiss", 1);
        signIn(me);

        // GiftActivity receives uid as an int extra here.
        GiftActivity page = Robolectric.buildActivity(GiftActivity.class,
                new Intent().putExtra("uid", me.uid)).setup().get();
        ListView list = page.findViewById(R.id.lv_gift);
        waitUntil("the records", () -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());

        // Carol's shoes were given after bob's roses, so position 0 holding them shows the newest
        // gift comes first.
        View shoes = adapter.getView(0, null, list);
        assertEquals("拖鞋 x 3", text(shoes, R.id.tv_gift_name));
        assertEquals("-3", text(shoes, R.id.tv_gift_number));
        assertEquals(Color.parseColor("#4ba304"), ((TextView) shoes.findViewById(R.id.tv_gift_number)).getCurrentTextColor());
        View rose = adapter.getView(1, null, list);
        assertEquals("玫瑰花 x 2", text(rose, R.id.tv_gift_name));
        assertEquals("+2", text(rose, R.id.tv_gift_number));
        assertEquals("bob  赠送了", text(rose, R.id.tv_name));
        // Only a non-empty time is asserted, because its text depends on when the gift was given.
        assertFalse(text(rose, R.id.tv_time).isEmpty());

        // The giver's name is the click target. The started homepage receives bob's uid as a
        // String.
        rose.findViewById(R.id.tv_name).performClick();
        Intent homepage = nextStarted();
        assertEquals(HomepageActivity.class.getName(), homepage.getComponent().getClassName());
        assertEquals("" + bob.uid, homepage.getStringExtra("uid"));
    }
}
