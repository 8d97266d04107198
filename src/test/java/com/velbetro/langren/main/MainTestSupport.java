/*
 * Static helpers for the main-screen tests, built on TestHost's server, looper and
 * started-activity tracking. logIn must run before startMain, because the main screen reads the
 * prefs and AppState.currentUser that logIn writes. The waits pass a fixed clock step to TestHost
 * so that delayed replies get their turn. The recursive fragment search and waitForDialog let
 * tests reach dialogs the screen shows as fragments, and upload posts a file to the server
 * directly.
 */
package com.velbetro.langren.main;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.velbetro.langren.TestHost;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.PrefUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * What the main-screen tests share beyond TestHost: a user logged in as SplashActivity leaves a
 * returning user (prefs uid/msession/current, AppState.currentUser), the main screen started for that
 * user, its dialogs and fragments, and waits during which the app's clock moves on (some of the main
 * screen's replies are posted with a small delay).
 */
final class MainTestSupport extends TestHost {

    /**
     * The step passed to every TestHost wait below, so all waits in these tests advance time by
     * the same amount.
     */
    private static final Duration CLOCK_STEP = Duration.ofMillis(10);

    private MainTestSupport() {
    }

    /** Logs uid in the way SplashActivity leaves a returning phone user; returns the session id. */
    static String logIn(int uid, String nick) throws IOException {
        // The server issues the session id for this uid; it is saved with the uid and returned to
        // the caller.
        String sid = server().login(uid);
        Context ctx = RuntimeEnvironment.getApplication();
        saveSession(uid, sid);
        // current set to exist and login_type 0 make up the returning phone login; MyTabTest
        // overwrites login_type with 1 for a third-party account.
        PrefUtil.putString(ctx, "current", "exist");
        PrefUtil.putInt(ctx, "login_type", 0);
        UserInfo user = new UserInfo();
        user.setId(uid);
        user.setNick(nick);
        // Set directly rather than fetched, so only id and nick are known until a screen loads the
        // profile.
        AppState.currentUser = user;
        return sid;
    }

    static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs pending main-looper work so that the screen's first requests have gone out before
        // the caller goes on.
        idle();
        return main;
    }

    /** Runs the main looper until the condition holds, the app's clock moving with the wait. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        TestHost.waitUntil(what, CLOCK_STEP, condition);
    }

    public static void waitForToast(String text) {
        TestHost.waitForToast(text, CLOCK_STEP);
    }

    /** Waits for the app to start the target activity and returns its intent. */
    public static Intent waitForStart(Class<? extends Activity> target) {
        return TestHost.waitForStart(target, CLOCK_STEP);
    }

    /** Forgets the activities started so far. */
    static void clearStarted() {
        // Loops until nextStarted yields null, discarding each result.
        while (nextStarted() != null) {
        }
    }

    /** The fragment of the given type among the activity's fragments and their children, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Depth first: a fragment is matched before its children, and the first match in manager
        // order wins.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // Descends only into added fragments; a null result from a child search moves on to
            // the next sibling.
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
        // A one-slot array lets the lambda hand out the last fragment it found, since a lambda
        // can't assign a local variable.
        Object[] out = new Object[1];
        waitUntil(type.getSimpleName() + " showing", () -> {
            T d = find(activity, type);
            out[0] = d;
            // A fragment found before its dialog exists or is showing keeps the wait going.
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        T dialog = type.cast(out[0]);
        assertNotNull(dialog);
        return dialog;
    }

    /** Uploads a picture as the avatar upload does; returns the URL the server serves it at. */
    static String upload(byte[] png) throws Exception {
        // A single form part named file, typed image/png, as the avatar upload sends it.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "avatar.png", RequestBody.create(MediaType.parse("image/png"), png)).build();
        Request request = new Request.Builder().url(server().baseUrl() + "mobilegw/file/headUpload").post(body).build();
        // try-with-resources closes the response; the URL is the first entry of the imgs array in
        // the JSON reply.
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONArray("imgs").getString(0);
        }
    }
}
