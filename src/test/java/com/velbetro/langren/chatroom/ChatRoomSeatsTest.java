/*
 * Checks the seat grid of a 12-seat voice room against server events. server.enter and
 * server.leave change who sits where, while raw lines sent with server.push drive the screen
 * directly. Seats are read through seated, which returns null for an empty seat, and each event is
 * also confirmed by the exact system line the room list shows.
 */
package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.views.UserInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice chat room seats: they fill and empty as users join and leave, the owner locks and opens
 * an empty seat and kicks a user, and a user the screen missed comes back with the room refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomSeatsTest extends ChatRoomTestBase {

    @Test
    public void seatsFillAndEmptyAsUsersJoinAndLeave() throws Exception {
        openChatRoom(bob);
        enterRoom();
        int myPoi = activity.getSeatPoi(me);
        // bob opened the room and sits at seat 1; me sits wherever the entry put it, as getSeatPoi
        // reports.
        assertEquals(bob, seated(1).getUid());
        assertEquals(me, seated(myPoi).getUid());
        assertEquals("bob", ((TextView) activity.findViewById(R.id.tv_owner)).getText().toString());
        // The join lines differ in their spacing ("用户 me 加入了房间" against "用户carol加入了房间"), and
        // hasSystemLine compares exactly, so each is checked as the screen writes it.
        assertTrue(hasSystemLine("用户 me 加入了房间"));

        // server.enter returns the seat the server gave carol.
        int carolPoi = server.enter(roomId, carol);
        waitUntil("carol seated", () -> seated(carolPoi) != null && seated(carolPoi).getUid() == carol);
        assertTrue(hasSystemLine("用户carol加入了房间"));

        server.leave(roomId, carol);
        waitUntil("carol's seat empty", () -> seated(carolPoi) == null);
        assertTrue(hasSystemLine("用户 carol 离开房间"));

        // The owner leaves: the next seated user (me) becomes the owner.
        server.leave(roomId, bob);
        // Once the owner leaves, the next seated user, me, must be marked as owner and announced.
        waitUntil("bob's seat empty", () -> seated(1) == null);
        assertTrue(hasSystemLine("me 成为新房主"));
        assertTrue(seated(myPoi).isOwner());
    }

    @Test
    public void ownerLocksAndOpensAnEmptySeat() throws Exception {
        openChatRoom(me);
        enterRoom();
        View seat5 = activity.getSeat(5).getSeatView(5);
        // State 1 is an open empty seat and state 2 a locked one, as the waits show; the owner
        // toggles between them by clicking the seat.
        assertEquals(1, activity.getSeat(5).getSeatStateAt(5));

        seat5.performClick();
        waitUntil("seat 5 locked", () -> activity.getSeat(5).getSeatStateAt(5) == 2);
        // Locking takes seat 5 out of the server's queue and opening puts it back.
        assertFalse(roomState().getJSONArray("queue").toString().contains("5"));

        seat5.performClick();
        waitUntil("seat 5 open", () -> activity.getSeat(5).getSeatStateAt(5) == 1);
        assertTrue(roomState().getJSONArray("queue").toString().contains("5"));
    }

    @Test
    public void ownerKicksAUserFromTheirCard() throws Exception {
        openChatRoom(me);
        enterRoom();
        // Here me owns the room, so bob's card shows the kick button.
        int bobPoi = server.enter(roomId, bob);
        waitUntil("bob seated", () -> seated(bobPoi) != null);

        activity.getSeat(bobPoi).getSeatView(bobPoi).performClick();
        idle();
        UserInfoDialog card = dialog(UserInfoDialog.class);
        waitUntil("bob's card", () -> "bob".equals(((TextView) card.getDialog().findViewById(R.id.tv_userName)).getText().toString()));
        View kick = card.getDialog().findViewById(R.id.ib_kick);
        assertEquals(View.VISIBLE, kick.getVisibility());
        kick.performClick();

        waitUntil("bob's seat empty", () -> seated(bobPoi) == null);
        assertTrue(hasSystemLine("用户 bob 离开房间"));
        assertFalse(roomState().getJSONObject("userMap").has("" + bob));
    }

    @Test
    public void aUserTheScreenMissedComesBackWithTheRoomRefresh() throws Exception {
        openChatRoom(bob);
        enterRoom();
        int carolPoi = server.enter(roomId, carol);
        waitUntil("carol seated", () -> seated(carolPoi) != null);
        // The screen loses carol (the server still seats her), then hears she is ready: it asks
        // the server for the room and seats whoever it lacks.
        server.push(roomId, "2#" + carol + "#" + carolPoi + "#carol");
        // After the "2#" push the screen empties carol's seat, although the server still seats
        // her.
        waitUntil("carol's seat empty", () -> seated(carolPoi) == null);
        // The "16#" push makes the screen fetch the room and seat her again under her name, while
        // seat 12 stays empty.
        server.push(roomId, "16#" + carol + "#" + carolPoi + "#0#1");
        waitUntil("carol seated again", () -> seated(carolPoi) != null && seated(carolPoi).getUid() == carol);
        assertEquals("carol", seated(carolPoi).getUserName());
        assertNull(seated(12));
    }
}
