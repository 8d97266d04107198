/*
 * Opens HomepageActivity for another account on the test host and checks what it shows and what it
 * starts. Profile fields are set on the server first, so each displayed number can be traced back
 * to them. The add button sends a friend request to a stranger but opens the chat for an existing
 * friend. The gift button loads the gift list before the gift dialog appears. An expired session
 * adds no gift dialog, and a missing uid leaves the profile name empty.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.befriend;
import static com.velbetro.langren.screens.ScreensTestSupport.call;
import static com.velbetro.langren.screens.ScreensTestSupport.latestToast;
import static com.velbetro.langren.screens.ScreensTestSupport.newAccount;
import static com.velbetro.langren.screens.ScreensTestSupport.nextStarted;
import static com.velbetro.langren.screens.ScreensTestSupport.ok;
import static com.velbetro.langren.screens.ScreensTestSupport.server;
import static com.velbetro.langren.screens.ScreensTestSupport.settle;
import static com.velbetro.langren.screens.ScreensTestSupport.signIn;
import static com.velbetro.langren.screens.ScreensTestSupport.waitForToast;
import static com.velbetro.langren.screens.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.ChatActivity;
import com.velbetro.langren.activity.GiftActivity;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.activity.ImageActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.TestHost.Account;
import com.velbetro.langren.utils.LevelUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another user's homepage: profile, level and rating, gifts received, add friend, chat, send a gift. */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.prepareHost();
    }

    /**
     * Passes the uid as a String extra and waits until the shown name matches the nick, so callers
     * get a loaded profile.
     */
    private static HomepageActivity open(Account user) {
        HomepageActivity page = Robolectric.buildActivity(HomepageActivity.class,
                new Intent().putExtra("uid", "" + user.uid)).setup().get();
        TextView name = page.findViewById(R.id.tv_userName);
        waitUntil("the profile", () -> user.nick.equals(name.getText().toString()));
        return page;
    }

    private static String text(HomepageActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsLevelRatingAndTheGiftsReceived() throws Exception {
        Account me = newAccount("me");
        Account bob = newAccount("bob");
        Account giver = newAccount("giver");
        // exp 1500 feeds the level label. Win 6, lose 3 and escape 1 make 10 games, so the win
        // rate is 6/10 = 60% and the escape rate is 1/10 = 10%.
        server().setUserField(bob.uid, "exp", 1500);
        server().setUserField(bob.uid, "win", 6);
        server().setUserField(bob.uid, "lose", 3);
        server().setUserField(bob.uid, "escape", 1);
        server().setUserField(giver.uid, "balance", 100);
        ok(call("wolf.giveGift", "[{\"desUid\":" + bob.uid + ",\"mark\":\"gift_rose\",\"num\":2}]", giver));
        signIn(me);

        HomepageActivity page = open(bob);
        assertEquals("ID:" + bob.uid, text(page, R.id.tv_id));
        assertEquals("2", text(page, R.id.tv_rqz));
        assertEquals("6", text(page, R.id.tv_slNumber));
        assertEquals("3", text(page, R.id.tv_sbNumber));
        assertEquals("60%", text(page, R.id.tv_sl));
        assertEquals("10%", text(page, R.id.tv_tpl));
        // The label is compared with LevelUtil's own result for 1500, not with a fixed string.
        assertEquals(LevelUtil.getLevelLabel(1500), text(page, R.id.tv_djDes));
        GridView gifts = page.findViewById(R.id.gv_gift);
        // The giver's single gift of two roses gives the grid exactly one cell.
        assertEquals(1, gifts.getAdapter().getCount());
        View cell = gifts.getAdapter().getView(0, null, gifts);
        assertEquals("玫瑰花 x 2", ((TextView) cell.findViewById(R.id.tv_attribute)).getText().toString());
        // Idling the main looper lets layout run, so the rating bar has a measured width.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the rating is drawn", page.findViewById(R.id.rat_user).getMeasuredWidth() > 0);

        page.findViewById(R.id.tv_giftInfo).performClick();
        Intent records = nextStarted();
        assertEquals(GiftActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(bob.uid, records.getIntExtra("uid", 0));
        page.findViewById(R.id.v_img).performClick();
        Intent image = nextStarted();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
    }

    @Test
    public void addFriendSendsTheRequestAndAFriendsPageOpensTheChat() throws Exception {
        Account me = newAccount("me");
        Account bob = newAccount("bob");
        Account carol = newAccount("carol");
        befriend(me, carol);
        signIn(me);

        HomepageActivity stranger = open(bob);
        // bob is not a friend, so iv_add sends a request and the page starts no other screen.
        stranger.findViewById(R.id.iv_add).performClick();
        waitForToast("发送添加好友申请");
        assertEquals("me", EMClient.getInstance().contactManager().getSentRequests().get("" + bob.uid));
        assertNull("the page stays", nextStarted());

        HomepageActivity friend = open(carol);
        // carol is already a friend, so the same button starts ChatActivity with her int uid and
        // her nick.
        friend.findViewById(R.id.iv_add).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(carol.uid, chat.getIntExtra("userId", -1));
        assertEquals("carol", chat.getStringExtra("nick"));
    }

    @Test
    public void theGiftButtonFetchesTheGiftListForTheGiftDialog() throws Exception {
        Account me = newAccount("me");
        Account bob = newAccount("bob");
        signIn(me);
        HomepageActivity page = open(bob);
        page.findViewById(R.id.iv_gift).performClick();
        // The loading toast appears at once. The list of 20 gifts must be in AppState.giftList
        // before the dialog fragment is added.
        assertEquals("数据加载中", latestToast());
        waitUntil("the gift list", () -> AppState.giftList != null && AppState.giftList.size() == 20);
        waitUntil("the gift dialog", () -> page.getSupportFragmentManager().getFragments().size() > 0);
    }

    @Test
    public void anExpiredSessionOnTheGiftListOpensNoDialog() throws Exception {
        Account me = newAccount("me");
        Account bob = newAccount("bob");
        signIn(me);
        HomepageActivity page = open(bob);
        // Sessions are expired after the profile has loaded, so only the gift-list request fails.
        server().expireSessions();
        page.findViewById(R.id.iv_gift).performClick();
        waitForToast("加载失败");
        settle();
        // The failed load must leave giftList null and add no fragment.
        assertNull(AppState.giftList);
        assertEquals(0, page.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withoutAUidNothingIsRequested() throws Exception {
        signIn(newAccount("me"));
        // Built without the uid extra. The page shows a toast, and after all pending work has run
        // its name must still be empty.
        HomepageActivity page = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        assertEquals("数据异常", latestToast());
        settle();
        assertEquals("", text(page, R.id.tv_userName));
    }
}
