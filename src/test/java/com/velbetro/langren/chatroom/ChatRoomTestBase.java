/*
 * Sets up and tears down the chat-room tests. Each test gets a reset server and three fresh users,
 * with me signed in on the device at a balance of 100, and a session for each user so helpers can
 * call the server as any of them. openChatRoom must run before enterRoom: the first sets roomId,
 * and the second uses it to join over HTTP and the socket, join the IM room, bind the voice
 * service and build the activity. enterRoom fills controller, activity and service for the tests
 * and for leaveRoom to dispose. The remaining helpers are lookups into the running screen and the
 * server's room.
 */
package com.velbetro.langren.chatroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.velbetro.langren.R;
import com.velbetro.langren.TestHost;
import com.velbetro.langren.activity.RoomChatActivity;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.backstage.EngineService;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/**
 * What the chat-room tests share beyond TestHost: the stand-in server reset per test, three users
 * (me signed in on this phone, bob and carol as other players), the lobby's way into a voice chat
 * room (HTTP join, socket join line, IM chat room, the voice service bound, the room screen started
 * with the extras the lobby builds), and the room screen's seats, rows and dialogs.
 */
abstract class ChatRoomTestBase extends TestHost {

    GameServer server;
    /**
     * User ids returned by server.addUser. The matching sids are their login sessions, passed to
     * call to act as that user.
     */
    int me, bob, carol;
    String meSid, bobSid, carolSid;
    int roomId;
    ActivityController<RoomChatActivity> controller;
    RoomChatActivity activity;
    ServiceController<EngineService> service;

    @Before
    public void prepare() throws Exception {
        server = server();
        server.reset();
        prepareHost();
        me = server.addUser(newPhone(), "pwd", "me");
        bob = server.addUser(newPhone(), "pwd", "bob");
        carol = server.addUser(newPhone(), "pwd", "carol");
        // This balance of 100 is what ChatRoomGiftTest's dialog shows and spends from.
        server.setUserField(me, "balance", 100);
        meSid = server.login(me);
        bobSid = server.login(bob);
        carolSid = server.login(carol);
        // What a sign-in leaves behind: the session in the prefs, the profile in AppState, the IM login.
        signIn(new Account(me, meSid, "me"));
        // Toasts raised during sign-in are cleared, so each test sees only its own.
        ShadowToast.reset();
    }

    @After
    public void leaveRoom() {
        // Only an activity that is still alive is torn down, since some tests destroy it
        // themselves.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // NettyManager is a getInstance singleton shared across tests, so it is closed and
        // released after each one.
        NettyManager.getInstance().close();
        NettyManager.getInstance().release();
        idle();
    }

    // ---- entering a room as the lobby (HomeFragment) does ----

    /** A voice chat room (otherIn 2) opened and sat in by owner; others join through enterRoom. */
    int openChatRoom(int owner) {
        // The room gets 12 seats and the value 2 that the doc comment calls otherIn; the empty
        // last argument matches the empty pwd that enterRoom joins with.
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
        // The HTTP join reply gives the address used for the socket and, later, as the room's HTTP
        // base.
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
        // Sends request 5 with the room id on the socket, then waits for the first line the
        // listener receives.
        NettyManager.getInstance().send(5, "" + roomId, 0L);
        waitUntil("the join reply", () -> !lines.isEmpty());
        NettyManager.getInstance().removeMessageListener(listener);
        String reply = lines.get(0);
        // The reply's third character must be '0', with the whole reply as the failure message.
        // Everything from index 4 on is the room JSON that roomIntent turns into extras.
        assertEquals(reply, '0', reply.charAt(2));
        RequestManager.getInstance().setBaseUrl("http://" + address + "/");
        Intent intent = roomIntent(RoomChatActivity.class, reply.substring(4));
        joinImChatRoom(intent.getStringExtra("hxId"));
        // The phone runs the service the lobby binds (Robolectric runs none by itself), and its
        // sounds are a second long (Robolectric's player knows no media by itself).
        EngineClient.getInstance().setChannelName(intent.getStringExtra("channel"));
        // Every sound reports a length of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(EngineService.class).create();
        // Robolectric returns a binder from bindService only for a registered component, so the
        // created EngineService's own binder is registered under its name.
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
        // Returns null when the seat at poi is empty, which the tests' waits rely on.
        return activity.getSeat(poi).getUserAt(poi);
    }

    /** The room's list rows as the adapter draws them: [left or right or system text]. */
    List<View> rows() {
        return rows((ListView) activity.findViewById(R.id.lv_message));
    }

    /** Whether some system or judge row of the list reads exactly this. */
    boolean hasSystemLine(String line) {
        for (View row : rows()) {
            if (line.equals(shownText(row, R.id.tv_message)) || line.equals(shownText(row, R.id.tv_judge_message))) {
                return true;
            }
        }
        return false;
    }

    <T extends Fragment> T dialog(Class<T> type) {
        // Returns the first attached fragment of that type, or null when none is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at (1, 1) with the given action, recycled after dispatch; a full press
        // needs one call for ACTION_DOWN and another for ACTION_UP.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1f, 1f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The room as the server keeps it (the socket join JSON). */
    JSONObject roomState() throws Exception {
        String json = server.roomJson(roomId);
        // Returns null when the server no longer holds the room.
        return json == null ? null : new JSONObject(json);
    }

    static UserInfo userInfo(String json) {
        return new Gson().fromJson(json, UserInfo.class);
    }
}
