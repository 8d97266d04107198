package com.velbetro.langren.oldroom;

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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.RoomActivity;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.UserParser;
import com.velbetro.langren.views.RoleActionDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
        GameServer server = GameServer.shared();
        olga = newUser("Olga");
        bob = newUser("Bob");
        mia = newUser("Mia");
        roomId = server.openRoom(olga, 12, 0, "123", "");
        server.enter(roomId, bob);

        // signed in as Mia, as the login screens leave the app
        String sid = server.login(mia);
        PrefUtil.putInt(RuntimeEnvironment.getApplication(), "uid", mia);
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "msession", sid);
        RequestManager.getInstance().clearSessionHeaders();
        UserInfo me = new UserInfo();
        me.setId(mia);
        AppState.currentUser = me;
        EMClient.getInstance().login("" + mia, "secret1", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String error) {
            }
        });

        // the join as HomeFragment makes it: wolf.joinRoom, then the socket join on the room server
        FormBody form = new FormBody.Builder().add("api", "wolf.joinRoom")
                .add("reqData", "[{\"id\":\"" + roomId + "\"}]").build();
        Request request = new Request.Builder().url(server.baseUrl() + "mobilegw/mgw").post(form)
                .header("x-client", "mga").header("x-sign", "android")
                .header("x-sid", sid).header("x-uid", "" + mia).build();
        String address;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            address = new JSONObject(response.body().string()).getJSONObject("value").getJSONObject("map")
                    .getString("address");
        }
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
        waitUntil(() -> joinLine[0] != null);
        assertTrue(joinLine[0], joinLine[0].startsWith("5#0#"));
        RequestManager.getInstance().setBaseUrl("http://" + address + "/");

        // the Intent as HomeFragment builds it from the room the join reply carries
        String json = joinLine[0].substring(4);
        JSONObject room = new JSONObject(json);
        JSONArray queueArray = room.getJSONArray("queue");
        int[] queue = new int[queueArray.length()];
        for (int i = 0; i < queue.length; i++) {
            queue[i] = queueArray.getInt(i);
        }
        List<UserBean> list = UserParser.parseUserList(json);
        hxId = room.getString("hxId");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class);
        intent.putExtra("channel", room.getString("channelName"));
        intent.putExtra("hxId", hxId);
        intent.putExtra("roomId", room.getInt("id"));
        intent.putExtra("queue", queue);
        intent.putExtra("roomName", room.getString("name"));
        intent.putExtra("roomType", room.getInt("type"));
        intent.putParcelableArrayListExtra("list", new ArrayList<>(list));
        EMClient.getInstance().chatroomManager().joinChatRoom(hxId, new EMValueCallBack<EMChatRoom>() {
            @Override
            public void onSuccess(EMChatRoom value) {
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        NettyManager.getInstance().removeMessageListener(lobby);
        NettyManager.getInstance().release();
        shadowOf(Looper.getMainLooper()).idle();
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
        waitUntil(() -> "Dan".equals(seatName(room, 4)));
        assertTrue(hasRow(room, R.id.tv_message, "用户Dan加入了房间"));

        GameServer.shared().leave(roomId, bob);
        waitUntil(() -> room.getSeat(2).getUserAt(2) == null);
        assertEquals("", seatName(room, 2));
        assertTrue(hasRow(room, R.id.tv_message, "用户 Bob 离开房间"));
    }

    @Test
    public void theSeersNightDialogListsTheLivingAndChecksOne() throws Exception {
        RoomActivity room = controller.get();
        for (int i = 4; i <= 6; i++) {
            GameServer.shared().enter(roomId, newUser("P" + i));
        }
        waitUntil(() -> room.getSeat(6).getUserAt(6) != null);

        // the game server deals Mia (seat 3) the seer (role 4); 12 s later the night begins
        GameServer.shared().push(roomId, mia, "4#0#3#4");
        waitUntil(() -> hasRow(room, R.id.tv_judge_message, "您当前的身份是预言家"));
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
        int before = rows(room).size();

        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(message(bob, "晚上好")));
        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(message(99999, "not seated")));
        shadowOf(Looper.getMainLooper()).idle();

        List<View> rows = rows(room);
        assertEquals(before + 1, rows.size());
        View last = rows.get(rows.size() - 1);
        assertEquals("晚上好", shown(last, R.id.tv_left_massage));
        assertEquals("Bob", shown(last, R.id.tv_left_user));
        assertEquals("2", shown(last, R.id.tv_left_position));
        assertFalse(hasRow(room, R.id.tv_left_massage, "not seated"));
    }

    @Test
    public void aGiftMessageShowsItsBannerAndChatLine() {
        RoomActivity room = controller.get();
        EMMessage gift = message(bob, "[2]号玩家 送给 [3]号玩家");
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

    private static int phones = (int) (System.nanoTime() % 100000);

    /** A new user on the shared server (each with a phone number of its own). */
    private static int newUser(String nick) throws Exception {
        return GameServer.shared().addUser("137" + String.format("%08d", phones++), "secret1", nick);
    }

    /** Runs the main looper until the condition holds (socket lines come from another thread), at most 5 s. */
    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private EMMessage message(int from, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom("" + from);
        message.setTo(hxId);
        message.setChatType(EMMessage.ChatType.ChatRoom);
        message.addBody(new EMTextMessageBody(text));
        return message;
    }

    private static String seatName(RoomActivity room, int poi) {
        return text(room.getSeat(poi).getSeatView(poi), R.id.tv_user);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The chat list's rows as its adapter draws them. */
    private static List<View> rows(RoomActivity room) {
        ListView list = (ListView) room.findViewById(R.id.lv_message);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static String shown(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    private static boolean hasRow(RoomActivity room, int id, String text) {
        for (View row : rows(room)) {
            if (text.equals(shown(row, id))) {
                return true;
            }
        }
        return false;
    }
}
