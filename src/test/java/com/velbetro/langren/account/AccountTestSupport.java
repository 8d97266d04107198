package com.velbetro.langren.account;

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
import android.widget.EditText;

import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.HashUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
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
 * What the account tests share: the host set up as a phone would be (permissions granted, a device id),
 * one stand-in game server for the whole run (the app's RequestManager is a process-wide singleton that
 * keeps the base URL it first saw), a bounded wait that runs the main looper, and direct calls to the
 * server for accounts a test needs before its own screens run.
 */
final class AccountTestSupport {

    private static final OkHttpClient http = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
    private static int phoneSeq = (int) (System.nanoTime() % 1000000);

    private AccountTestSupport() {
    }

    /** The stand-in server, started once; the app's setting points at it before any request is made. */
    static GameServer server() throws IOException {
        return GameServer.shared();
    }

    /** Grants what the manifest asks for, gives the phone a device id, and forgets any earlier login. */
    static void prepareHost() throws IOException {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        // A new process has no session headers and no user in memory.
        RequestManager.getInstance().clearSessionHeaders();
        AppState.currentUser = null;
        AppState.giftList = null;
    }

    /** A phone number no other test has used in this run. */
    static synchronized String newPhone() {
        return "139" + String.format("%08d", (phoneSeq++) % 100000000);
    }

    /** Runs the main looper until the condition holds (replies come from OkHttp threads), at most 5 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        boolean met = condition.getAsBoolean();
        while (!met && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            met = condition.getAsBoolean();
        }
        assertTrue("timed out waiting for " + what, met);
    }

    static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    static String latestToast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The next activity the app started, or null. */
    /** Prints what a screen shows: its name and the text of each shown TextView (the README's start command). */
    static void print(Activity activity) {
        StringBuilder shown = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            } else if (view instanceof android.widget.TextView && view.isShown()) {
                CharSequence text = ((android.widget.TextView) view).getText();
                if (text.length() > 0) {
                    shown.append(" | ").append(text);
                }
            }
        }
        System.out.println(shown);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void waitForStart(Class<? extends Activity> target, Intent[] out) {
        waitUntil(target.getSimpleName() + " started", () -> {
            Intent i = nextStarted();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                out[0] = i;
                return true;
            }
            return false;
        });
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertTrue("view is shown", v.isShown());
        v.performClick();
    }

    // ---- the server as another client would call it (to prepare accounts) ----

    /** POSTs api/reqData to mobilegw/mgw, with a session when sid is not null; returns the envelope. */
    static JSONObject call(String api, String reqData, String sid, int uid) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("api", api);
        if (reqData != null && !reqData.isEmpty()) {
            form.add("reqData", reqData);
        }
        Request.Builder request = new Request.Builder().url(server().baseUrl() + "mobilegw/mgw").post(form.build())
                .header("x-client", "mga").header("x-sign", "android");
        if (sid != null) {
            request.header("x-sid", sid).header("x-uid", String.valueOf(uid));
        }
        try (Response response = http.newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Registers a phone account through the server (code, then reg) and returns its login value. */
    static JSONObject registerAccount(String phone, String pwd) throws Exception {
        call("wolf.vCode", "[{\"userName\":\"" + phone + "\"}]", null, 0);
        String code = server().lastCode(phone);
        JSONObject reg = call("wolf.reg", "[{\"userName\":\"" + phone + "\",\"pwd\":\"" + HashUtil.md5Hex(pwd)
                + "\",\"vcode\":\"" + code + "\"}]", null, 0);
        assertTrue("registered: " + reg, reg.getJSONObject("value").getInt("code") == 0);
        return login(phone, pwd);
    }

    /** Logs in through the server; returns value (msession, user). */
    static JSONObject login(String phone, String pwd) throws Exception {
        JSONObject login = call("mobile.common.login", "[{\"loginName\":\"" + phone + "\",\"passwd\":\""
                + HashUtil.md5Hex(pwd) + "\"}]", null, 0);
        return login.getJSONObject("value");
    }

    /** A registered account whose profile is filled (as FillActivity leaves it); returns its login value. */
    static JSONObject finishedAccount(String phone, String pwd, String nick) throws Exception {
        server().addUser(phone, pwd, nick);
        return login(phone, pwd);
    }

    static JSONArray dataList(JSONObject envelope) throws Exception {
        return envelope.getJSONObject("value").getJSONArray("dataList");
    }
}
