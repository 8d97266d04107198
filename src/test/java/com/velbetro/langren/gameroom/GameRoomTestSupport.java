/*
 * Helpers for Robolectric game-room tests. A test calls prepareHost to reset the shared server and
 * clear the app's room state, openRoom to create a room and seat accounts, then enter to drive the
 * lobby-to-room handover and get a RoomActivity controller. enter runs the HTTP join, the socket
 * join over NettyManager, the IM chat-room join and the engine binding in that order, and only
 * then builds the activity. The screen readers walk the live view tree and fragment list, while
 * step and seconds advance the main Looper so posted work and phase timers run.
 */
package com.velbetro.langren.gameroom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.TestHost;
import com.velbetro.langren.activity.gameroom.RoomActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.backstage.EngineClient;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;
import com.velbetro.langren.engine.handler.RequestManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the game-room tests share beyond TestHost: a fresh stand-in server for each test (socket port
 * 30001, the port the app's lobby connects to), rooms opened on it, the room entered the way
 * HomeFragment enters it (wolf.joinRoom over HTTP, the socket join "5#...", the IM chat room, then
 * RoomActivity from an Intent with HomeFragment's extras), the room as the screen shows it, and the
 * app's clock moved on for the room's phase timers.
 */
final class GameRoomTestSupport extends TestHost {

    /**
     * Private, so the class is used only through its static helpers.
     */
    private GameRoomTestSupport() {
    }

    /** Starts the test from a fresh stand-in server, prepares the host, and forgets any earlier room. */
    public static void prepareHost() throws IOException {
        // The server is reset first so rooms and seats from an earlier test are gone before the
        // host is prepared.
        server().reset();
        TestHost.prepareHost();
        // These AppState fields are static, so without clearing them to 0 a previous test's room
        // would carry into this one.
        AppState.joinRoomId = 0;
        AppState.roomState = 0;
    }

    /**
     * A room (size 10: student mode, 12: standard) opened by the owner, with the others seated after
     * it in order (seats 1, 2, ...), as their clients' joins would seat them; returns its id.
     */
    static int openRoom(Account owner, int size, Account... others) throws Exception {
        // The owner opens the room and others enter one by one, so the order of the others
        // argument decides their seats.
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
        // A null meanwhile skips both the extra step and the wait for a lobby line.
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
        // The join reply's value.map supplies both the server address and the room id used for the
        // socket join.
        JSONObject map = ok(call("wolf.joinRoom", "[{\"id\":\"" + roomId + "\"}]", me))
                .getJSONObject("value").getJSONObject("map");
        final String serverAddress = map.getString("address");
        // A one-element array lets the anonymous listener hand the join line back to this method.
        final String[] joinLine = new String[1];
        final List<String> lobbyLines = new ArrayList<>();
        ConnectionListener.MessageListener lobby = new ConnectionListener.MessageListener() {
            @Override
            public void onMessage(String message) {
                // Only the "5#" reply is kept as the join line; every other line goes to
                // lobbyLines, which the meanwhile wait checks.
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
        // Sends socket command 5 with the id from the HTTP reply rather than the roomId argument.
        NettyManager.getInstance().send(5, "" + map.getInt("id"), 0L);
        waitUntil("the socket join reply", () -> joinLine[0] != null);
        // For a reply of the form "5#0#payload", charAt(2) is '0' and substring(4) below is
        // "payload"; any other status fails and shows the whole line.
        assertTrue(joinLine[0], joinLine[0].charAt(2) == '0');
        // Later HTTP requests then go to the room server's host instead of the lobby's.
        RequestManager.getInstance().setBaseUrl("http://" + serverAddress + "/");

        // The Intent extras come from the join payload; hxId and channel are read from them for
        // the IM and engine steps.
        Intent intent = roomIntent(RoomActivity.class, joinLine[0].substring(4));
        joinImChatRoom(intent.getStringExtra("hxId"));
        EngineClient.getInstance().setChannelName(intent.getStringExtra("channel")).bindService();
        // meanwhile runs before the activity exists, so anything it makes the server send can only
        // reach the lobby listener.
        if (meanwhile != null) {
            meanwhile.run();
            waitUntil("the lobby got the room's line", () -> !lobbyLines.isEmpty());
        }
        // setup() creates, starts and resumes the activity while the lobby listener is still
        // attached; the listener is removed and NettyManager released only afterwards.
        ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        NettyManager.getInstance().removeMessageListener(lobby);
        NettyManager.getInstance().release();
        // Runs whatever the new screen posted during setup so the caller sees a settled room.
        idle();
        return controller;
    }

    // ---- the room as the screen shows it ----

    /** The texts the room's chat list shows, one entry per row (its TextViews joined), oldest first. */
    static List<String> chat(RoomActivity room) {
        List<String> out = new ArrayList<>();
        for (View row : rows((ListView) room.findViewById(R.id.lv_message))) {
            StringBuilder text = new StringBuilder();
            collectText(row, text);
            out.add(text.toString());
        }
        return out;
    }

    /**
     * Walks the tree depth-first and appends each TextView's text plus a space, so a row holding
     * "A" and "B" becomes "A B "; views that are neither TextView nor ViewGroup add nothing.
     */
    private static void collectText(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (View child : children((ViewGroup) v)) {
                collectText(child, out);
            }
        }
    }

    /**
     * A substring match against any row; an empty chat gives false.
     */
    static boolean chatHas(RoomActivity room, String part) {
        for (String line : chat(room)) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    static void waitForChat(RoomActivity room, String part) {
        // The description string is built once, so it reports the chat as it was when the wait
        // began.
        waitUntil("chat line \"" + part + "\" (chat: " + chat(room) + ")", () -> chatHas(room, part));
    }

    /** The name shown on a seat (1..12). */
    static String seatName(RoomActivity room, int poi) {
        return ((TextView) room.getSeatUser(poi).getSeatView(poi).findViewById(R.id.tv_user)).getText().toString();
    }

    /**
     * A null view counts as not visible, and only the view's own flag is checked, not its
     * parents'.
     */
    static boolean visible(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The dialog fragment of this type among the room's fragments, showing, or null. */
    static <T extends DialogFragment> T shown(RoomActivity room, Class<T> type) {
        // Returns the first fragment of the type whose dialog exists and is showing; dismissed or
        // never-shown ones are skipped.
        for (Fragment f : room.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    static <T extends DialogFragment> T waitForDialog(RoomActivity room, Class<T> type) {
        waitUntil(type.getSimpleName() + " showing", () -> shown(room, type) != null);
        // Looked up again because the wait's condition does not keep the fragment it found.
        T dialog = shown(room, type);
        assertNotNull(dialog);
        // let the dialog's window lay out its views (grids make their cells then)
        step(Duration.ofMillis(20));
        return dialog;
    }

    /** The view of a showing dialog fragment. */
    static View content(DialogFragment dialog) {
        Dialog d = dialog.getDialog();
        // The decor view covers the whole window, so findViewById reaches every view in the
        // dialog; getDialog() must not be null here.
        return d.getWindow().getDecorView();
    }

    /** Clicks the cell of the skill dialog's grid that shows this seat. */
    static void pickSeat(View dialogView, int gridId, int poi) {
        android.widget.GridView grid = (android.widget.GridView) dialogView.findViewById(gridId);
        // Only cells the grid has laid out as children are searched, so a seat with no laid-out
        // cell ends in the AssertionError below.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView number = (TextView) cell.findViewById(R.id.tv_hao);
            // A cell matches when its tv_hao text equals the seat number, e.g. seat 7 matches "7".
            if (String.valueOf(poi).equals(number.getText().toString())) {
                // performItemClick with the adapter's id makes the grid's item-click listener run
                // as a real tap would; idle then lets the resulting work finish.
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

    // ---- the server ----

    /** Pushes a line a game server decides to every client in the room and lets the screen take it. */
    static void push(int roomId, String line) throws Exception {
        // Goes to every client in the room through the server.
        server().push(roomId, line);
    }

    // ---- time ----

    /** Moves the clock on (the room's phase timers tick once a second). */
    static void step(Duration d) {
        // idleFor runs every main-Looper task that falls due within d, including ones posted while
        // it runs.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    static void seconds(int n) {
        // n of 3 gives three one-second steps; n of 0 or less moves nothing.
        for (int i = 0; i < n; i++) {
            step(Duration.ofSeconds(1));
        }
    }

    static List<View> children(ViewGroup group) {
        // A snapshot of the direct children in index order; later changes to the group do not
        // alter the list.
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
        }
        return out;
    }
}
