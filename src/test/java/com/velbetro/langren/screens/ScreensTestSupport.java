package com.velbetro.langren.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.UserParser;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * What the screens tests share: the one stand-in game server of the test run (the app's RequestManager
 * is a process-wide singleton that keeps the base URL it first saw), users made on it and signed in as
 * the app leaves a login (current user, session in the prefs, IM login), a bounded wait that runs the
 * main looper, and direct calls to the server as another user's client would make them.
 */
final class ScreensTestSupport {

    private static final OkHttpClient http = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
    private static int phoneSeq = (int) (System.nanoTime() % 1000000);

    /** A user made on the server: id, session, profile as the server gives it. */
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

    private ScreensTestSupport() {
    }

    static GameServer server() throws IOException {
        return GameServer.shared();
    }

    /** Grants what the manifest asks for, gives the phone a device id and mounted storage, and forgets any earlier login. */
    static void prepareHost() throws IOException {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000002");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = null;
        AppState.giftList = null;
        EMClient.getInstance().logout(true);
    }

    /** A new user with a finished profile on the server. */
    static Account newAccount(String nick) throws Exception {
        String phone;
        synchronized (ScreensTestSupport.class) {
            phone = "138" + String.format("%08d", (phoneSeq++) % 100000000);
        }
        int uid = server().addUser(phone, "secret1", nick);
        return new Account(uid, server().login(uid), nick);
    }

    /** Leaves the app signed in as the account, as SplashActivity/SignInActivity leave it. */
    static UserInfo signIn(Account account) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject reply = ok(call("wolf.getUser", "[{\"id\":" + account.uid + "}]", account));
        UserInfo info = UserParser.parseUserInfo(reply.getJSONObject("value"));
        PrefUtil.putInt(app, "uid", account.uid);
        PrefUtil.putString(app, "msession", account.sid);
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = info;
        EMClient.getInstance().logout(true);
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

    /** Makes the two users friends through the server, as a request and its acceptance would. */
    static void befriend(Account a, Account b) throws Exception {
        ok(call("wolf.addFriend", "[{\"uid\":\"" + b.uid + "\"}]", a));
        ok(call("wolf.agree", "[{\"uid\":" + a.uid + "}]", b));
    }

    /** Runs the main looper until the condition holds (replies come from OkHttp threads), at most 5 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Lets replies that might still come arrive (for checks that something did not happen). */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(latestToast()));
    }

    static String latestToast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The next activity the app started, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent waitForStart(Class<? extends Activity> target) {
        Intent[] out = new Intent[1];
        waitUntil(target.getSimpleName() + " started", () -> {
            Intent i = nextStarted();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                out[0] = i;
                return true;
            }
            return false;
        });
        return out[0];
    }

    // ---- the server as another client would call it ----

    /** POSTs api/reqData to mobilegw/mgw with the account's session; returns the envelope. */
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

    static JSONObject dataList0(JSONObject envelope) throws Exception {
        return ok(envelope).getJSONObject("value").getJSONArray("dataList").getJSONObject(0);
    }
}
