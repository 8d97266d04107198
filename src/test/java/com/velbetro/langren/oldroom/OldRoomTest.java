/*
 * Drives the older game-room screen with a real join against the test game server. Setup opens a
 * room as Olga, seats Bob, and signs in as Mia. It then repeats the join HomeFragment makes: an
 * HTTP joinRoom call that returns the room server's address, and a socket join whose reply line
 * becomes the activity's Intent. After the activity is built, the setup listener is removed and
 * the socket released, so the screen only follows what the server pushes. The tests then check
 * seats, chat rows, socket-driven seat changes, a failed ready request, and game lines with empty
 * fields.
 */
package com.velbetro.langren.oldroom;

import static com.velbetro.langren.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.RoomActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import gameserver.GameServer;

/**
 * The older game-room screen (activity/RoomActivity): opened from the Intent HomeFragment builds
 * from a room join, it shows the room's seats and follows the room socket's lobby lines.
 */
@RunWith(RobolectricTestRunner.class)
public class OldRoomTest {

    /**
     * Holds the room screen built in setUp; tearDown destroys it.
     */
    private ActivityController<RoomActivity> controller;
    /**
     * User ids from the test server, plus the room Olga opens; they fill seats 1, 2 and 3 in the
     * order they enter.
     */
    private int olga, bob, mia, roomId;

    @Before
    public void setUp() throws Exception {
        prepareHost();
        GameServer server = server();
        olga = newUser("Olga");
        bob = newUser("Bob");
        mia = newUser("Mia");
        // Olga opens the room first and Bob enters next, so they take seats 1 and 2 before Mia
        // joins.
        roomId = server.openRoom(olga, 12, 0, "123", "");
        server.enter(roomId, bob);

        // signed in as Mia, as the login screens leave the app
        String sid = server.login(mia);
        // Mia's session id from the server login is stored as the app's signed-in account, so
        // later calls go out as Mia.
        signIn(new Account(mia, sid, "Mia"));

        // the join as HomeFragment makes it: wolf.joinRoom, then the socket join on the room server
        String address = call("wolf.joinRoom", "[{\"id\":\"" + roomId + "\"}]", sid, mia)
                .getJSONObject("value").getJSONObject("map").getString("address");
        // A one-element array lets the anonymous listener record the reply, because a captured
        // local must be effectively final.
        final String[] joinLine = new String[1];
        ConnectionListener.MessageListener lobby = new ConnectionListener.MessageListener() {
            @Override
            public void onMessage(String message) {
                // Keeps only lines starting with "5#", the reply to the command 5 sent below;
                // other lobby lines are ignored.
                if (message.startsWith("5#")) {
                    joinLine[0] = message;
                }
            }
        };
        // The socket is opened and the listener registered before the join is sent, so the reply
        // cannot arrive unobserved.
        NettyManager.getInstance().init(address, server.socketPort());
        NettyManager.getInstance().addMessageListener(lobby);
        NettyManager.getInstance().send(5, "" + roomId, 0L);
        waitUntil("the socket join reply", () -> joinLine[0] != null);
        // The reply must start with "5#0#"; the message is printed if it does not.
        assertTrue(joinLine[0], joinLine[0].startsWith("5#0#"));
        // Later HTTP requests from the room go to the room server the join named, not to the
        // gateway.
        RequestManager.getInstance().setBaseUrl("http://" + address + "/");

        // the Intent as HomeFragment builds it from the room the join reply carries
        Intent intent = roomIntent(RoomActivity.class, joinLine[0].substring(4));
        // The IM chat room named by the Intent's hxId is joined before the activity starts.
        joinImChatRoom(intent.getStringExtra("hxId"));
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        // Once the screen is up, the setup listener is removed and the socket released, so nothing
        // from setup keeps reading lines.
        NettyManager.getInstance().removeMessageListener(lobby);
        NettyManager.getInstance().release();
        idle();
    }

