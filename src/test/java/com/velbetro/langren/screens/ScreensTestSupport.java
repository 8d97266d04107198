/*
 * Extends TestHost so its static helpers (server, call, ok, signIn) are reachable through one
 * class, and adds screen-level setup on top of them. prepareHost mounts storage after the base
 * preparation, and signIn ends the previous IM session before the base sign-in. befriend and
 * dataList0 build and read server state through the same call/ok path the app's requests use. The
 * private constructor leaves the class as static helpers only.
 */
package com.velbetro.langren.screens;

import android.os.Environment;

import com.hyphenate.chat.EMClient;
import com.velbetro.langren.TestHost;
import com.velbetro.langren.bean.UserInfo;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;

/**
 * What the screens tests share beyond TestHost: mounted storage, one phone signing in as several
 * users in turn, and friendships and lists made through the server as the users' clients would make them.
 */
final class ScreensTestSupport extends TestHost {

    private ScreensTestSupport() {
    }

    /** Prepares the host as TestHost does, with the phone's storage mounted (the chat's pictures and voice use it). */
    public static void prepareHost() throws IOException {
        TestHost.prepareHost();
        // ShadowEnvironment makes Environment.getExternalStorageState report mounted for code
        // under test that checks it before writing files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Leaves the app signed in as the account, as SplashActivity/SignInActivity leave it; the IM login of an earlier user ends first. */
    public static UserInfo signIn(Account account) throws Exception {
        // Ends the IM session of whoever signed in before, so the next login belongs to this
        // account.
        EMClient.getInstance().logout(true);
        return TestHost.signIn(account);
    }

    /** Makes the two users friends through the server, as a request and its acceptance would. */
    static void befriend(Account a, Account b) throws Exception {
        // Order matters: a sends the request and b then accepts, each call made as that user.
        // addFriend quotes b's uid as a string while agree writes a's uid bare, so a uid of 7 is
        // sent as [{"uid":"7"}] and then [{"uid":7}].
        ok(call("wolf.addFriend", "[{\"uid\":\"" + b.uid + "\"}]", a));
        ok(call("wolf.agree", "[{\"uid\":" + a.uid + "}]", b));
    }

    static JSONObject dataList0(JSONObject envelope) throws Exception {
        // ok checks the envelope and returns it, and the first element of value.dataList is taken
        // from that. An empty dataList throws JSONException.
        return ok(envelope).getJSONObject("value").getJSONArray("dataList").getJSONObject(0);
    }
}
