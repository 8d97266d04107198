/*
 * Adds static helpers for the account screens on top of TestHost. type and click drive views by
 * id, and print walks a screen's view tree. registerAccount runs the full client flow (vCode, code
 * read back from the server fixture, reg, then login), while finishedAccount jumps straight to a
 * filled profile. Both return the login value, from which tests take msession and user.
 */
package com.velbetro.langren.account;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.velbetro.langren.TestHost;
import com.velbetro.langren.utils.HashUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the account tests share beyond TestHost: typing and clicking on a screen, printing what a screen
 * shows, and accounts made through the server's own register and login calls before a test's screens run.
 */
final class AccountTestSupport extends TestHost {

    private AccountTestSupport() {
    }

    /** Prints what a screen shows: its name and the text of each shown TextView (the README's start command). */
    static void print(Activity activity) {
        StringBuilder shown = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        // Walks breadth-first from the decor view. ViewGroups are expanded and only non-group
        // TextViews, including Buttons and EditTexts, add text.
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            } else if (view instanceof android.widget.TextView && view.isShown()) {
                // isShown was checked above, so this view and all its ancestors are visible; empty
                // texts are skipped.
                CharSequence text = ((android.widget.TextView) view).getText();
                if (text.length() > 0) {
                    shown.append(" | ").append(text);
                }
            }
        }
        System.out.println(shown);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        // performClick would fire even on a hidden view, so visibility is asserted first.
        assertTrue("view is shown", v.isShown());
        v.performClick();
    }

    // ---- the server as another client would call it (to prepare accounts) ----

    /** Registers a phone account through the server (code, then reg) and returns its login value. */
    static JSONObject registerAccount(String phone, String pwd) throws Exception {
        // The reply is ignored; the code is read back from the server fixture instead.
        call("wolf.vCode", "[{\"userName\":\"" + phone + "\"}]", null, 0);
        String code = server().lastCode(phone);
        // The password is sent as its MD5 hex, the same form login sends.
        JSONObject reg = call("wolf.reg", "[{\"userName\":\"" + phone + "\",\"pwd\":\"" + HashUtil.md5Hex(pwd)
                + "\",\"vcode\":\"" + code + "\"}]", null, 0);
        // Only value.code is checked here, not the outer envelope code.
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
        // The uid addUser returns is dropped; callers take it from the login value's user.
        server().addUser(phone, pwd, nick);
        return login(phone, pwd);
    }

    static JSONArray dataList(JSONObject envelope) throws Exception {
        return envelope.getJSONObject("value").getJSONArray("dataList");
    }
}
