/*
 * Every member is static, so the state this fixture works on lives in the app's singletons
 * (RequestManager, AppState, EMClient), in the prefs and in the phone counter. prepareHost resets
 * that state and installs the server URL the app's own requests use. newAccount and signIn then
 * create a server user and leave the app logged in as it. waitUntil, settle and waitForStart pump
 * the paused Robolectric main looper under a wall-clock bound. call, ok and profile reach the
 * server over OkHttp independently of the app's request layer.
 */
package com.velbetro.langren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.UserParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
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
 * What the tests of every area share: the host set up as a phone would be (permissions granted, a
 * device id), the one stand-in game server of the test run (the app's RequestManager
 * is a process-wide singleton that keeps the base URL it first saw), users made on it and signed in
 * as the app leaves a login, a bounded wait that runs the main looper, toasts and started activities,
 * the room screens' Intent and chat list, and direct calls to the server as another client would make
 * them. Each area's support class extends it with what is its own.
 */
public class TestHost {

    /** The client of direct calls to the server. */
    protected static final OkHttpClient http = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
    /**
     * Seeded from the clock so separate runs are likely to start at different numbers; newPhone
     * increments it within a run.
     */
    private static int phoneSeq = (int) (System.nanoTime() % 1000000);

    /** A user made on the server: id, session, nick. */
    public static final class Account {
        /**
         * The uid doubles as the IM user name in signIn and as the x-uid header in call.
         */
        public final int uid;
        public final String sid;
        public final String nick;

        public Account(int uid, String sid, String nick) {
            this.uid = uid;
            this.sid = sid;
            this.nick = nick;
        }
    }

    /**
     * Protected so each area's support class can extend it; nothing here needs an instance.
     */
    protected TestHost() {
    }

    /** The stand-in server, started once; the app's setting points at it before any request is made. */
    public static GameServer server() throws IOException {
        return GameServer.shared();
    }

