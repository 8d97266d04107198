/*
 * Checks the messages tab, the third tab of MainActivity. Its list is read from the
 * NewsMessageBean table and changes when the IM client delivers a message. Tests seed rows through
 * the DAO or push text messages through the IM chat manager, then read rows back by building
 * adapter views. A message from a new sender adds a row, a message from a known sender updates its
 * row, and messages that arrive before the tab opens raise notifications and are listed once it
 * opens. The search dialog and the header icons are checked through the activities they start and
 * the toasts they show.
 */
package com.velbetro.langren.main;

import static com.velbetro.langren.main.MainTestSupport.idle;
import static com.velbetro.langren.main.MainTestSupport.logIn;
import static com.velbetro.langren.main.MainTestSupport.newUser;
import static com.velbetro.langren.main.MainTestSupport.prepareHost;
import static com.velbetro.langren.main.MainTestSupport.startMain;
import static com.velbetro.langren.main.MainTestSupport.waitForDialog;
import static com.velbetro.langren.main.MainTestSupport.waitForStart;
import static com.velbetro.langren.main.MainTestSupport.waitForToast;
import static com.velbetro.langren.main.MainTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.ChatActivity;
import com.velbetro.langren.activity.FriendsActivity;
import com.velbetro.langren.activity.HomepageActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.SystemMessageActivity;
import com.velbetro.langren.bean.NewsMessageBean;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.dao.NewsMessageBeanDao;
import com.velbetro.langren.views.SearchDialog;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The messages tab: local conversations, a new IM message, friend requests, searching a user by id. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    private ActivityController<MainActivity> main;
    private int uid;

    @Before
    public void setUp() throws Exception {
        prepareHost();
        uid = newUser("收信人");
        logIn(uid, "收信人");
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Child 2 of the tab strip opens the messages tab; the list is returned so rows can be read.
     */
    private ListView openNewsTab() {
        main = startMain();
        ((CommonTabLayout) main.get().findViewById(R.id.com_tab)).getChildAt(2).performClick();
        idle();
        return main.get().findViewById(R.id.lv_message);
    }

    /**
     * A stored conversation row: myId decides whose list it appears in, and the time is set to
     * now.
     */
    private static NewsMessageBean conversation(int myId, int userId, String name, String text, int notRead) {
        NewsMessageBean row = new NewsMessageBean();
        row.setMyId(myId);
        row.setUserId(userId);
        row.setUserName(name);
        row.setTextDes(text);
        row.setTime(System.currentTimeMillis());
        row.setNotRead(notRead);
        return row;
    }

    private static String rowText(ListView list, int row, int id) {
        // Builds a fresh row view from the adapter instead of reading on-screen children, so rows
        // can be read even if the list has not been laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void deliverText(int from, String text) {
        // A received one-to-one text message from the given uid, handed to the IM listeners as if
        // it came from the server.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(String.valueOf(from));
        message.setChatType(EMMessage.ChatType.Chat);
        message.setMsgTime(System.currentTimeMillis());
        message.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().deliverIncomingMessage(message);
    }

    @Test
    public void conversationsShowAndANewMessageCreatesOrUpdatesItsRow() throws Exception {
        int friend = newUser("老朋友");
        int stranger = newUser("陌生人");
        NewsMessageBeanDao dao = BaseApplication.getNewsMessageBeanDao();
        // Three unread messages from the friend, stored as JSON whose text field is what the row
        // shows.
        dao.insert(conversation(uid, friend, "老朋友", "{\"text\":\"在吗\"}", 3));
        // Same friend but a different myId: this row must not be listed, so the count below is 1.
        dao.insert(conversation(uid + 100000, friend, "别人的", "{\"text\":\"不是你的\"}", 1));

        ListView list = openNewsTab();
        // When a row is present, the empty placeholder stays hidden.
        assertEquals(View.GONE, main.get().findViewById(R.id.rl_kby).getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("老朋友", rowText(list, 0, R.id.tv_userName));
        assertEquals("在吗", rowText(list, 0, R.id.tv_chatDes));
        assertEquals("3", rowText(list, 0, R.id.tv_notread));

        deliverText(stranger, "晚上好");
        // The new row appears only after further main-looper work, hence the wait; it lands at
        // index 0 with 1 unread.
        waitUntil("the stranger's row", () -> list.getAdapter().getCount() == 2);
        assertEquals("陌生人", rowText(list, 0, R.id.tv_userName));
        assertEquals("晚上好", rowText(list, 0, R.id.tv_chatDes));
        assertEquals("1", rowText(list, 0, R.id.tv_notread));

        deliverText(friend, "我回来了");
        // After pause and resume, the friend's existing row is updated, not duplicated: 3 unread
        // plus 1 makes 4, and the count stays 2.
        main.pause().resume();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("我回来了", rowText(list, 1, R.id.tv_chatDes));
        assertEquals("4", rowText(list, 1, R.id.tv_notread));

        // Clicking the stranger's row opens a chat carrying that user's id and nick.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = waitForStart(ChatActivity.class);
        assertEquals(stranger, chat.getIntExtra("userId", -1));
        assertEquals("陌生人", chat.getStringExtra("nick"));
    }

    @Test
    public void firstMessagesBeforeTheTabWasShownAreNotifiedAndListedWhenItOpens() throws Exception {
        int stranger = newUser("新来的");
        int other = newUser("又一个");
        main = startMain();
        // The messages arrive while the first tab is showing, before the messages tab has been
        // opened.
        deliverText(stranger, "你好");
        deliverText(other, "在吗"); // before the first sender's profile arrives
        NotificationManager notifications = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each sender gets a notification, so the wait is for 2.
        waitUntil("the notifications", () -> shadowOf(notifications).size() == 2);
        assertEquals("新的消息", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ((CommonTabLayout) main.get().findViewById(R.id.com_tab)).getChildAt(2).performClick();
        idle();
        ListView list = main.get().findViewById(R.id.lv_message);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are compared as a set of id plus name, since this test doesn't fix their order.
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            NewsMessageBean row = (NewsMessageBean) list.getAdapter().getItem(i);
            rows.add(row.getUserId() + row.getUserName());
        }
        assertEquals(Set.of(stranger + "新来的", other + "又一个"), rows);
    }

    @Test
    public void noConversationShowsThePlaceholder() {
        ListView list = openNewsTab();
        // With no rows, the placeholder is shown in place of the list.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.rl_kby).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void friendRequestsFriendsAndUserSearch() throws Exception {
        int other = newUser("被搜的人");
        openNewsTab();
        MainActivity activity = main.get();

        // The system message row and the friends list icon each start their own screen.
        activity.findViewById(R.id.rl_system).performClick();
        waitForStart(SystemMessageActivity.class);
        activity.findViewById(R.id.iv_listfriends).performClick();
        waitForStart(FriendsActivity.class);

        activity.findViewById(R.id.iv_addfriends).performClick();
        SearchDialog search = waitForDialog(activity, SearchDialog.class);
        ((EditText) search.getDialog().findViewById(R.id.et_roomId)).setText(String.valueOf(other));
        search.getDialog().findViewById(R.id.ib_determine).performClick();
        Intent homepage = waitForStart(HomepageActivity.class);
        assertEquals(String.valueOf(other), homepage.getStringExtra("uid"));
    }

    @Test
    public void anEmptySearchIsRefusedAndAnUnknownIdFindsNobody() {
        openNewsTab();
        MainActivity activity = main.get();

        activity.findViewById(R.id.iv_addfriends).performClick();
        SearchDialog search = waitForDialog(activity, SearchDialog.class);
        // Confirming with an empty field only shows a toast, and the dialog stays open.
        search.getDialog().findViewById(R.id.ib_determine).performClick();
        waitForToast("输入不能为空");
        assertEquals(true, search.getDialog().isShowing());

        ((EditText) search.getDialog().findViewById(R.id.et_roomId)).setText("99999999");
        search.getDialog().findViewById(R.id.ib_determine).performClick();
        waitForToast("查询失败");
    }
}
