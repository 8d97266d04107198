/*
 * Drives RoomActivity under Robolectric while other accounts act on the room server through
 * call(...) and server(), then polls the screen with waitUntil, waitForChat and waitForToast until
 * each server push shows on the seats, the chat or a toast. Every test builds its own world in the
 * same order: newAccount for each player, signIn for the viewer, openRoom with the owner and any
 * players already seated, then enter. Seat numbers therefore follow that order from 1, and the
 * asserts depend on it. The controller field keeps the one activity a test opened, so tearDown can
 * take it down.
 */
package com.velbetro.langren.gameroom;

import static com.velbetro.langren.gameroom.GameRoomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.gameroom.RoomActivity;
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.EventBus;
import com.velbetro.langren.views.UserInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game room's lobby through the screen: seats from the join, others joining and leaving, ready,
 * the owner's start, seat locks, a new owner and a kick, each as the stand-in server's lines bring them.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    /**
     * Assigned by each test from enter(...); it stays null when a test fails before entering,
     * which is why tearDown checks it.
     */
    private ActivityController<RoomActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of each test's newAccount, openRoom and enter calls, which
        // all come after it.
        prepareHost();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Takes the activity through pause, stop and destroy so its screen is torn down before
            // the next test's room opens.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void seatsComeFromTheJoinThenOthersJoinAndLeave() throws Exception {
        Account owner = newAccount("Olga");
        Account bob = newAccount("Bob");
        Account me = newAccount("Mia");
        signIn(me);
        // The owner takes seat 1 and Bob seat 2, so enter puts the viewer on seat 3, as the three
        // asserts below expect.
        int roomId = openRoom(owner, 12, bob);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        assertEquals("Olga", seatName(room, 1));
        assertEquals("Bob", seatName(room, 2));
        assertEquals("Mia", seatName(room, 3));
        // Only the start of the label is checked, so any text the screen adds after the room
        // number does not break the assert.
        assertTrue(((android.widget.TextView) room.findViewById(R.id.tv_roomId)).getText().toString().startsWith("" + roomId));
        // The viewer's own join line has spaces around the name, while the line for a later
        // arrival (Dan below) has none; each string must match the chat exactly.
        assertTrue(chatHas(room, "用户 Mia 加入了房间"));

        Account dan = newAccount("Dan");
        // Dan joins straight on the server rather than through call(), so the screen learns of him
        // only from the server's push; seat 4 is the first free one after seats 1 to 3.
        server().enter(roomId, dan.uid);
        waitUntil("Dan on seat 4", () -> "Dan".equals(seatName(room, 4)));
        waitForChat(room, "用户Dan加入了房间");

        // Bob leaves with his own session; the freed seat then holds no user, and its name label
        // becomes the empty string.
        ok(call("wolf.outRoom", "[{\"id\":\"" + roomId + "\"}]", bob));
        waitUntil("seat 2 freed", () -> room.getSeatUser(2).getUserAt(2) == null);
        waitForChat(room, "用户 Bob 离开房间");
        assertEquals("", seatName(room, 2));
    }

    @Test
    public void readyAndNotReadyShowOnTheSeats() throws Exception {
        Account owner = newAccount("Olga");
        Account bob = newAccount("Bob");
        Account me = newAccount("Mia");
        signIn(me);
        int roomId = openRoom(owner, 12, bob);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        // The first tap on the state button asks the server for "ready"; a ready seat holds status
        // 3, and its iv_homeowners mark shows.
        room.findViewById(R.id.bt_state).performClick();
        waitUntil("my seat ready", () -> room.getSeatUser(3).getUserAt(3).getStatus() == 3);
        assertTrue(visible(room.getSeatUser(3).getSeatView(3).findViewById(R.id.iv_homeowners)));

        // The button stays disabled while the ready request is pending, so the second tap waits
        // for it to come back or it would be lost.
        waitUntil("button enabled", () -> room.findViewById(R.id.bt_state).isEnabled());
        room.findViewById(R.id.bt_state).performClick();
        waitUntil("my seat not ready", () -> room.getSeatUser(3).getUserAt(3).getStatus() == 0);

        // Bob's request carries status 1, yet his seat shows status 3 once the push arrives, the
        // same value the viewer's own ready gave.
        ok(call("wolf.readyStatus", "[{\"id\":\"" + roomId + "\",\"status\":1}]", bob));
        waitUntil("Bob's seat ready", () -> room.getSeatUser(2).getUserAt(2).getStatus() == 3);
    }

    @Test
    public void theOwnerStartsOnlyWhenAllAreReadyAndSixSit() throws Exception {
        Account me = newAccount("Mia");
        signIn(me);
        Account[] others = new Account[5];
        for (int i = 0; i < others.length; i++) {
            others[i] = newAccount("P" + i);
        }
        // The viewer owns the room with P0 to P3 seated, so seats 1 to 5 are taken and P4 stays
        // out for now.
        int roomId = openRoom(me, 12, others[0], others[1], others[2], others[3]);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        for (int i = 0; i < 4; i++) {
            ok(call("wolf.readyStatus", "[{\"id\":\"" + roomId + "\",\"status\":1}]", others[i]));
        }
        // Only seat 5 (P3, the last of the four) is awaited, which counts on the ready pushes
        // arriving in the order they were sent.
        waitUntil("four ready", () -> room.getSeatUser(5).getUserAt(5).getStatus() == 3);
        // With five seated and all ready, the owner's tap is refused for too few players, the
        // first of the two checks.
        room.findViewById(R.id.bt_state).performClick();
        waitForToast("当前人数不足，无法开始");

        // P4 fills seat 6, so six are now seated but P4 is not ready, and the same tap is refused
        // for that reason instead.
        server().enter(roomId, others[4].uid);
        waitUntil("P4 on seat 6", () -> room.getSeatUser(6).getUserAt(6) != null);
        room.findViewById(R.id.bt_state).performClick();
        waitForToast("没有全部准备，无法开始");

        ok(call("wolf.readyStatus", "[{\"id\":\"" + roomId + "\",\"status\":1}]", others[4]));
        waitUntil("P4 ready", () -> room.getSeatUser(6).getUserAt(6).getStatus() == 3);
        room.findViewById(R.id.bt_state).performClick();
        // once the game has started the server takes no more ready changes
        waitUntil("game started on the server", () -> {
            try {
                // Code 100006 is what a ready request gets once the game has begun; any exception
                // returns false so the poll simply tries again.
                return call("wolf.readyStatus", "[{\"id\":\"" + roomId + "\",\"status\":1}]", others[0])
                        .getJSONObject("value").getInt("code") == 100006;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void theOwnerLocksAndOpensAnEmptySeat() throws Exception {
        Account me = newAccount("Mia");
        signIn(me);
        int roomId = openRoom(me, 12, newAccount("Bob"));
        controller = enter(me, roomId);
        RoomActivity room = controller.get();
        // Seat 5 starts open (state 1); each tap by the owner on the empty seat flips it between
        // open and locked (state 2).
        assertEquals(1, room.getSeatUser(5).getSeatStateAt(5));

        room.getSeatUser(5).getSeatView(5).performClick();
        waitUntil("seat 5 locked", () -> room.getSeatUser(5).getSeatStateAt(5) == 2);

        room.getSeatUser(5).getSeatView(5).performClick();
        waitUntil("seat 5 open", () -> room.getSeatUser(5).getSeatStateAt(5) == 1);
    }

    @Test
    public void whenTheOwnerLeavesTheNextPlayerOwnsTheRoom() throws Exception {
        Account owner = newAccount("Olga");
        Account me = newAccount("Mia");
        signIn(me);
        // Only the owner is seated, so the viewer takes seat 2, the seat that becomes the owner's
        // below.
        int roomId = openRoom(owner, 12);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        // When the owner leaves, the next seated player, here the viewer on seat 2, is made owner
        // and the chat says so.
        ok(call("wolf.outRoom", "[{\"id\":\"" + roomId + "\"}]", owner));
        waitForChat(room, "Mia 成为新房主");
        assertTrue(room.getSeatUser(2).getUserAt(2).isOwner());
        // as the owner, the state button now starts the game
        room.findViewById(R.id.bt_state).performClick();
        waitForToast("当前人数不足，无法开始");
    }

    @Test
    public void aKickedPlayerLeavesTheRoomWithResultTwo() throws Exception {
        Account owner = newAccount("Olga");
        Account me = newAccount("Mia");
        signIn(me);
        int roomId = openRoom(owner, 12);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        // Unlike the other calls, this request sends the room id as a bare number, with round 1
        // and the kicked player's uid as a string.
        ok(call("wolf.kick", "[{\"id\":" + roomId + ",\"round\":1,\"uid\":\"" + me.uid + "\"}]", owner));
        waitUntil("room closed", room::isFinishing);
        // A kicked player's screen finishes with result code 2 and puts the room id in the result
        // Intent under "roomId".
        assertEquals(2, shadowOf(room).getResultCode());
        assertEquals(roomId, shadowOf(room).getResultIntent().getIntExtra("roomId", 0));
    }

    @Test
    public void theOwnerKicksAPlayerFromItsProfile() throws Exception {
        Account me = newAccount("Mia");
        signIn(me);
        Account bob = newAccount("Bob");
        int roomId = openRoom(me, 12, bob);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        // A tap on an occupied seat by the owner opens that player's UserInfoDialog, where the
        // kick button is visible.
        room.getSeatUser(2).getSeatView(2).performClick();
        UserInfoDialog profile = waitForDialog(room, UserInfoDialog.class);
        View kick = content(profile).findViewById(R.id.ib_kick);
        assertTrue(visible(kick));
        kick.performClick();
        waitUntil("seat 2 freed", () -> room.getSeatUser(2).getUserAt(2) == null);
        waitForChat(room, "用户 Bob 离开房间");
    }

    @Test
    public void aRefusedReadyIsUndone() throws Exception {
        Account owner = newAccount("Olga");
        Account me = newAccount("Mia");
        signIn(me);
        int roomId = openRoom(owner, 12);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        // With the sessions expired the server refuses the ready request; the button must come
        // back and the seat stay at status 0.
        server().expireSessions();
        room.findViewById(R.id.bt_state).performClick();
        waitUntil("button enabled again", () -> room.findViewById(R.id.bt_state).isEnabled());
        // Lets any late update land before the status is read, so a delayed change to ready would
        // still fail the assert.
        settle();
        assertEquals(0, room.getSeatUser(2).getUserAt(2).getStatus());

        // signed in again, the next tap asks for "ready" once more
        signIn(new Account(me.uid, server().login(me.uid), me.nick));
        room.findViewById(R.id.bt_state).performClick();
        waitUntil("my seat ready", () -> room.getSeatUser(2).getUserAt(2).getStatus() == 3);

        // a request that fails on the network gives the button back too
        waitUntil("button enabled", () -> room.findViewById(R.id.bt_state).isEnabled());
        // With the server stopped the request fails on the network rather than being refused, and
        // the button must still be enabled again.
        server().stop();
        room.findViewById(R.id.bt_state).performClick();
        waitUntil("button enabled after the failure", () -> room.findViewById(R.id.bt_state).isEnabled());
    }

    @Test
    public void anAcceptedInvitationLeavesForTheOtherRoomWithResultThree() throws Exception {
        Account owner = newAccount("Olga");
        Account me = newAccount("Mia");
        signIn(me);
        int roomId = openRoom(owner, 12);
        int otherRoom = openRoom(newAccount("Ivy"), 12);
        controller = enter(me, roomId);
        RoomActivity room = controller.get();

        // what the chat's invitation row does while the user is in a room
        AppState.joinRoomId = otherRoom;
        EventBus.getInstance().post(new RoomMessageBean(true));
        waitUntil("room closed", room::isFinishing);
        // Leaving for another room finishes with result code 3 and that room's id in the result
        // Intent.
        assertEquals(3, shadowOf(room).getResultCode());
        assertEquals(otherRoom, shadowOf(room).getResultIntent().getIntExtra("roomId", 0));
        // The trailing comma keeps the match on the whole uid, so one uid that starts with another
        // cannot pass by accident.
        assertFalse(server().roomJson(roomId).contains("\"uid\":" + me.uid + ","));
    }

    @Test
    public void aPlayerWhoseJoinWasMissedIsFetchedWithTheRoomInfo() throws Exception {
        Account owner = newAccount("Olga");
        Account me = newAccount("Mia");
        Account dan = newAccount("Dan");
        signIn(me);
        int roomId = openRoom(owner, 12);
        // Dan sits down while the lobby hands the socket over to the room screen
        controller = enter(me, roomId, () -> server().enter(roomId, dan.uid));
        RoomActivity room = controller.get();
        assertNull(room.getSeatUser(3).getUserAt(3));

        // Dan's ready push names a seat the screen does not know, which makes it fetch the room
        // info and fill seat 3.
        ok(call("wolf.readyStatus", "[{\"id\":\"" + roomId + "\",\"status\":1}]", dan));
        waitUntil("Dan fetched onto seat 3", () -> "Dan".equals(seatName(room, 3)));
    }
}
