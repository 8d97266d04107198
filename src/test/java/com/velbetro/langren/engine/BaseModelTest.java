/*
 * Exercises BaseModel against the shared game server over real HTTP and records what a
 * FailureListener receives. setUp prepares the phone, creates a fresh user and saves the session
 * that requests carry. Each call is then awaited by polling the shared lists, and the main looper
 * is idled before anything is asserted. Both onFailed overloads append the delivered value and its
 * key, so results and keys stay aligned by index, and successes arrive through the same listener
 * as failures.
 */
package com.velbetro.langren.engine;

import static com.velbetro.langren.TestHost.idle;
import static com.velbetro.langren.TestHost.newUser;
import static com.velbetro.langren.TestHost.preparePhone;
import static com.velbetro.langren.TestHost.saveSession;
import static com.velbetro.langren.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.requestbean.ReqGiftBean;
import com.velbetro.langren.engine.networkutil.responsebean.base.DefaultBean;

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
import okhttp3.Call;

/**
 * The second HTTP path (BaseModel -> ApiRequests -> OkHttp): a reply reaches the screen's
 * listener with the key it asked under, parsed as that call parses it; a transport failure or a
 * reply without data reaches it as a NormalFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {

    private GameServer server;
    private int uid;
    /**
     * These lists are synchronized because deliveries may be written off the test thread while
     * waitUntil polls them. results.get(i) belongs to keys.get(i).
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
    private final List<Integer> keys = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Both overloads record in the same way, so the test does not depend on which one BaseModel
     * calls. A success arrives here too, as a String or as a parsed bean.
     */
    private final FailureListener screen = new FailureListener() {
        @Override
        public void onFailed(NormalFailed<Call> failed, int code) {
            results.add(failed);
            keys.add(code);
        }

        @Override
        public void onFailed(Object failed, int code) {
            results.add(failed);
            keys.add(code);
        }
    };

    @Before
    public void setUp() throws IOException {
        server = GameServer.shared();
        preparePhone();
        uid = newUser("model");
        saveSession(uid, server.login(uid));
    }

    @After
    public void tearDown() {
        // Restores the gateway after a test has pointed it at a closed port. The property is
        // global, so leaving it changed would break later tests.
        System.setProperty("gateway.url", server.baseUrl());
    }

    @Test
    public void repliesReachTheListenerUnderTheirKeys() {
        BaseModel model = new BaseModel(screen);
        // The profile page: the first dataList entry, as JSON text.
        model.fetchAndDispatch(CommonAPI.WOLF_GETUSER, "" + uid, 1);
        waitUntil("the profile reply", () -> results.size() == 1);
        // Idling after each reply lets its delivery finish before the next request is sent, so the
        // keys come out in order as [1, 6].
        idle();
        // A gift the user cannot pay for: the whole value, parsed.
        ReqGiftBean gift = new ReqGiftBean();
        gift.setDesUid(uid);
        gift.setMark("gift_rocket");
        gift.setName("火箭");
        gift.setPopularity(1000);
        gift.setPrice(1000);
        gift.setNum("1");
        // fetchRequest delivers the parsed reply under key 6. A gift the user cannot pay for still
        // arrives as a DefaultBean carrying code 100012, not as a NormalFailed.
        model.fetchRequest(CommonAPI.WOLF_GIVEGIFT, gift, 6);
        waitUntil("the gift reply", () -> results.size() == 2);
        idle();

        assertEquals("[1, 6]", keys.toString());
        assertTrue(results.get(0) instanceof String);
        assertTrue((String) results.get(0), ((String) results.get(0)).contains("\"nick\":\"model\""));
        assertEquals(100012, ((DefaultBean) results.get(1)).getCode());
    }

    @Test
    public void failuresReachTheListenerAsNormalFailed() throws IOException {
        // A profile that is not there: code 0 with an empty dataList.
        new BaseModel(screen).fetchAndDispatch(CommonAPI.WOLF_GETUSER, "999999999", 1);
        waitUntil("the empty reply", () -> results.size() == 1);
        idle();
        // An empty dataList arrives under key -1 rather than the caller's key 1, with ErrorType
        // OTHERS. The entry is removed so that the list is empty for the next part.
        assertEquals("[-1]", keys.toString());
        assertEquals(NormalFailed.ErrorType.OTHERS, ((NormalFailed) results.remove(0)).getErrorType());

        // Binding port 0 takes a free port, and closing the socket right away leaves nothing
        // listening there. The next request therefore has its connection refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("gateway.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();

        new BaseModel(screen).fetchAndDispatch(CommonAPI.WOLF_GETUSER, "" + uid, 1);
        waitUntil("the failure", () -> results.size() == 1);
        idle();

        // Exactly one result arrives, so a transport failure produces neither a success nor a
        // second callback.
        assertEquals(1, results.size());
        assertEquals(NormalFailed.ErrorType.CONNECTION_FAILED, ((NormalFailed) results.get(0)).getErrorType());
    }
}
