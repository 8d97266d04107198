/*
 * Checks RequestManager, the singleton through which screens send a named call with a JSON
 * argument and an integer type, against the shared game server. Each Screen records its callbacks
 * as short text so that tests compare plain strings. setUp signs in a fresh user and clears any
 * session headers left in the singleton. tearDown restores the gateway property and clears those
 * headers again. Replies are awaited by polling, and the main looper is idled before the
 * assertions.
 */
package com.velbetro.langren.engine;

import static com.velbetro.langren.TestHost.idle;
import static com.velbetro.langren.TestHost.newUser;
import static com.velbetro.langren.TestHost.preparePhone;
import static com.velbetro.langren.TestHost.saveSession;
import static com.velbetro.langren.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velbetro.langren.engine.handler.RequestManager;

import org.junit.After;
import org.junit.Before;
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
 * RequestManager's plumbing that every screen's request rests on: each reply reaches the callback
 * that sent its request, a failure carries the request's own type, and a room request goes to the
 * room server set last.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    private GameServer server;
    private int uid;

    /** Records what one screen is told. */
    private static class Screen implements RequestManager.ResponseCallback {
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onSuccess(Object result, int type) {
            // Records text of the form "ok <type> <result>", so one string shows both the type and
            // the reply, for example "ok 27 " followed by JSON holding the nick.
            results.add("ok " + type + " " + result);
        }

        @Override
        public void onFailure(Throwable e, int type) {
            // Failures keep only the type, and the exception itself is dropped.
            results.add("failed " + type);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = GameServer.shared();
        preparePhone();
        // Signed in as a login leaves it: session id and uid in the preferences.
        uid = newUser("engine");
        saveSession(uid, server.login(uid));
        // Cleared so that no header built in an earlier test is sent with this user's session.
        RequestManager.getInstance().clearSessionHeaders();
    }

    @After
    public void tearDown() throws IOException {
        System.setProperty("gateway.url", server.baseUrl());
        RequestManager.getInstance().clearSessionHeaders();
    }

    /** A gateway address where nothing listens. */
    private static String deadGateway() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        // The port is freed as soon as its number is read, so the address returned points at
        // nothing listening.
        socket.close();
        return "http://127.0.0.1:" + port + "/";
    }

    @Test
    public void eachReplyReachesTheScreenThatSentTheRequest() {
        final Screen home = new Screen();
        final Screen ranking = new Screen();

        // Home asks for the user, then Ranking sets the callback before the reply is in.
        RequestManager.getInstance().setCallback(home).request("wolf.getUser", "[{\"id\":\"" + uid + "\"}]", 27);
        RequestManager.getInstance().setCallback(ranking).request("wolf.gifts", "", 35);
        // The callback is replaced before the first reply returns. home must still receive exactly
        // one result, with type 27, and ranking its own with type 35.
        waitUntil("both replies", () -> home.results.size() == 1 && ranking.results.size() == 1);
        idle();

        assertEquals(1, home.results.size());
        assertTrue(home.results.get(0), home.results.get(0).startsWith("ok 27 "));
        assertTrue(home.results.get(0), home.results.get(0).contains("\"nick\":\"engine\""));
        assertEquals(1, ranking.results.size());
        assertTrue(ranking.results.get(0), ranking.results.get(0).startsWith("ok 35 "));
        assertTrue(ranking.results.get(0), ranking.results.get(0).contains("\"mark\""));
    }

    @Test
    public void aFailureCarriesTheTypeOfItsRequest() throws IOException {
        // With the gateway on a dead port, every request below fails. Each Screen must receive
        // only the failure carrying its own type.
        System.setProperty("gateway.url", deadGateway());
        final Screen splash = new Screen();
        final Screen friends = new Screen();
        final Screen login = new Screen();

        RequestManager.getInstance().setCallback(splash).request("wolf.getUser", "[{\"id\":\"" + uid + "\"}]", 27);
        RequestManager.getInstance().setCallback(friends).request("wolf.dsqFriends", "", 28);
        RequestManager.getInstance().setCallback(login).request("wolf.third", "[{}]", 34);
        waitUntil("the three failures", () -> splash.results.size() == 1 && friends.results.size() == 1 && login.results.size() == 1);
        idle();

        assertEquals("[failed 27]", splash.results.toString());
        assertEquals("[failed 28]", friends.results.toString());
        assertEquals("[failed 34]", login.results.toString());
    }

    @Test
    public void aRoomRequestGoesToTheRoomServerSetLast() throws IOException {
        final Screen room = new Screen();
        String kick = "[{\"id\":1,\"round\":1,\"uid\":\"" + uid + "\"}]";

        // A room on a server that is gone, then a room on the live one.
        RequestManager.getInstance().setBaseUrl(deadGateway());
        RequestManager.getInstance().setCallback(room).request("wolf.kick", kick, 4);
        // The test waits for the first failure before switching, so the second setBaseUrl cannot
        // affect the first request.
        waitUntil("the first reply", () -> room.results.size() == 1);
        RequestManager.getInstance().setBaseUrl(server.baseUrl());
        RequestManager.getInstance().setCallback(room).request("wolf.kick", kick, 4);
        waitUntil("the second reply", () -> room.results.size() == 2);
        idle();

        // The same call and type fail first and then succeed, which shows that the room address
        // set last is the one used.
        assertEquals("failed 4", room.results.get(0));
        assertTrue(room.results.get(1), room.results.get(1).startsWith("ok 4 "));
    }
}
