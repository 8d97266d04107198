/*
 * Runs the friend-request flow against the test host. bob sends a request from alice's homepage,
 * and it must reach both the server list (wolf.dsqFriends) and the EMClient contact manager. alice
 * then accepts it on the requests list. Accepting must make the friendship mutual on the server,
 * send a first chat line, and update an existing conversation row instead of adding a second one.
 * The other tests cover two accepts tapped before either reply arrives, and an accept for a
 * request the server has already settled, which must leave everything unchanged.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.call;
import static com.velbetro.langren.screens.ScreensTestSupport.latestToast;
import static com.velbetro.langren.screens.ScreensTestSupport.newAccount;
import static com.velbetro.langren.screens.ScreensTestSupport.ok;
import static com.velbetro.langren.screens.ScreensTestSupport.settle;
import static com.velbetro.langren.screens.ScreensTestSupport.signIn;
import static com.velbetro.langren.screens.ScreensTestSupport.waitForToast;
import static com.velbetro.langren.screens.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.activity.SystemMessageActivity;
import com.velbetro.langren.bean.ChatMessageBean;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.dao.ChatMessageBeanDao;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.TestHost.Account;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Adding a friend from a homepage, and the friend requests page (rl_system): the request reaches the
 * server and the IM service; accepting it (wolf.agree) makes them friends and leaves one conversation row.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

    /**
     * The first message the app sends after an accept. The same text must appear in the sent
     * message, in the conversation row's preview and in the stored chat line.
     */
    private static final String FIRST_WORDS = "我们已经成为好友啦~快来聊天吧";

    @Before
    public void setUp() throws Exception {
        // Called before every test, because each case creates its own accounts and counts rows and
        // sent messages from that starting point.
        ScreensTestSupport.prepareHost();
    }

    /**
     * Calls a list API as the given account, asking for page 1 with 10 entries per page, and
     * returns value.dataList from the reply accepted by ok. One page is enough here, because no
     * test expects more than two entries.
     */
    private static JSONArray listOf(String api, Account as) throws Exception {
        return ok(call(api, "[{\"pageSize\":10,\"pageNo\":1}]", as)).getJSONObject("value").getJSONArray("dataList");
    }

    /**
     * Opens the requests screen and waits until the list has an adapter, so callers can read its
     * count right away.
     */
    private static ListView openRequests() {
        SystemMessageActivity screen = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_message);
        waitUntil("the requests list", () -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void aRequestSentFromAHomepageIsAcceptedWithOneConversationRow() throws Exception {
        Account alice = newAccount("alice");
        Account bob = newAccount("bob");

        signIn(bob);
        // The uid extra is passed as a String, built with "" + uid.
        HomepageActivity homepage = Robolectric.buildActivity(HomepageActivity.class,
                new Intent().putExtra("uid", "" + alice.uid)).setup().get();
        TextView name = homepage.findViewById(R.id.tv_userName);
        // Waits for alice's name to appear, so the add button acts on a loaded profile.
        waitUntil("alice's profile", () -> "alice".equals(name.getText().toString()));
        homepage.findViewById(R.id.iv_add).performClick();
        // This toast is read straight after the click. The next one is awaited, because it only
        // appears later.
        assertEquals("已经发送好友请求，请等待对方回复", latestToast());
        waitForToast("发送添加好友申请");
        // getSentRequests maps the target uid, as a String, to the sender's nick, so this shows
        // the request reached the IM service under bob's name.
        assertEquals("bob", EMClient.getInstance().contactManager().getSentRequests().get("" + alice.uid));
        JSONArray requests = listOf("wolf.dsqFriends", alice);
        assertEquals(1, requests.length());
        assertEquals(bob.uid, requests.getJSONObject(0).getInt("id"));

        // Signing in as alice makes the DAO writes below and the requests screen act for her.
        signIn(alice);
        // A conversation with bob from before (the row the accept must reuse).
        NewsMessageBeanDao news = BaseApplication.getNewsMessageBeanDao();
        // An earlier row with preview "hi" and time 1000. After the accept, this pair must still
        // have exactly one row, now holding FIRST_WORDS.
        NewsMessageBean old = new NewsMessageBean();
        old.setMyId(alice.uid);
        old.setUserId(bob.uid);
        old.setUserName("bob");
        old.setTextDes("hi");
        old.setTime(1000L);
        news.insert(old);

        ListView list = openRequests();
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        android.view.View row = adapter.getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.tv_userName)).getText().toString());
        row.findViewById(R.id.btn_agree).performClick();
        waitForToast("同意好友申请");
        // The accepted entry is removed from the same adapter instance, so its count drops from 1
        // to 0.
        assertEquals("the request row is gone", 0, adapter.getCount());

        // Both directions are checked, because the friendship must be recorded for each side.
        assertEquals(bob.uid, listOf("wolf.friends", alice).getJSONObject(0).getInt("id"));
        assertEquals(alice.uid, listOf("wolf.friends", bob).getJSONObject(0).getInt("id"));
        List<EMMessage> sent = EMClient.getInstance().chatManager().getSentMessages();
        // The most recent sent message is the greeting. Its recipient is bob's uid as a String.
        EMMessage hello = sent.get(sent.size() - 1);
        assertEquals("" + bob.uid, hello.getTo());
        assertEquals(FIRST_WORDS, ((EMTextMessageBody) hello.getBody()).getMessage());

        // Filtering on both myId and userId isolates alice's conversation with bob. A count of 2
        // would mean the accept inserted a new row instead of reusing the old one.
        List<NewsMessageBean> rows = news.queryBuilder().where(NewsMessageBeanDao.Properties.myId.eq(alice.uid),
                NewsMessageBeanDao.Properties.userId.eq(bob.uid)).list();
        assertEquals("one conversation row", 1, rows.size());
        assertEquals(FIRST_WORDS, rows.get(0).getTextDes());
        List<ChatMessageBean> lines = BaseApplication.getChatMessageBeanDao().queryBuilder()
                .where(ChatMessageBeanDao.Properties.myId.eq(alice.uid), ChatMessageBeanDao.Properties.userId.eq(bob.uid)).list();
        assertEquals(1, lines.size());
        assertEquals(FIRST_WORDS, lines.get(0).getText());
    }

    @Test
    public void twoRequestsAgreedBeforeTheFirstReplyAreBothAccepted() throws Exception {
        Account alice = newAccount("alice");
        // Both requests are sent straight through the API, so the screen opens with two rows.
        Account[] askers = {newAccount("bob"), newAccount("carol")};
        for (Account asker : askers) {
            ok(call("wolf.addFriend", "[{\"uid\":\"" + alice.uid + "\"}]", asker));
        }
        signIn(alice);
        ListView list = openRequests();
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // The two agree buttons are tapped back to back, so the second accept starts while the
        // first is still waiting for its reply.
        adapter.getView(0, null, list).findViewById(R.id.btn_agree).performClick();
        adapter.getView(1, null, list).findViewById(R.id.btn_agree).performClick();
        // Waiting for the first removal and then settling lets the second reply arrive too, after
        // which both rows must be gone.
        waitUntil("the first reply", () -> adapter.getCount() < 2);
        settle();
        assertEquals("both request rows are gone", 0, adapter.getCount());
        // Each asker must end with exactly one conversation row under their own nick, so
        // overlapping accepts must not drop, merge or duplicate rows.
        for (Account asker : askers) {
            List<NewsMessageBean> rows = BaseApplication.getNewsMessageBeanDao().queryBuilder()
                    .where(NewsMessageBeanDao.Properties.userId.eq(asker.uid)).list();
            assertEquals(1, rows.size());
            assertEquals(asker.nick, rows.get(0).getUserName());
        }
    }

    @Test
    public void aRequestTheServerNoLongerHasStaysListedAndAddsNothing() throws Exception {
        Account alice = newAccount("alice");
        Account bob = newAccount("bob");
        ok(call("wolf.addFriend", "[{\"uid\":\"" + alice.uid + "\"}]", bob));
        signIn(alice);
        ListView list = openRequests();
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        // Accepted meanwhile on another device.
        ok(call("wolf.agree", "[{\"uid\":" + bob.uid + "}]", alice));
        // The sent-message count is taken first, so the check below can show that no greeting went
        // out.
        int sentBefore = EMClient.getInstance().chatManager().getSentMessages().size();

        adapter.getView(0, null, list).findViewById(R.id.btn_agree).performClick();
        settle();
        // The failed accept keeps its row, shows no success toast, sends no message and writes no
        // conversation row.
        assertEquals(1, adapter.getCount());
        assertNotEquals("同意好友申请", latestToast());
        assertEquals(sentBefore, EMClient.getInstance().chatManager().getSentMessages().size());
        assertEquals(0, BaseApplication.getNewsMessageBeanDao().queryBuilder().list().size());
    }
}
