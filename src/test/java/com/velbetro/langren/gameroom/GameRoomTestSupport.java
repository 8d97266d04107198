package com.velbetro.langren.gameroom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.velbetro.langren.R;
import com.velbetro.langren.activity.gameroom.RoomActivity;
import com.velbetro.langren.bean.UserBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.UserParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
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
 * What the game-room tests share: the stand-in game server of the test run (socket port 30001, the
 * port the app's lobby connects to), users made on it and signed in as the app leaves a login, the
 * room entered the way HomeFragment enters it (wolf.joinRoom over HTTP, the socket join "5#...",
 * the IM chat room, then RoomActivity from an Intent with HomeFragment's extras), other players'
 * clients as plain HTTP calls, and bounded waits that run the main looper.
 */
final class GameRoomTestSupport {

    private static final OkHttpClient http = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
    private static int phoneSeq = (int) (System.nanoTime() % 1000000);

    /** A user made on the server: id, session, nick. */
    static final class Account {
        final int uid;
        final String sid;
        final String nick;

        Account(int uid, String sid, String nick) {
            this.uid = uid;
            this.sid = sid;
            this.nick = nick;
        }
    }

    private GameRoomTestSupport() {
    }

    static GameServer server() throws Exception {
        return GameServer.shared();
    }

    /**
     * Starts the test from a fresh stand-in server, grants what the manifest asks for, gives the phone a
     * device id, and forgets any earlier login and room.
     */
    static void prepareHost() throws Exception {
        server().reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000006");
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = null;
        AppState.joinRoomId = 0;
        AppState.roomState = 0;
        EMClient.getInstance().logout(true);
    }

    static Account newAccount(String nick) throws Exception {
        String phone;
        synchronized (GameRoomTestSupport.class) {
            phone = "139" + String.format("%08d", (phoneSeq++) % 100000000);
        }
        int uid = server().addUser(phone, "secret1", nick);
        return new Account(uid, server().login(uid), nick);
    }

    /** Leaves the app signed in as the account, as the login screens leave it (profile, session, IM). */
    static UserInfo signIn(Account account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject reply = ok(call("wolf.getUser", "[{\"id\":" + account.uid + "}]", account));
        UserInfo info = UserParser.parseUserInfo(reply.getJSONObject("value"));
        PrefUtil.putInt(app, "uid", account.uid);
        PrefUtil.putString(app, "msession", account.sid);
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = info;
        final boolean[] in = new boolean[1];
        EMClient.getInstance().login("" + account.uid, "secret1", new EMCallBack() {
            @Override
            public void onSuccess() {
                in[0] = true;
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String error) {
            }
        });
        assertTrue("IM login", in[0]);
        return info;
    }

    /**
     * A room (size 10: student mode, 12: standard) opened by the owner, with the others seated after
     * it in order (seats 1, 2, ...), as their clients' joins would seat them; returns its id.
     */
    static int openRoom(Account owner, int size, Account... others) throws Exception {
        int roomId = server().openRoom(owner.uid, size, 0, "123", "");
        for (Account other : others) {
            server().enter(roomId, other.uid);
        }
        return roomId;
    }

    /**
     * The signed-in account enters the room as HomeFragment does: wolf.joinRoom, the socket join on
     * port 30001 of the room server's host, the IM chat room, then RoomActivity started from the
     * Intent HomeFragment builds from the join reply; the lobby's socket listener is then removed and
     * NettyManager released, as HomeFragment leaves them.
     */
    static ActivityController<RoomActivity> enter(Account me, int roomId) throws Exception {
        return enter(me, roomId, null);
    }

    /** Something that happens in the room while the lobby hands over to the room screen. */
    interface Meanwhile {
        void run() throws Exception;
    }

    /**
     * As enter(me, roomId), and meanwhile (after the join reply, before the room screen listens) runs;
     * the lines it makes the server send reach only the lobby's listener.
     */
    static ActivityController<RoomActivity> enter(Account me, int roomId, Meanwhile meanwhile) throws Exception {
        JSONObject map = ok(call("wolf.joinRoom", "[{\"id\":\"" + roomId + "\"}]", me))
                .getJSONObject("value").getJSONObject("map");
        final String serverAddress = map.getString("address");
        final String[] joinLine = new String[1];
        final List<String> lobbyLines = new ArrayList<>();
        ConnectionListener.MessageListener lobby = new ConnectionListener.MessageListener() {
            @Override
            public void onMessage(String message) {
                if (message.startsWith("5#")) {
                    joinLine[0] = message;
                } else {
                    lobbyLines.add(message);
                }
            }
        };
        // HomeFragment names port 30001, the port the shared server binds; when another run holds
        // it, the server took a free one, which the join then uses.
        NettyManager.getInstance().init(serverAddress, server().socketPort());
        NettyManager.getInstance().addMessageListener(lobby);
        NettyManager.getInstance().send(5, "" + map.getInt("id"), 0L);
        waitUntil("the socket join reply", () -> joinLine[0] != null);
        assertTrue(joinLine[0], joinLine[0].charAt(2) == '0');
        RequestManager.getInstance().setBaseUrl("http://" + serverAddress + "/");

        String json = joinLine[0].substring(4);
        JSONObject room = new JSONObject(json);
        JSONArray queueArray = room.getJSONArray("queue");
        int[] queue = new int[queueArray.length()];
        for (int i = 0; i < queueArray.length(); i++) {
            queue[i] = queueArray.getInt(i);
        }
        List<UserBean> list = UserParser.parseUserList(json);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class);
        intent.putExtra("channel", room.getString("channelName"));
        intent.putExtra("hxId", room.getString("hxId"));
        intent.putExtra("roomId", room.getInt("id"));
        intent.putExtra("queue", queue);
        intent.putExtra("roomName", room.getString("name"));
        intent.putExtra("roomType", room.getInt("otherIn") == 0 ? room.getInt("type") : 2);
        intent.putParcelableArrayListExtra("list", new ArrayList<>(list));

        final boolean[] joined = new boolean[1];
        EMClient.getInstance().chatroomManager().joinChatRoom(room.getString("hxId"), new EMValueCallBack<EMChatRoom>() {
            @Override
            public void onSuccess(EMChatRoom value) {
                joined[0] = true;
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
        waitUntil("the IM chat room joined", () -> joined[0]);
        EngineClient.getInstance().setChannelName(room.getString("channelName")).bindService();
        if (meanwhile != null) {
            meanwhile.run();
            waitUntil("the lobby got the room's line", () -> !lobbyLines.isEmpty());
        }
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        NettyManager.getInstance().removeMessageListener(lobby);
        NettyManager.getInstance().release();
        idle();
        return controller;
    }

    // ---- the room as the screen shows it ----

    /** The texts the room's chat list shows, one entry per row (its TextViews joined), oldest first. */
    static List<String> chat(RoomActivity room) {
        ListView list = (ListView) room.findViewById(R.id.lv_message);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(list.getAdapter().getView(i, null, list), row);
            out.add(row.toString());
        }
        return out;
    }

    private static void collectText(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (View child : children((ViewGroup) v)) {
                collectText(child, out);
            }
        }
    }

    static boolean chatHas(RoomActivity room, String part) {
        for (String line : chat(room)) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    static void waitForChat(RoomActivity room, String part) {
        waitUntil("chat line \"" + part + "\" (chat: " + chat(room) + ")", () -> chatHas(room, part));
    }

    /** The name shown on a seat (1..12). */
    static String seatName(RoomActivity room, int poi) {
        return ((TextView) room.getSeatUser(poi).getSeatView(poi).findViewById(R.id.tv_user)).getText().toString();
    }

    static boolean visible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The dialog fragment of this type among the room's fragments, showing, or null. */
    static <T extends DialogFragment> T shown(RoomActivity room, Class<T> type) {
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    static <T extends DialogFragment> T waitForDialog(RoomActivity room, Class<T> type) {
        waitUntil(type.getSimpleName() + " showing", () -> shown(room, type) != null);
        T dialog = shown(room, type);
        assertNotNull(dialog);
        // let the dialog's window lay out its views (grids make their cells then)
        step(Duration.ofMillis(20));
        return dialog;
    }

    /** The view of a showing dialog fragment. */
    static View content(DialogFragment dialog) {
        Dialog d = dialog.getDialog();
        return d.getWindow().getDecorView();
    }

    /** Clicks the cell of the skill dialog's grid that shows this seat. */
    static void pickSeat(View dialogView, int gridId, int poi) {
        android.widget.GridView grid = (android.widget.GridView) dialogView.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView number = (TextView) cell.findViewById(R.id.tv_hao);
            if (String.valueOf(poi).equals(number.getText().toString())) {
                grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no grid cell for seat " + poi + " (" + grid.getChildCount() + " cells)");
    }

    /** The latest plain dialog (AlertDialog built by the room itself). */
    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String latestToast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static void waitForToast(String text) {
        waitUntil("toast " + text + " (latest: " + latestToast() + ")", () -> text.equals(latestToast()));
    }

    // ---- the server ----

    /** Pushes a line a game server decides to every client in the room and lets the screen take it. */
    static void push(int roomId, String line) throws Exception {
        server().push(roomId, line);
    }

    /** POSTs api/reqData to mobilegw/mgw as the account's client; returns the envelope. */
    static JSONObject call(String api, String reqData, Account as) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("api", api);
        if (reqData != null && !reqData.isEmpty()) {
            form.add("reqData", reqData);
        }
        Request.Builder request = new Request.Builder().url(server().baseUrl() + "mobilegw/mgw").post(form.build())
                .header("x-client", "mga").header("x-sign", "android");
        if (as != null) {
            request.header("x-sid", as.sid).header("x-uid", String.valueOf(as.uid));
        }
        try (Response response = http.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    static JSONObject ok(JSONObject envelope) throws Exception {
        assertTrue("server answered " + envelope, envelope.getInt("code") == 0
                && envelope.getJSONObject("value").getInt("code") == 0);
        return envelope;
    }

    // ---- time ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on (the room's phase timers tick once a second). */
    static void step(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static void seconds(int n) {
        for (int i = 0; i < n; i++) {
            step(Duration.ofSeconds(1));
        }
    }

    /** Runs the main looper until the condition holds (replies come from other threads), at most 5 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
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

    /** Lets lines and replies that might still come arrive (for checks that something did not happen). */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static List<View> children(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
        }
        return out;
    }
}
