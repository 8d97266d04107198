package com.velbetro.langren.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.velbetro.langren.engine.networkutil.BaseModel;
import com.velbetro.langren.engine.networkutil.basehttp.FailureListener;
import com.velbetro.langren.engine.networkutil.basehttp.NormalFailed;
import com.velbetro.langren.engine.networkutil.netwrokconstart.CommonAPI;
import com.velbetro.langren.engine.networkutil.requestbean.ReqGiftBean;
import com.velbetro.langren.engine.networkutil.responsebean.base.DefaultBean;
import com.velbetro.langren.utils.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import okhttp3.Call;

/**
 * The second HTTP path (BaseModel -> ApiRequests -> OkHttp): a reply reaches the screen's
 * listener with the key it asked under, parsed as that call parses it; a transport failure
 * reaches it as a NormalFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {

    private GameServer server;
    private int uid;
    private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());
    private final List<Integer> keys = Collections.synchronizedList(new ArrayList<Integer>());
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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000003");
        uid = server.addUser("1340000" + (System.nanoTime() % 10000), "secret1", "model");
        PrefUtil.putString(app, "msession", server.login(uid));
        PrefUtil.putInt(app, "uid", uid);
    }

    @After
    public void tearDown() {
        System.setProperty("gateway.url", server.baseUrl());
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesReachTheListenerUnderTheirKeys() {
        BaseModel model = new BaseModel(screen);
        // The profile page: the first dataList entry, as JSON text.
        model.fetchAndDispatch(CommonAPI.WOLF_GETUSER, "" + uid, 1);
        waitUntil(() -> results.size() == 1);
        // A gift the user cannot pay for: the whole value, parsed.
        ReqGiftBean gift = new ReqGiftBean();
        gift.setDesUid(uid);
        gift.setMark("gift_rocket");
        gift.setName("火箭");
        gift.setPopularity(1000);
        gift.setPrice(1000);
        gift.setNum("1");
        model.fetchRequest(CommonAPI.WOLF_GIVEGIFT, gift, 6);
        waitUntil(() -> results.size() == 2);

        assertEquals("[1, 6]", keys.toString());
        assertTrue(results.get(0) instanceof String);
        assertTrue((String) results.get(0), ((String) results.get(0)).contains("\"nick\":\"model\""));
        assertEquals(100012, ((DefaultBean) results.get(1)).getCode());
    }

    @Test
    public void aTransportFailureReachesTheListenerAsNormalFailed() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("gateway.url", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();

        new BaseModel(screen).fetchAndDispatch(CommonAPI.WOLF_GETUSER, "" + uid, 1);
        waitUntil(() -> results.size() == 1);

        assertEquals(1, results.size());
        assertEquals(NormalFailed.ErrorType.CONNECTION_FAILED, ((NormalFailed) results.get(0)).getErrorType());
    }
}