    /** Grants what the manifest asks for and gives the phone a device id. */
    public static void preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager returns this fixed id from getDeviceId for the rest of the
        // test.
        shadowOf(tm).setDeviceId("860000000000002");
    }

    /**
     * Points the app at the server (other tests may have pointed it elsewhere), prepares the phone, and
     * forgets any earlier login: a new process has no session headers, no user in memory, no room, no IM login.
     */
    public static void prepareHost() throws IOException {
        // Set before any app request. FillTest later swaps this same property to reach a closed
        // port.
        System.setProperty("gateway.url", server().baseUrl());
        preparePhone();
        // Drops headers the singleton cached from an earlier test's session, so later requests
        // pick up the session saved in prefs.
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = null;
        AppState.giftList = null;
        AppState.roomState = 0;
        // Ends any IM login left by an earlier test, so signIn's login starts from a logged-out
        // client.
        EMClient.getInstance().logout(true);
    }

    /** A phone number no other test has used in this run. */
    public static synchronized String newPhone() {
        // Eight zero-padded digits after "139" make an 11-digit number: a counter of 123456 gives
        // 13900123456. synchronized so two callers never get the same counter value.
        return "139" + String.format("%08d", (phoneSeq++) % 100000000);
    }

    /** A new user with a finished profile on the server; returns its uid. */
    public static int newUser(String nick) throws IOException {
        // Creates the user directly on the server with its profile already filled, skipping the
        // vCode/reg steps that AccountTestSupport.registerAccount goes through.
        return server().addUser(newPhone(), "secret1", nick);
    }

    /** A new user with a finished profile on the server, with a session of its own. */
    public static Account newAccount(String nick) throws IOException {
        int uid = newUser(nick);
        // The session comes from the server fixture, not from the app's own login call.
        return new Account(uid, server().login(uid), nick);
    }

    /** Keeps the session in the prefs as a login does (uid, msession). */
    public static void saveSession(int uid, String sid) {
        Context app = RuntimeEnvironment.getApplication();
        // These are the keys FillTest also writes and reads for the logged-in user.
        PrefUtil.putInt(app, "uid", uid);
        PrefUtil.putString(app, "msession", sid);
    }

    /** Leaves the app signed in as the account, as the login screens leave it (profile, session, IM). */
    public static UserInfo signIn(Account account) throws Exception {
        // Reads the profile with the account's own session. ok fails the test unless both the
        // envelope code and value.code are 0.
        JSONObject reply = ok(call("wolf.getUser", "[{\"id\":" + account.uid + "}]", account));
        // The parser gets the whole value object (with its dataList), whereas profile() returns
        // dataList[0].
        UserInfo info = UserParser.parseUserInfo(reply.getJSONObject("value"));
        saveSession(account.uid, account.sid);
        // Comes after saving the prefs, so the app's next request carries this account's session
        // instead of a cached one.
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = info;
        final boolean[] in = new boolean[1];
        // The IM user name is the uid as a decimal string.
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
        // Checked right after login returns, so the test passes only if the success callback has
        // already run on this thread.
        assertTrue("IM login", in[0]);
        return info;
    }

    // ---- waiting ----

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come from other threads), at most 15 s; the app's clock stands still. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, Duration.ZERO, condition);
    }

    /** As waitUntil(what, condition), the app's clock moving on by clockStep each round (for replies posted with a small delay). */
    public static void waitUntil(String what, Duration clockStep, BooleanSupplier condition) {
        // The 15 s deadline is on the wall clock, independent of the looper's clock, which stands
        // still or moves by clockStep.
        long end = System.currentTimeMillis() + 15000;
        boolean met;
        // The condition is checked before each pump, so a condition already true returns at once.
        // met keeps the last result for the assertion.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            if (clockStep.isZero()) {
                idle();
            } else {
                // Advances the looper's clock and runs what becomes due: a step of 100 ms reaches
                // a reply posted with a 100 ms delay in one round.
                shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            }
            try {
                // The short sleep gives the server, OkHttp and IM threads time to post their
                // replies between pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs to its deadline or condition.
                Thread.currentThread().interrupt();
            }
        }
        // The latest toast is part of the failure message, to show what the app last told the
        // user.
        assertTrue("timed out waiting for " + what + " (latest toast: " + ShadowToast.getTextOfLatestToast() + ")", met);
    }

    /** Runs the main looper for about a second, for replies and lines that should change nothing. */
    public static void settle() {
        // Has no condition: it always takes about a second and never advances the looper's clock.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static String latestToast() {
        // String.valueOf turns "no toast yet" into the text "null", so equals comparisons never
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    public static void waitForToast(String text) {
        waitForToast(text, Duration.ZERO);
    }

    public static void waitForToast(String text, Duration clockStep) {
        // Only the most recent toast is compared. A matching toast followed by another one is
        // missed.
        waitUntil("toast " + text, clockStep, () -> text.equals(latestToast()));
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        // Each call removes the intent from the shadow's queue, so every started activity is
        // returned once only.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start the target activity and returns its intent (the ones started before it are passed over). */
    public static Intent waitForStart(Class<? extends Activity> target) {
        return waitForStart(target, Duration.ZERO);
    }

    public static Intent waitForStart(Class<? extends Activity> target, Duration clockStep) {
        Intent[] out = new Intent[1];
        waitUntil(target.getSimpleName() + " started", clockStep, () -> {
            Intent i;
            // Drains the queue on every check. Intents for other activities are dropped and no
            // later caller sees them.
            while ((i = nextStarted()) != null) {
                // Matches on the fully qualified class name; intents without a component never
                // match.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                    out[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Not null here, because waitUntil has already asserted that a match was found.
        return out[0];
    }

    // ---- the room screens ----

    /** The Intent the lobby (HomeFragment) builds for a room screen from the room JSON of the socket join reply. */
    public static Intent roomIntent(Class<? extends Activity> screen, String roomJson) throws JSONException {
        JSONObject room = new JSONObject(roomJson);
        // Intent has no JSON type, so the queue becomes an int[] extra: [3,5] gives {3, 5}.
        JSONArray queueArray = room.getJSONArray("queue");
        int[] queue = new int[queueArray.length()];
        for (int i = 0; i < queue.length; i++) {
            queue[i] = queueArray.getInt(i);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("channel", room.getString("channelName"));
        intent.putExtra("hxId", room.getString("hxId"));
        intent.putExtra("roomId", room.getInt("id"));
        intent.putExtra("queue", queue);
        intent.putExtra("roomName", room.getString("name"));
        // Any room whose otherIn is not 0 gets roomType 2; otherwise the room's own type is
        // passed.
        intent.putExtra("roomType", room.getInt("otherIn") == 0 ? room.getInt("type") : 2);
        // The user list is parsed from the whole JSON string again, not from the fields read
        // above.
        intent.putParcelableArrayListExtra("list", new ArrayList<>(UserParser.parseUserList(roomJson)));
        return intent;
    }

    /** Joins the room's IM chat room as the lobby does before it starts the room screen. */
    public static void joinImChatRoom(String hxId) {
        final boolean[] joined = new boolean[1];
        EMClient.getInstance().chatroomManager().joinChatRoom(hxId, new EMValueCallBack<EMChatRoom>() {
            @Override
            public void onSuccess(EMChatRoom value) {
                joined[0] = true;
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
        // As in signIn, this passes only if the join callback ran before joinChatRoom returned.
        assertTrue("IM chat room joined", joined[0]);
    }

    /** A list's rows as its adapter draws them. */
    public static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for each position.
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    /** The text the view with this id shows in the row, or null when it is missing or not visible. */
    public static String shownText(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A GONE or INVISIBLE view reads as null, the same as a missing one. The cast assumes the
        // id belongs to a TextView.
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
    }

    /** A chat-room message as the IM service hands it to this phone. */
    public static EMMessage roomMessage(int from, String hxId, String text) {
        // Built as a received text message, so the app handles it like one arriving from uid
        // "from" in chat room hxId.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom("" + from);
        message.setTo(hxId);
        message.setChatType(EMMessage.ChatType.ChatRoom);
        message.addBody(new EMTextMessageBody(text));
        return message;
    }

    // ---- the server as another client would call it ----

    /** POSTs api/reqData to mobilegw/mgw, with a session when sid is not null; returns the envelope. */
    public static JSONObject call(String api, String reqData, String sid, int uid) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("api", api);
        // A null or empty reqData leaves the field out rather than sending an empty value.
        if (reqData != null && !reqData.isEmpty()) {
            form.add("reqData", reqData);
        }
        Request.Builder request = new Request.Builder().url(server().baseUrl() + "mobilegw/mgw").post(form.build())
                .header("x-client", "mga").header("x-sign", "android");
        if (sid != null) {
            // The session headers go together: with a null sid neither x-sid nor x-uid is sent,
            // and uid is ignored.
            request.header("x-sid", sid).header("x-uid", String.valueOf(uid));
        }
        // The body is read inside try-with-resources, before the response is closed. A body that
        // is not JSON throws JSONException.
        try (Response response = http.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** As call(api, reqData, sid, uid) with the account's session (none when the account is null). */
    public static JSONObject call(String api, String reqData, Account as) throws Exception {
        return as == null ? call(api, reqData, null, 0) : call(api, reqData, as.sid, as.uid);
    }

    public static JSONObject ok(JSONObject envelope) throws Exception {
        // Both levels must be 0: {code:0, value:{code:1}} fails, and so does a missing value.
        assertTrue("server answered " + envelope, envelope.getInt("code") == 0
                && envelope.getJSONObject("value").getInt("code") == 0);
        return envelope;
    }

    /** The user's profile as the server has it (value.dataList[0] of wolf.getUser, asked with a session of its own). */
    public static JSONObject profile(int uid) throws Exception {
        // Asks the server fixture for a fresh session each time, so this works without any
        // account's session.
        String sid = server().login(uid);
        return call("wolf.getUser", "[{\"id\":" + uid + "}]", sid, uid)
                .getJSONObject("value").getJSONArray("dataList").getJSONObject(0);
    }
}
