package com.velbetro.langren.oldroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import com.velbetro.langren.bean.RoomMessageBean;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.UserParser;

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

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/**
 * The older game-room screen (activity/RoomActivity): opened from the Intent HomeFragment builds
 * from a room join, it shows the room's seats, and the chat-room messages of seated players reach
 * its chat list and gift banner.
 */
@RunWith(RobolectricTestRunner.class)
public class OldRoomTest {

    private ActivityController<RoomActivity> controller;
    private int olga, bob, mia, roomId;
    private String hxId;

    @Before
    public void setUp() throws Exception {
        GameServer server = GameServer.shared();
        server.reset();
        olga = server.addUser("13700000001", "secret1", "Olga");
        bob = server.addUser("13700000002", "secret1", "Bob");
        mia = server.addUser("13700000003", "secret1", "Mia");
        roomId = server.openRoom(olga, 12, 0, "123", "");
        server.enter(roomId, bob);
        server.enter(roomId, mia);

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

        // the Intent as HomeFragment builds it from the room the join reply carries
        String json = server.roomJson(roomId);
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
        assertEquals(AppState.joinRoomId, roomId);
        assertTrue(chat(room).contains("用户 Mia 加入了房间"));
        // the seats sit left and right of the chat column
        ViewGroup container = (ViewGroup) room.findViewById(R.id.ll_container);
        assertEquals(3, container.getChildCount());
        assertTrue(container.getChildAt(1).findViewById(R.id.lv_message) instanceof ListView);
    }

    @Test
    public void chatRoomMessagesOfSeatedPlayersReachTheChat() {
        RoomActivity room = controller.get();

        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(message(bob, "晚上好")));
        assertTrue(EMClient.getInstance().chatManager().deliverIncomingMessage(message(99999, "not seated")));
        shadowOf(Looper.getMainLooper()).idle();

        List<RoomMessageBean> beans = beans(room);
        RoomMessageBean last = beans.get(beans.size() - 1);
        assertEquals("晚上好", last.message);
        assertEquals("Bob", last.userName);
        assertEquals(2, last.poi);
        assertFalse(chat(room).contains("not seated"));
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

        assertTrue(chat(room).contains("[2]号玩家 送给 [3]号玩家"));
        ViewGroup banners = (ViewGroup) room.findViewById(R.id.ll_giftcontent);
        assertEquals(1, banners.getChildCount());
        View banner = banners.getChildAt(0);
        assertEquals("送给 Mia", text(banner, R.id.item_gift_tv_name));
        assertEquals(AppState.giftNameMap.get("gift_rose") + " x 2", text(banner, R.id.item_gift_tv_msg));
        assertEquals("2", text(banner, R.id.tv_position));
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

    private static List<RoomMessageBean> beans(RoomActivity room) {
        ListAdapter adapter = ((ListView) room.findViewById(R.id.lv_message)).getAdapter();
        List<RoomMessageBean> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add((RoomMessageBean) adapter.getItem(i));
        }
        return out;
    }

    private static List<String> chat(RoomActivity room) {
        List<String> out = new ArrayList<>();
        for (RoomMessageBean bean : beans(room)) {
            out.add(String.valueOf(bean.message));
        }
        return out;
    }
}