    @After
    public void tearDown() {
        // Destroys the screen, logs out of IM and clears the signed-in user so the next test
        // starts signed out.
        controller.pause().stop().destroy();
        EMClient.getInstance().logout(true);
        AppState.currentUser = null;
    }

    @Test
    public void opensFromTheJoinIntentShowsTheSeatsAndFollowsTheRoomSocket() throws Exception {
        RoomActivity room = controller.get();

        // Seats follow entry order: Olga 1, Bob 2, Mia 3; an unused seat such as 7 shows an empty
        // name.
        assertEquals("Olga", seatName(room, 1));
        assertEquals("Bob", seatName(room, 2));
        assertEquals("Mia", seatName(room, 3));
        assertEquals("", seatName(room, 7));
        assertEquals(roomId + "房", ((TextView) room.findViewById(R.id.tv_roomId)).getText().toString());
        // Opening the room also records its id in AppState.joinRoomId.
        assertEquals(roomId, AppState.joinRoomId);
        assertTrue(hasRow(room, R.id.tv_message, "用户 Mia 加入了房间"));
        // the seats sit left and right of the chat column
        ViewGroup container = (ViewGroup) room.findViewById(R.id.ll_container);
        // Index 1 of the three children is the chat column; it must hold the message ListView.
        assertEquals(3, container.getChildCount());
        assertTrue(container.getChildAt(1).findViewById(R.id.lv_message) instanceof ListView);

        int dan = newUser("Dan");
        // Dan enters through the server only, so seat 4 and the chat row can come only from the
        // room socket.
        GameServer.shared().enter(roomId, dan);
        waitUntil("Dan on seat 4", () -> "Dan".equals(seatName(room, 4)));
        assertTrue(hasRow(room, R.id.tv_message, "用户Dan加入了房间"));

        // a ready request that fails on the network gives the button back
        GameServer.shared().stop();
        room.findViewById(R.id.bt_state).performClick();
        waitUntil("button enabled after the failure", () -> room.findViewById(R.id.bt_state).isEnabled());
    }

    @Test
    public void gameLinesWithEmptyFieldsAreTaken() throws Exception {
        RoomActivity room = controller.get();
        // Three more users fill seats 4 to 6, so the game lines below refer to a six-seat table.
        for (String name : new String[]{"P4", "P5", "P6"}) {
            GameServer.shared().enter(roomId, newUser(name));
        }
        waitUntil("six seated", () -> "P6".equals(seatName(room, 6)));
        GameServer.shared().push(roomId, mia, "4#0#3#1");
        // the night's notice names the wolves' target but no dead seat (the witch saved it)
        GameServer.shared().push(roomId, "8#0#0#" + bob + "#2#9#0#0##0#0");
        // one vote group, the next slot empty
        GameServer.shared().push(roomId, "12#0#" + bob + " " + olga + " " + mia + "###0#0#0#0");
        // The vote line lists Bob, Olga and Mia, who sit in seats 2, 1 and 3; the judge row must
        // name seats [1], [3] and [2].
        waitUntil("the vote result", () -> chatRows(room).stream()
                .anyMatch(row -> String.valueOf(shownText(row, R.id.tv_judge_message)).contains("[1][3]号玩家投给[2]号")));
    }

    /**
     * Passes the same seat number to getSeat and getSeatView and reads that seat's name text.
     */
    private static String seatName(RoomActivity room, int poi) {
        return text(room.getSeat(poi).getSeatView(poi), R.id.tv_user);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Turns the room's chat ListView into row views through the shared rows helper.
     */
    private static List<View> chatRows(RoomActivity room) {
        return rows((ListView) room.findViewById(R.id.lv_message));
    }

    /**
     * Scans every chat row for an exact text match; a row without that view is skipped, because
     * equals on a null value returns false.
     */
    private static boolean hasRow(RoomActivity room, int id, String text) {
        for (View row : chatRows(room)) {
            if (text.equals(shownText(row, id))) {
                return true;
            }
        }
        return false;
    }
}
