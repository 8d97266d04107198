/*
 * Checks the friends list screen and the invite dialog against friendships created on the test
 * host. The list shows friends 10 at a time and adds one loading row (view type 1, null item)
 * while more remain. Binding that row fetches the next page once, and tapping it starts nothing. A
 * friend row opens ChatActivity with that friend's uid and nick. The other cases cover two invites
 * tapped before their lookups answer, and the empty state shown when there are no friends.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.befriend;
import static com.velbetro.langren.screens.ScreensTestSupport.idle;
import static com.velbetro.langren.screens.ScreensTestSupport.newAccount;
import static com.velbetro.langren.screens.ScreensTestSupport.nextStarted;
import static com.velbetro.langren.screens.ScreensTestSupport.settle;
import static com.velbetro.langren.screens.ScreensTestSupport.signIn;
import static com.velbetro.langren.screens.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.ChatActivity;
import com.velbetro.langren.activity.FriendsActivity;
import com.velbetro.langren.TestHost.Account;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.views.InvitationDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** My friends (NewsFragment's iv_listfriends): the list from the server, paged, and a row opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.prepareHost();
    }

    /**
     * Creates count accounts named friend1 to friendN and befriends each one with me in that
     * order. The tests expect the list to come back in the same order.
     */
    private static List<Account> friendsOf(Account me, int count) throws Exception {
        List<Account> friends = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            Account f = newAccount("friend" + i);
            befriend(me, f);
            friends.add(f);
        }
        return friends;
    }

    private static ListView openList() {
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_friends);
        waitUntil("the friends list", () -> list.getAdapter() != null);
        return list;
    }

    private static String nickOfRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_userName)).getText().toString();
    }

    @Test
    public void everyFriendIsListedAndARowOpensThatFriendsChat() throws Exception {
        Account me = newAccount("me");
        List<Account> friends = friendsOf(me, 7);
        signIn(me);

        ListView list = openList();
        ListAdapter adapter = list.getAdapter();
        // Seven friends fit on one page, so there is no loading row and the count is exactly 7,
        // including the last friend.
        assertEquals("all seven friends, the last one too", 7, adapter.getCount());
        for (int i = 0; i < 7; i++) {
            // View type 0 marks a friend row; in these tests only the loading row reports 1.
            assertEquals(0, adapter.getItemViewType(i));
            assertEquals(friends.get(i).nick, nickOfRow(list, i));
        }

        View last = adapter.getView(6, null, list);
        // performItemClick goes through the list's item click listener, the same path a real tap
        // takes.
        list.performItemClick(last, 6, adapter.getItemId(6));
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // userId is read as an int extra. The default of -1 makes a missing extra fail the check.
        assertEquals(friends.get(6).uid, chat.getIntExtra("userId", -1));
        assertEquals("friend7", chat.getStringExtra("nick"));
    }

    @Test
    public void theLoadingRowAsksOnceForTheNextPageAndHoldsNoFriend() throws Exception {
        Account me = newAccount("me");
        // 21 friends make two full pages of 10 plus one friend on page 3, so each page step can be
        // checked.
        friendsOf(me, 21);
        signIn(me);

        ListView list = openList();
        ListAdapter adapter = list.getAdapter();
        // Page 1 holds ten friends at positions 0 to 9, plus the loading row at 10, which makes
        // 11.
        assertEquals("a full page and the loading row", 11, adapter.getCount());
        assertEquals(1, adapter.getItemViewType(10));
        assertNull(adapter.getItem(10));

        // A tap on the loading row opens nothing.
        list.performItemClick(adapter.getView(10, null, list), 10, 10);
        assertNull(nextStarted());

        // The row is bound twice (a re-layout) before the reply: one request for page 2.
        adapter.getView(10, null, list);
        adapter.getView(10, null, list);
        waitUntil("page 2", () -> adapter.getCount() == 21);
        settle();
        // Twenty friends plus a new loading row make 21. Page 3 is fetched only when that row is
        // bound.
        assertEquals("page 2 and the loading row, page 3 not yet", 21, adapter.getCount());
        assertEquals("friend20", nickOfRow(list, 19));
        assertNull("page 3 was not asked for yet", adapter.getItem(20));
        assertEquals(1, adapter.getItemViewType(20));

        // Binding the loading row at 20 fetches page 3. Its single friend takes that position, so
        // the count stays 21 while position 20 turns to view type 0.
        adapter.getView(20, null, list);
        waitUntil("page 3", () -> adapter.getCount() == 21 && adapter.getItemViewType(20) == 0);
        assertEquals("friend21", nickOfRow(list, 20));
    }

    @Test
    public void twoFriendsInvitedBeforeTheLookupsAnswerGetARowEach() throws Exception {
        Account me = newAccount("me");
        List<Account> friends = friendsOf(me, 2);
        signIn(me);
        // The FriendsActivity is only a host, giving the dialog a fragment manager to be shown in.
        FriendsActivity host = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        InvitationDialog invitation = new InvitationDialog(4321);
        invitation.show(host.getSupportFragmentManager(), "");
        // Idling lets the dialog fragment commit, so that getDialog returns its view.
        idle();
        ListView list = invitation.getDialog().findViewById(R.id.lv_friends);
        waitUntil("the friends to invite", () -> list.getAdapter() != null);
        // Both invite buttons are tapped before either lookup answers. Each friend must still end
        // with their own conversation row under the right nick.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ib_invitation).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.ib_invitation).performClick();
        NewsMessageBeanDao news = BaseApplication.getNewsMessageBeanDao();
        waitUntil("the first lookup", () -> news.count() > 0);
        settle();
        for (Account friend : friends) {
            List<NewsMessageBean> rows = news.queryBuilder().where(NewsMessageBeanDao.Properties.userId.eq(friend.uid)).list();
            assertEquals(1, rows.size());
            assertEquals(friend.nick, rows.get(0).getUserName());
        }
    }

    @Test
    public void noFriendsShowsTheEmptyState() throws Exception {
        signIn(newAccount("alone"));
        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        // With no friends, the empty view rl_kby becomes visible and lv_friends is hidden.
        View empty = screen.findViewById(R.id.rl_kby);
        waitUntil("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.lv_friends).getVisibility());
    }
}
