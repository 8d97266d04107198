/*
 * Checks each way from MainActivity's home tab into a room: the create buttons, the number search,
 * the random joins and a chat invitation. Each test acts on the main screen, then entered waits
 * for the room Intent it started and compares its roomId and the "list" of UserBean seats with the
 * expected uids. seatNames then builds the room screen from that Intent to read the names its
 * seats show. setUp resets the server, signs in a user with 250 exp and starts MainActivity.
 * tearDown destroys the room before main, then closes and releases the NettyManager singleton so
 * the next test opens its own connection.
 */
package com.velbetro.langren.main;

import static com.velbetro.langren.TestHost.idle;
import static com.velbetro.langren.TestHost.newUser;
import static com.velbetro.langren.TestHost.prepareHost;
import static com.velbetro.langren.TestHost.server;
import static com.velbetro.langren.main.MainTestSupport.logIn;
import static com.velbetro.langren.main.MainTestSupport.startMain;
import static com.velbetro.langren.main.MainTestSupport.waitForDialog;
import static com.velbetro.langren.main.MainTestSupport.waitForStart;
import static com.velbetro.langren.main.MainTestSupport.waitForToast;
import static com.velbetro.langren.main.MainTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.ChatActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.RoomChatActivity;
import com.velbetro.langren.activity.gameroom.RoomActivity;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.view.UserSeat;
import com.velbetro.langren.views.RoomCreateDialog;
import com.velbetro.langren.views.SearchDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home tab's ways into a room: create one (the kinds of the create dialog, the password room),
 * join one by its number, join at random, or from an invitation received in chat; each opens the
 * right room screen with the server's seats.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeRoomJoinTest {

    private ActivityController<MainActivity> main;
    /**
     * The room screen built by seatNames, either RoomActivity or RoomChatActivity; it stays null
     * in tests that never build one.
     */
    private ActivityController<? extends Activity> room;
    private int uid;

    @Before
    public void setUp() throws Exception {
        server().reset();
        // Fails at once with a clear message when another process holds the port, rather than
        // letting every join time out later.
        assertEquals("the home tab's socket port (30001) is held by another process", 30001, server().socketPort());
        prepareHost();
        uid = newUser("狼王");
        // The exp is set before logIn so the profile the app loads already carries it.
        server().setUserField(uid, "exp", 250);
        logIn(uid, "狼王");
        main = startMain();
        // Waiting for the name in the header shows the profile has loaded, which the create and
        // join buttons need.
        waitUntil("header", () -> "狼王".contentEquals(((TextView) main.get().findViewById(R.id.tv_name)).getText()));
    }

    @After
    public void tearDown() {
        if (room != null) {
            room.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        // close then release, followed by idle so queued main-thread work from the closed
        // connection runs before the next test.
        NettyManager.getInstance().close();
        NettyManager.getInstance().release();
        idle();
    }

    private void click(int id) {
        main.get().findViewById(id).performClick();
    }

    /** The room screen the home tab started, checked for the room and its seats (uid per seat from 1). */
    private Intent entered(Class<? extends Activity> screen, int roomId, int... seated) {
        // Each seat is turned into "seat:uid" text and the expected list is built in seat order,
        // so the uids given must be in seat order; with (first, uid) it is ["1:first", "2:uid"].
        Intent intent = waitForStart(screen);
        assertEquals(roomId, intent.getIntExtra("roomId", 0));
        List<UserBean> list = intent.getParcelableArrayListExtra("list");
        List<String> seats = new ArrayList<>();
        for (UserBean user : list) {
            seats.add(user.getPoi() + ":" + user.getUid());
        }
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < seated.length; i++) {
            expected.add((i + 1) + ":" + seated[i]);
        }
        // Natural string order puts "10:" before "2:", which matches seat order only while fewer
        // than ten seats are listed, as in every test here.
        seats.sort(null);
        assertEquals(expected, seats);
        return intent;
    }

    /** Builds the room screen from the Intent; returns the names its seats 1..n show. */
    private List<String> seatNames(Intent intent, int n) {
        // The screen class is chosen from the Intent's component, since the two screens expose
        // seats through different getters (getSeatUser and getSeat).
        Class<? extends Activity> screen = RoomActivity.class.getName().equals(intent.getComponent().getClassName())
                ? RoomActivity.class : RoomChatActivity.class;
        // setup() takes the activity through create, start and resume; keeping it in room lets
        // tearDown destroy it.
        room = Robolectric.buildActivity(screen, intent).setup();
        idle();
        List<String> names = new ArrayList<>();
        for (int poi = 1; poi <= n; poi++) {
            UserSeat seat = room.get() instanceof RoomActivity
                    ? ((RoomActivity) room.get()).getSeatUser(poi) : ((RoomChatActivity) room.get()).getSeat(poi);
            names.add(((TextView) seat.getSeatView(poi).findViewById(R.id.tv_user)).getText().toString());
        }
        return names;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private <T extends DialogFragment> Dialog dialog(Class<T> type) {
        // Waits until the fragment of that type is shown and hands back its Dialog, so fields can
        // be typed and buttons clicked.
        return waitForDialog(main.get(), type).getDialog();
    }

    @Test
    public void creatingAStandardRoomOpensTheGameRoomWithMeSeated() {
        click(R.id.bt_create);
        // The latest dialog is the kind picker the create button opened; iv_bzms picks the
        // standard room.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_bzms).performClick();

        // The server was reset in setUp, so the first room it opens gets number 1001.
        Intent intent = entered(RoomActivity.class, 1001, uid);
        assertEquals("12 seats, no other kind: type 1", 1, intent.getIntExtra("roomType", -1));
        // The queue holds one entry per seat other than the creator's: 11 for a 12-seat room.
        assertEquals(11, intent.getIntArrayExtra("queue").length);
        assertEquals(List.of("狼王"), seatNames(intent, 1));
    }

    @Test
    public void creatingAPasswordRoomOpensTheChatRoomThatAsksOthersForIt() {
        click(R.id.bt_create);
        // iv_cp opens the RoomCreateDialog form; a name and a password make a type 2 room shown in
        // RoomChatActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_cp).performClick();
        Dialog form = dialog(RoomCreateDialog.class);
        type(form, R.id.et_name, "夜聊");
        type(form, R.id.et_pwd, "6688");
        form.findViewById(R.id.ib_determine).performClick();

        Intent intent = entered(RoomChatActivity.class, 1001, uid);
        assertEquals("夜聊", intent.getStringExtra("roomName"));
        assertEquals(2, intent.getIntExtra("roomType", -1));
        assertEquals(List.of("狼王"), seatNames(intent, 1));
    }

    private void joinByNumber(String number) {
        click(R.id.bt_join);
        Dialog search = dialog(SearchDialog.class);
        type(search, R.id.et_roomId, number);
        search.findViewById(R.id.ib_determine).performClick();
    }

    @Test
    public void joiningByNumberRefusesAWrongNumberAFullRoomAndAWrongPassword() throws Exception {
        int full = server().openRoom(newUser("房主"), 10, 0, "123", "");
        // Nine players join the ten-seat room, so with its owner every seat is taken.
        for (int i = 0; i < 9; i++) {
            server().enter(full, newUser("玩家" + i));
        }
        int first = newUser("甲");
        int game = server().openRoom(first, 12, 0, "123", "");
        int second = newUser("乙");
        int locked = server().openRoom(second, 12, 2, "夜聊", "6688");

        // No room has number 4321, so the search is refused without opening a screen.
        joinByNumber("4321");
        waitForToast("房间不存在");
        joinByNumber("" + full);
        waitForToast("房间已满，请加入其它房间");

        joinByNumber("" + game);
        entered(RoomActivity.class, game, first, uid);

        // The password room asks for the password in a RoomCreateDialog; after a wrong one the
        // dialog is fetched again for the retry.
        joinByNumber("" + locked);
        Dialog ask = dialog(RoomCreateDialog.class);
        type(ask, R.id.et_pwd, "1234");
        ask.findViewById(R.id.ib_determine).performClick();
        waitForToast("密码有误");
        ask = dialog(RoomCreateDialog.class);
        type(ask, R.id.et_pwd, "6688");
        ask.findViewById(R.id.ib_determine).performClick();
        Intent intent = entered(RoomChatActivity.class, locked, second, uid);
        assertEquals(List.of("乙", "狼王"), seatNames(intent, 2));
    }

    @Test
    public void randomJoinSeatsMeInAnOpenGameRoomOrOpensANewOne() throws Exception {
        int first = newUser("甲");
        // The only open room, ten seats and type 0, so the random join must seat the user there.
        int open = server().openRoom(first, 10, 0, "房间", "");

        click(R.id.bt_randomJoin);
        Intent intent = entered(RoomActivity.class, open, first, uid);
        assertEquals("10 seats: type 0", 0, intent.getIntExtra("roomType", -1));

        // no hard room open yet: the difficulty button opens one
        click(R.id.btn_home_difficulty);
        intent = entered(RoomActivity.class, open + 1, uid);
        assertEquals(2, intent.getIntExtra("roomType", -1));
        assertEquals(List.of("狼王"), seatNames(intent, 1));
    }

    @Test
    public void randomChatJoinSeatsMeInAnOpenChatRoom() throws Exception {
        int first = newUser("甲");
        int chat = server().openRoom(first, 12, 2, "聊天房", "");

        // The chat button looks for an open type 2 room and seats the user after its owner.
        click(R.id.btn_home_chat);
        Intent intent = entered(RoomChatActivity.class, chat, first, uid);
        assertEquals(List.of("甲", "狼王"), seatNames(intent, 2));
    }

    @Test
    public void aRoomInvitationReceivedInChatJoinsThatRoom() throws Exception {
        int first = newUser("甲");
        int game = server().openRoom(first, 12, 0, "123", "");
        // An incoming text message from the room's owner with isInvitation set and the room number
        // as its body, handed to the chat manager as if received.
        EMMessage invitation = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        invitation.setFrom("" + first);
        invitation.setChatType(EMMessage.ChatType.Chat);
        invitation.setAttribute("isInvitation", true);
        invitation.addBody(new EMTextMessageBody("" + game));
        EMClient.getInstance().chatManager().deliverIncomingMessage(invitation);

        // the notification opens the chat with the sender
        NotificationManager notifications = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The invitation raises one notification, whose content Intent is sent to start
        // ChatActivity, built here from that Intent.
        waitUntil("the notification", () -> shadowOf(notifications).size() == 1);
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, waitForStart(ChatActivity.class)).setup();
        ListView list = chat.get().findViewById(R.id.lv_chat);
        // Row 0 is the invitation; it shows the room number, and tapping rl_left_invitation joins
        // that room.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("" + game, ((TextView) row.findViewById(R.id.tv_left_roomId)).getText().toString());

        row.findViewById(R.id.rl_left_invitation).performClick();
        Intent intent = entered(RoomActivity.class, game, first, uid);
        assertEquals(List.of("甲", "狼王"), seatNames(intent, 2));
    }
}
