package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.RoomChatActivity;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.backstage.EngineService;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.UserParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the chat-room tests share: the stand-in server (one for the run, reset per test), three
 * users (me signed in on this phone, bob and carol as other players), the lobby's way into a voice
 * chat room (HTTP join, socket join line, IM chat room, the voice service bound, the room screen
 * started with the extras the lobby builds), and bounded waits that run the main looper.
 */
abstract class ChatRoomTestBase {
    private static final OkHttpClient http = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
    private static int phoneSeq = (int) (System.nanoTime() % 1000000);

    GameServer server;
    int me, bob, carol;
    String meSid, bobSid, carolSid;
    int roomId;
    ActivityController<RoomChatActivity> controller;
    RoomChatActivity activity;
    ServiceController<EngineService> service;

    @Before
    public void prepare() throws Exception {
        server = GameServer.shared();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000002");
        me = server.addUser(newPhone(), "pwd", "me");
        bob = server.addUser(newPhone(), "pwd", "bob");
        carol = server.addUser(newPhone(), "pwd", "carol");
        server.setUserField(me, "balance", 100);
        meSid = server.login(me);
        bobSid = server.login(bob);
        carolSid = server.login(carol);
        // What a sign-in leaves behind: the session in the prefs, the profile in AppState, the IM login.
        RequestManager.getInstance().clearSessionHeaders();
        PrefUtil.putString(app, "msession", meSid);
        PrefUtil.putInt(app, "uid", me);
        JSONObject profile = call("wolf.getUser", "[{\"id\":" + me + "}]", meSid, me).getJSONObject("value");
        AppState.currentUser = UserParser.parseUserInfo(new org.json.JSONObject(profile.toString()));
        AppState.giftList = null;
        EMClient.getInstance().login("" + me, "pwd", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        ShadowToast.reset();
    }

    @After
    public void leaveRoom() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        NettyManager.getInstance().close();
        NettyManager.getInstance().release();
        idle();
    }

    static synchronized String newPhone() {
        return "137" + String.format("%08d", (phoneSeq++) % 100000000);
    }

    // ---- entering a room as the lobby (HomeFragment) does ----

    /** A voice chat room (otherIn 2) opened and sat in by owner; others join through enterRoom. */
    int openChatRoom(int owner) {
        roomId = server.openRoom(owner, 12, 2, "聊天房", "");
        return roomId;
    }

    /**
     * The lobby's steps after the room reply: the socket join line, the room JSON made into the
     * room screen's extras, the IM chat room joined, the voice service bound with the channel,
     * the room's HTTP base set, then the room screen started; returns it set up.
     */
    RoomChatActivity enterRoom() throws Exception {
        JSONObject join = call("wolf.joinTalkRoom", "[{\"id\":\"" + roomId + "\",\"pwd\":\"\"}]", meSid, me);
        String address = join.getJSONObject("value").getJSONObject("map").getString("address");
        final List<String> lines = new ArrayList<>();
        ConnectionListener.MessageListener listener = new ConnectionListener.MessageListener() {
            @Override
            public void onMessage(String message) {
                lines.add(message);
            }
        };
        // The lobby connects to port 30001; the server's own port is that one unless another
        // process on this machine holds it.
        if (!NettyManager.getInstance().isInitialized()) {
            NettyManager.getInstance().init(address, server.socketPort());
        }
        NettyManager.getInstance().addMessageListener(listener);
        NettyManager.getInstance().send(5, "" + roomId, 0L);
        waitUntil("the join reply", () -> !lines.isEmpty());
        NettyManager.getInstance().removeMessageListener(listener);
        String reply = lines.get(0);
        assertEquals(reply, '0', reply.charAt(2));
        RequestManager.getInstance().setBaseUrl("http://" + address + "/");
        String json = reply.substring(4);
        JSONObject room = new JSONObject(json);
        JSONArray queueArray = room.getJSONArray("queue");
        int[] queue = new int[queueArray.length()];
        for (int i = 0; i < queue.length; i++) {
            queue[i] = queueArray.getInt(i);
        }
        List<UserBean> list = UserParser.parseUserList(json);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomChatActivity.class);
        intent.putExtra("channel", room.getString("channelName"));
        intent.putExtra("hxId", room.getString("hxId"));
        intent.putExtra("roomId", room.getInt("id"));
        intent.putExtra("queue", queue);
        intent.putExtra("roomName", room.getString("name"));
        intent.putExtra("roomType", room.getInt("otherIn") == 0 ? room.getInt("type") : 2);
        intent.putParcelableArrayListExtra("list", (ArrayList) list);
        final boolean[] imJoined = new boolean[1];
        EMClient.getInstance().chatroomManager().joinChatRoom(room.getString("hxId"), new EMValueCallBack<EMChatRoom>() {
            @Override
            public void onSuccess(EMChatRoom value) {
                imJoined[0] = true;
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
        assertTrue("IM chat room joined", imJoined[0]);
        // The phone runs the service the lobby binds (Robolectric runs none by itself).
        EngineClient.getInstance().setChannelName(room.getString("channelName"));
        service = Robolectric.buildService(EngineService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), EngineService.class), service.get().onBind(null));
        EngineClient.getInstance().bindService();
        controller = Robolectric.buildActivity(RoomChatActivity.class, intent).setup();
        activity = controller.get();
        NettyManager.getInstance().release();
        idle();
        return activity;
    }

    // ---- the room screen ----

    UserBean seated(int poi) {
        return activity.getSeat(poi).getUserAt(poi);
    }

    /** The room's list rows as the adapter draws them: [left or right or system text]. */
    List<View> rows() {
        ListView list = (ListView) activity.findViewById(R.id.lv_message);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    /** Whether some system row of the list reads exactly this. */
    boolean hasSystemLine(String line) {
        for (View row : rows()) {
            if (line.equals(text(row, R.id.tv_message))) {
                return true;
            }
        }
        return false;
    }

    <T extends Fragment> T dialog(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1f, 1f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A chat-room message as the IM service hands it to this phone. */
    static EMMessage roomMessage(int from, String hxId, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom("" + from);
        message.setTo(hxId);
        message.setChatType(EMMessage.ChatType.ChatRoom);
        message.addBody(new EMTextMessageBody(text));
        return message;
    }

    // ---- waiting ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come from other threads), at most 10 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Runs the main looper for about a second, for a reply that should change nothing. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    // ---- the server as another client calls it ----

    /** POSTs api/reqData to mobilegw/mgw with the user's session; returns the envelope. */
    JSONObject call(String api, String reqData, String sid, int uid) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("api", api);
        if (reqData != null && !reqData.isEmpty()) {
            form.add("reqData", reqData);
        }
        Request request = new Request.Builder().url(server.baseUrl() + "mobilegw/mgw").post(form.build())
                .header("x-client", "mga").header("x-sign", "android")
                .header("x-sid", sid).header("x-uid", String.valueOf(uid)).build();
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A user's profile as the server keeps it (value.dataList[0]). */
    JSONObject profile(int uid) throws Exception {
        return call("wolf.getUser", "[{\"id\":" + uid + "}]", meSid, me).getJSONObject("value")
                .getJSONArray("dataList").getJSONObject(0);
    }

    /** The room as the server keeps it (the socket join JSON). */
    JSONObject roomState() throws Exception {
        String json = server.roomJson(roomId);
        return json == null ? null : new JSONObject(json);
    }

    static UserInfo userInfo(String json) {
        return new Gson().fromJson(json, UserInfo.class);
    }
}
