/*
 * Runs the NettyManager singleton against the shared game server's socket port and checks that
 * everything received reaches the listeners on the main looper. The recording listener stores each
 * message together with a flag for whether it ran on the main looper. tearDown removes that
 * listener, closes and releases the singleton so the next test starts unconnected, and clears the
 * current user set for the join. The failure test connects to a closed port and expects a single
 * failure callback and an uninitialized manager afterwards.
 */
package com.velbetro.langren.engine;

import static com.velbetro.langren.TestHost.idle;
import static com.velbetro.langren.TestHost.newUser;
import static com.velbetro.langren.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.ConnectionListener;
import com.velbetro.langren.engine.handler.NettyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import gameserver.GameServer;

/**
 * The room socket: the join goes out, the reply and every line the room server sends reach the
 * listeners one by one on the main thread, and a socket that cannot connect tells the failure listener there.
 */
@RunWith(RobolectricTestRunner.class)
public class NettyManagerTest {

    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    private final List<Boolean> onMainThread = Collections.synchronizedList(new ArrayList<Boolean>());
    /**
     * Records the message and the thread it arrived on in one call, so that both lists always have
     * the same length.
     */
    private final ConnectionListener.MessageListener listener = new ConnectionListener.MessageListener() {
        @Override
        public void onMessage(String message) {
            messages.add(message);
            onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        }
    };

    @After
    public void tearDown() throws IOException {
        NettyManager.getInstance().removeMessageListener(listener);
        NettyManager.getInstance().close();
        NettyManager.getInstance().release();
        AppState.currentUser = null;
    }

    @Test
    public void joinReplyAndRoomLinesReachTheListenersOnTheMainThread() throws Exception {
        GameServer server = GameServer.shared();
        int owner = newUser("owner");
        int roomId = server.openRoom(owner, 12, 1, "engine", "");
        int uid = newUser("guest");
        UserInfo me = new UserInfo();
        me.setId(uid);
        // The app's user is set before connecting, and tearDown clears it again.
        AppState.currentUser = me;

        NettyManager manager = NettyManager.getInstance();
        // init takes the host with the HTTP port and, separately, the socket port.
        manager.init("127.0.0.1:" + server.httpPort(), server.socketPort());
        manager.addMessageListener(listener);
        // The join request for the room. Its reply, starting with 5#0#{, must be the first
        // message.
        manager.send(5, "" + roomId, 0L);
        waitUntil("the join reply", () -> messages.size() >= 1);
        // Idling after each wait lets the delivery posted to the main looper run before the next
        // push, so the order of the messages is fixed.
        idle();
        // A line pushed by the server reaches the listener exactly as sent.
        server.push(roomId, "21#3#2");
        waitUntil("the pushed line", () -> messages.size() >= 2);
        idle();

        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("5#0#{"));
        assertEquals("21#3#2", messages.get(1));
        assertEquals("[true, true]", onMainThread.toString());
    }

    @Test
    public void aSocketThatCannotConnectTellsTheFailureListenerOnTheMainThread() throws Exception {
        // Takes a free port and closes it, so the connection attempt below is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        final List<Boolean> failures = Collections.synchronizedList(new ArrayList<Boolean>());
        NettyManager manager = NettyManager.getInstance();
        manager.addFailureListener(new ConnectionListener.FailureListener() {
            @Override
            public void onFailure() {
                failures.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        // init on the dead port reports the failure asynchronously, and it must be reported
        // exactly once, on the main thread.
        manager.init("127.0.0.1", port);
        waitUntil("the failure", () -> failures.size() == 1);
        idle();

        assertEquals("[true]", failures.toString());
        // The next join connects again.
        assertEquals(false, manager.isInitialized());
    }
}
