/*
 * Drives the password screens through Robolectric, with each test creating its own phone number
 * and account through AccountTestSupport and then typing into views and clicking as a user would.
 * The forgotten-password path goes from SignInActivity to RetrievePwdActivity, which passes the
 * typed phone and tm=1 on to ResetActivity. The change path builds ResetActivity directly with
 * tm=0, after placing a session and uid in the prefs. Both paths end in assertLoginOpensMain,
 * which proves a fresh login with the new password reaches MainActivity. The tests share no
 * fields, so their order does not matter.
 */
package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.click;
import static com.velbetro.langren.account.AccountTestSupport.latestToast;
import static com.velbetro.langren.account.AccountTestSupport.nextStarted;
import static com.velbetro.langren.account.AccountTestSupport.server;
import static com.velbetro.langren.account.AccountTestSupport.type;
import static com.velbetro.langren.account.AccountTestSupport.waitForStart;
import static com.velbetro.langren.account.AccountTestSupport.waitForToast;
import static com.velbetro.langren.account.AccountTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.ResetActivity;
import com.velbetro.langren.activity.RetrievePwdActivity;
import com.velbetro.langren.activity.SignInActivity;
import com.velbetro.langren.utils.HashUtil;
import com.velbetro.langren.utils.PrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Forgotten password (tv_forget -> RetrievePwdActivity -> ResetActivity tm=1) and change of password (tm=0). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
    }

    /**
     * Builds a new SignInActivity instead of reusing an earlier screen, so the check depends only
     * on the credentials passed in. It passes only when waitForStart sees MainActivity started
     * after tv_sign is clicked.
     */
    private void assertLoginOpensMain(String phone, String pwd) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.edit_user, phone);
        type(signIn, R.id.edit_pwd, pwd);
        click(signIn, R.id.tv_sign);
        waitForStart(MainActivity.class);
    }

    /**
     * Reaches RetrievePwdActivity through tv_forget and builds it from the captured intent, so any
     * extras SignInActivity adds reach it. The class-name assertion stops the test here if the
     * link opens some other screen.
     */
    private RetrievePwdActivity openRetrieve() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(signIn, R.id.tv_forget);
        Intent toRetrieve = nextStarted();
        assertEquals(RetrievePwdActivity.class.getName(), toRetrieve.getComponent().getClassName());
        return Robolectric.buildActivity(RetrievePwdActivity.class, toRetrieve).setup().get();
    }

    /**
     * Full forgotten-password flow: ask for a code, type it, land on ResetActivity with tm=1 and
     * the typed phone, set a new password, then log in with it.
     */
    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.finishedAccount(phone, "secret1", "老狼");
        RetrievePwdActivity retrieve = openRetrieve();
        type(retrieve, R.id.et_userName, phone);
        click(retrieve, R.id.btn_proving);
        waitForToast("已发送验证码，请稍等");
        // Once the send is confirmed by the toast, btn_proving must be disabled.
        assertFalse(((Button) retrieve.findViewById(R.id.btn_proving)).isEnabled());

        // The code is read from server().lastCode for this phone, because the test has no SMS to
        // read.
        type(retrieve, R.id.et_proving, server().lastCode(phone));
        click(retrieve, R.id.btn_next);
        Intent toReset = waitForStart(ResetActivity.class);
        assertTrue(retrieve.isFinishing());
        assertEquals(1, toReset.getIntExtra("tm", 0));
        assertEquals(phone, toReset.getStringExtra("userName"));

        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, toReset).setup().get();
        assertEquals("设置新密码", ((TextView) reset.findViewById(R.id.tv_title)).getText().toString());
        // With tm=1 the old-password field must not be shown, and the title reads the
        // set-new-password text.
        assertFalse(reset.findViewById(R.id.et_oldPwd).isShown());
        type(reset, R.id.et_pwd, "newpass12");
        type(reset, R.id.et_addPwd, "newpass12");
        click(reset, R.id.btn_reset);
        waitForToast("修改成功");
        assertTrue(reset.isFinishing());

        assertLoginOpensMain(phone, "newpass12");
    }

    @Test
    public void wrongSmsCodeOpensNoResetScreen() throws Exception {
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.finishedAccount(phone, "secret1", "老狼");
        RetrievePwdActivity retrieve = openRetrieve();
        type(retrieve, R.id.et_userName, phone);
        click(retrieve, R.id.btn_next);
        // An empty code is refused before any reply is needed, so the toast is read at once with
        // latestToast rather than waited for.
        assertEquals("验证码输入不能为空", latestToast());
        click(retrieve, R.id.btn_proving);
        waitForToast("已发送验证码，请稍等");
        String code = server().lastCode(phone);
        // Picks a code sure to differ from the real one: if the real code is 000000 it types
        // 111111, otherwise it types 000000.
        type(retrieve, R.id.et_proving, code.equals("000000") ? "111111" : "000000");
        click(retrieve, R.id.btn_next);
        // The reply is read and nothing opens.
        long until = System.currentTimeMillis() + 1000;
        // There is no toast to wait for here, so the test lets a second of wall-clock time pass
        // before asserting that nothing started. A check made straight away could pass before the
        // reply was handled.
        waitUntil("a second", () -> System.currentTimeMillis() > until);
        assertNull(nextStarted());
        assertFalse(retrieve.isFinishing());
    }

    @Test
    public void codeAskedForEarlierOpensResetForTheTypedPhone() throws Exception {
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.finishedAccount(phone, "secret1", "老狼");
        // The code was sent on an earlier visit; this screen sends no new one.
        AccountTestSupport.call("wolf.vCode", "[{\"userName\":\"" + phone + "\"}]", null, 0);
        RetrievePwdActivity retrieve = openRetrieve();
        type(retrieve, R.id.et_userName, phone);
        type(retrieve, R.id.et_proving, server().lastCode(phone));
        click(retrieve, R.id.btn_next);
        Intent toReset = waitForStart(ResetActivity.class);
        // The userName extra carries the phone typed on this screen.
        assertEquals(phone, toReset.getStringExtra("userName"));
    }

    @Test
    public void changedPasswordIsAcceptedByTheNextLogin() throws Exception {
        String phone = AccountTestSupport.newPhone();
        JSONObject account = AccountTestSupport.finishedAccount(phone, "secret1", "老狼");
        // Signed in as the app leaves it (a session in the prefs); My -> rl_security opens tm=0.
        PrefUtil.putString(org.robolectric.RuntimeEnvironment.getApplication(), "msession", account.getString("msession"));
        // The uid comes from the account's user.id, so it matches the session stored above.
        PrefUtil.putInt(org.robolectric.RuntimeEnvironment.getApplication(), "uid", account.getJSONObject("user").getInt("id"));
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ResetActivity.class).putExtra("tm", 0);
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
        assertTrue(reset.findViewById(R.id.et_oldPwd).isShown());

        // A wrong old password with a valid new pair gets past the local checks and is refused in
        // the reply, hence the waited toast. The new-password fields stay filled, so the retry
        // only changes et_oldPwd.
        type(reset, R.id.et_oldPwd, "wrongold");
        type(reset, R.id.et_pwd, "newpass12");
        type(reset, R.id.et_addPwd, "newpass12");
        click(reset, R.id.btn_reset);
        waitForToast("操作失败");

        type(reset, R.id.et_oldPwd, "secret1");
        click(reset, R.id.btn_reset);
        waitForToast("修改成功");
        // After a successful change, the prefs hold the MD5 hex of the new password, the same form
        // SignInTest checks after a login.
        assertEquals(HashUtil.md5Hex("newpass12"), PrefUtil.getString(reset, "pwd"));

        assertLoginOpensMain(phone, "newpass12");
    }

    /**
     * No account or session is set up, because every case is expected to be refused before any
     * request, so each toast is read straight away.
     */
    @Test
    public void newPasswordRules() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ResetActivity.class).putExtra("tm", 0);
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
        type(reset, R.id.et_oldPwd, "secret1");
        // Each row holds the new password, its repeat and the expected toast. The order shows
        // which check wins: empty, mismatch, length (5 and 16 characters both fail), characters (a
        // space fails), then equality with et_oldPwd ("secret1").
        String[][] cases = {
                {"", "", "输入不能空"},
                {"abcdef", "abcdeg", "两次输入不一致"},
                {"abcde", "abcde", "密码长度不够"},
                {"abcdefghijklmnop", "abcdefghijklmnop", "密码长度不够"},
                {"abc def", "abc def", "输入密码不符合要求"},
                {"secret1", "secret1", "新密码不能和旧密码一致"},
        };
        for (String[] c : cases) {
            type(reset, R.id.et_pwd, c[0]);
            type(reset, R.id.et_addPwd, c[1]);
            click(reset, R.id.btn_reset);
            // The assertion message names the pair, so a failing row can be told apart from the
            // others.
            assertEquals(c[0] + "/" + c[1], c[2], latestToast());
        }
        // 6 and 15 characters are the bounds the length check allows; the character rule allows them too.
        assertTrue(ResetActivity.isValidPassword("abc123"));
        assertTrue(ResetActivity.isValidPassword("abcdefghij12345"));
    }
}
