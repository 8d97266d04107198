package com.velbetro.langren.screens;

import com.hyphenate.chat.EMClient;
import com.velbetro.langren.TestHost;
import com.velbetro.langren.bean.UserInfo;

import org.json.JSONObject;

/**
 * What the screens tests share beyond TestHost: one phone signing in as several users in turn, and
 * friendships and lists made through the server as the users' clients would make them.
 */
final class ScreensTestSupport extends TestHost {

    private ScreensTestSupport() {
    }

    /** Leaves the app signed in as the account, as SplashActivity/SignInActivity leave it; the IM login of an earlier user ends first. */
    public static UserInfo signIn(Account account) throws Exception {
        EMClient.getInstance().logout(true);
        return TestHost.signIn(account);
    }

    /** Makes the two users friends through the server, as a request and its acceptance would. */
    static void befriend(Account a, Account b) throws Exception {
        ok(call("wolf.addFriend", "[{\"uid\":\"" + b.uid + "\"}]", a));
        ok(call("wolf.agree", "[{\"uid\":" + a.uid + "}]", b));
    }

    static JSONObject dataList0(JSONObject envelope) throws Exception {
        return ok(envelope).getJSONObject("value").getJSONArray("dataList").getJSONObject(0);
    }
}
