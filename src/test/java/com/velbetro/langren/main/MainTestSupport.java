package com.velbetro.langren.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;

import com.hyphenate.chat.EMClient;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.PrefUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * What the main-screen tests share: the run's one stand-in game server, a user made on it and logged in
 * as SplashActivity leaves a returning user (prefs uid/msession/current, AppState.currentUser), the
 * main screen started for that user, and a bounded wait that runs the main looper.
 */
final class MainTestSupport {

    private static final OkHttpClient http = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
    private static int phoneSeq = (int) (System.nanoTime() % 1000000);

    private MainTestSupport() {
    }

    static GameServer server() throws IOException {
        return GameServer.shared();
    }

    /** Grants what the manifest asks for, gives the phone a device id, and forgets any earlier login. */
    static void prepareHost() throws IOException {
        // other test classes may point the app at their own server
        System.setProperty("gateway.url", server().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000002");
        RequestManager.getInstance().clearSessionHeaders();
        EMClient.getInstance().logout(true);
        AppState.currentUser = null;
        AppState.giftList = null;
    }

    static synchronized String newPhone() {
        return "138" + String.format("%08d", (phoneSeq++) % 100000000);
    }

    /** A user with a finished profile on the server. */
    static int newUser(String nick) throws IOException {
        return server().addUser(newPhone(), "abc123", nick);
    }

    /** Logs uid in the way SplashActivity leaves a returning phone user; returns the session id. */
    static String logIn(int uid, String nick) throws IOException {
        String sid = server().login(uid);
        Context ctx = RuntimeEnvironment.getApplication();
        PrefUtil.putInt(ctx, "uid", uid);
        PrefUtil.putString(ctx, "msession", sid);
        PrefUtil.putString(ctx, "current", "exist");
        PrefUtil.putInt(ctx, "login_type", 0);
        UserInfo user = new UserInfo();
        user.setId(uid);
        user.setNick(nick);
        AppState.currentUser = user;
        return sid;
    }

    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come from OkHttp threads), at most 15 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            // the app's clock moves with the wait (some replies are posted with a small delay)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what + " (latest toast: " + ShadowToast.getTextOfLatestToast() + ")", met);
    }

    static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Waits for the app to start the target activity and returns its intent. */
    static Intent waitForStart(Class<? extends Activity> target) {
        Intent[] out = new Intent[1];
        waitUntil(target.getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) {
                    out[0] = i;
                    return true;
                }
            }
            return false;
        });
        return out[0];
    }

    /** Forgets the activities started so far. */
    static void clearStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** The fragment of the given type among the activity's fragments and their children, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            if (f.isAdded()) {
                T child = find(f.getChildFragmentManager(), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Waits for a dialog fragment of the given type to be showing and returns it. */
    static <T extends DialogFragment> T waitForDialog(FragmentActivity activity, Class<T> type) {
        Object[] out = new Object[1];
        waitUntil(type.getSimpleName() + " showing", () -> {
            T d = find(activity, type);
            out[0] = d;
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        T dialog = type.cast(out[0]);
        assertNotNull(dialog);
        return dialog;
    }

    /** Calls the server as another client would (e.g. the same user on a second phone); returns the envelope. */
    static JSONObject call(String api, String reqData, String sid, int uid) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("api", api);
        if (reqData != null && !reqData.isEmpty()) {
            form.add("reqData", reqData);
        }
        Request request = new Request.Builder().url(server().baseUrl() + "mobilegw/mgw").post(form.build())
                .header("x-client", "mga").header("x-sign", "android")
                .header("x-sid", sid).header("x-uid", String.valueOf(uid)).build();
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** The user's profile as the server has it (value.dataList[0] of wolf.getUser). */
    static JSONObject profile(int uid) throws Exception {
        String sid = server().login(uid);
        return call("wolf.getUser", "[{\"id\":" + uid + "}]", sid, uid)
                .getJSONObject("value").getJSONArray("dataList").getJSONObject(0);
    }

    /** Uploads a picture as the avatar upload does; returns the URL the server serves it at. */
    static String upload(byte[] png) throws Exception {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar.png", RequestBody.create(MediaType.parse("image/png"), png)).build();
        Request request = new Request.Builder().url(server().baseUrl() + "mobilegw/file/headUpload").post(body).build();
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONArray("imgs").getString(0);
        }
    }
}
