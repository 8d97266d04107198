package com.velbetro.langren.oldroom;

import static com.velbetro.langren.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.RoomActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.views.RoleActionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import gameserver.GameServer;

/**
 * The older game-room screen (activity/RoomActivity): opened from the Intent HomeFragment builds
 * from a room join, it shows the room's seats, follows the room socket's joins and leaves, opens the
 * role dialogs of a game, and the chat-room messages of seated players reach its chat list and gift
 * banner.
 */
@RunWith(RobolectricTestRunner.class)
public class OldRoomTest {

    private ActivityController<RoomActivity> controller;
    private int olga, bob, mia, roomId;
    private String hxId;

    @Before
    public void setUp() throws Exception {
        prepareHost();
        GameServer server = server();
        olga = newUser("Olga");
        bob = newUser("Bob");
        mia = newUser("Mia");
        roomId = server.openRoom(olga, 12, 0, "123", "");
        server.enter(roomId, bob);

        // signed in as Mia, as the login screens leave the app
        String sid = server.login(mia);
        signIn(new Account(mia, sid, "Mia"));

        // the join as HomeFragment makes it: wolf.joinRoom, then the socket join on the room server
        String address = call("wolf.joinRoom", "[{\"id\":\"" + roomId + "\"}]", sid, mia)
                .getJSONObject("value").getJSONObject("map").getString("address");
        final String[] joinLine = new String[1];
        ConnectionListener.MessageListener lobby = new ConnectionListener.MessageListener() {
            @Override
            public void onMessage(String message) {
                if (message.startsWith("5#")) {
                    joinLine[0] = message;
                }
            }
        };
        NettyManager.getInstance().init(address, server.socketPort());
        NettyManager.getInstance().addMessageListener(lobby);
        NettyManager.getInstance().send(5, "" + roomId, 0L);
        waitUntil("the socket join reply", () -> joinLine[0] != null);
        assertTrue(joinLine[0], joinLine[0].startsWith("5#0#"));
        RequestManager.getInstance().setBaseUrl("http://" + address + "/");

        // the Intent as HomeFragment builds it from the room the join reply carries
        Intent intent = roomIntent(RoomActivity.class, joinLine[0].substring(4));
        hxId = intent.getStringExtra("hxId");
        joinImChatRoom(hxId);
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        NettyManager.getInstance().removeMessageListener(lobby);
        NettyManager.getInstance().release();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        EMClient.getInstance().logout(true);
        AppState.currentUser = null;
    }

    @Test
    public void opensFromTheJoinIntentAndShowsTheSeats() {
        RoomActivity room = controller.get();

        assertEquals("Olga", seatName(room, 1));
        assertEquals("Bob", seatName(room, 2));
        assertEquals("Mia", seatName(room, 3));
        assertEquals("", seatName(room, 7));
        assertEquals(roomId + "房", ((TextView) room.findViewById(R.id.tv_roomId)).getText().toString());
        assertEquals(roomId, AppState.joinRoomId);
        assertTrue(hasRow(room, R.id.tv_message, "用户 Mia 加入了房间"));
        // the seats sit left and right of the chat column
        ViewGroup container = (ViewGroup) room.findViewById(R.id.ll_container);
        assertEquals(3, container.getChildCount());
        assertTrue(container.getChildAt(1).findViewById(R.id.lv_message) instanceof ListView);
    }

    @Test
    public void playersJoiningAndLeavingOverTheRoomSocketChangeTheSeats() throws Exception {
        RoomActivity room = controller.get();

        int dan = newUser("Dan");
        GameServer.shared().enter(roomId, dan);
        waitUntil("Dan on seat 4", () -> "Dan".equals(seatName(room, 4)));
        assertTrue(hasRow(room, R.id.tv_message, "用户Dan加入了房间"));

        GameServer.shared().leave(roomId, bob);
        waitUntil("seat 2 freed", () -> room.getSeat(2).getUserAt(2) == null);
        assertEquals("", seatName(room, 2));
        assertTrue(hasRow(room, R.id.tv_message, "用户 Bob 离开房间"));
    }

    @Test
    public void theSeersNightDialogListsTheLivingAndChecksOne() throws Exception {
        RoomActivity room = controller.get();
        for (int i = 4; i <= 6; i++) {
            GameServer.shared().enter(roomId, newUser("P" + i));
        }
        waitUntil("seat 6 taken", () -> room.getSeat(6).getUserAt(6) != null);

        // the game server deals Mia (seat 3) the seer (role 4); 12 s later the night begins
        GameServer.shared().push(roomId, mia, "4#0#3#4");
        waitUntil("the seer's line", () -> hasRow(room, R.id.tv_judge_message, "您当前的身份是预言家"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

        RoleActionDialog dialog = null;
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (f instanceof RoleActionDialog) {
                dialog = (RoleActionDialog) f;
            }
        }
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        GridView grid = (GridView) dialog.getDialog().findViewById(R.id.gv_userimg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        assertEquals((int) grid.getAdapter().getItemId(1), dialog.getDialog().findViewById(R.id.btn_check).getTag());
        dialog.getDialog().findViewById(R.id.btn_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void chatRoomMessagesOfSeatedPlayersReachTheChat() {
        RoomActivity room = controller.get();
        int before = chatRows(room).size();

        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(roomMessage(bob, hxId, "晚上好")));
        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(roomMessage(99999, hxId, "not seated")));
        shadowOf(Looper.getMainLooper()).idle();

        List<View> rows = chatRows(room);
        assertEquals(before + 1, rows.size());
        View last = rows.get(rows.size() - 1);
        assertEquals("晚上好", shownText(last, R.id.tv_left_massage));
        assertEquals("Bob", shownText(last, R.id.tv_left_user));
        assertEquals("2", shownText(last, R.id.tv_left_position));
        assertFalse(hasRow(room, R.id.tv_left_massage, "not seated"));
    }

    @Test
    public void aGiftMessageShowsItsBannerAndChatLine() {
        RoomActivity room = controller.get();
        EMMessage gift = roomMessage(bob, hxId, "[2]号玩家 送给 [3]号玩家");
        gift.setAttribute("isGift", true);
        gift.setAttribute("to", "" + mia);
        gift.setAttribute("num", 2);
        gift.setAttribute("giftId", "gift_rose");

        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(gift));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(hasRow(room, R.id.tv_des, "[2]号玩家 送给 [3]号玩家"));
        ViewGroup banners = (ViewGroup) room.findViewById(R.id.ll_giftcontent);
        assertEquals(1, banners.getChildCount());
        View banner = banners.getChildAt(0);
        assertEquals("送给 Mia", text(banner, R.id.item_gift_tv_name));
        assertEquals(AppState.giftNameMap.get("gift_rose") + " x 2", text(banner, R.id.item_gift_tv_msg));
        assertEquals("2", text(banner, R.id.tv_position));
    }

    private static String seatName(RoomActivity room, int poi) {
        return text(room.getSeat(poi).getSeatView(poi), R.id.tv_user);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<View> chatRows(RoomActivity room) {
        return rows((ListView) room.findViewById(R.id.lv_message));
    }

    private static boolean hasRow(RoomActivity room, int id, String text) {
        for (View row : chatRows(room)) {
            if (text.equals(shownText(row, id))) {
                return true;
            }
        }
        return false;
    }
}
