/*
 * Covers phone-and-password login on SignInActivity. The signIn helper builds the screen, fills
 * edit_user and edit_pwd and clicks tv_sign, leaving the caller to wait for the result. That
 * result is MainActivity for an account made by finishedAccount, FillActivity for one only
 * registered, or an error toast. Successful logins are checked through the prefs (current, uid,
 * the MD5 hex of the password, msession) and through AppState.currentUser.
 */
package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.click;
import static com.velbetro.langren.account.AccountTestSupport.latestToast;
import static com.velbetro.langren.account.AccountTestSupport.nextStarted;
import static com.velbetro.langren.account.AccountTestSupport.type;
import static com.velbetro.langren.account.AccountTestSupport.waitForStart;
import static com.velbetro.langren.account.AccountTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.FillActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.activity.SignInActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.utils.HashUtil;
import com.velbetro.langren.utils.PrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Phone and password login (SignInActivity tv_sign). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
    }

    /**
     * Returns without waiting, so each test chooses whether to wait for a screen or for a toast.
     */
    private SignInActivity signIn(String phone, String pwd) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.edit_user, phone);
        type(signIn, R.id.edit_pwd, pwd);
        click(signIn, R.id.tv_sign);
        return signIn;
    }

    @Test
    public void finishedAccountOpensMain() throws Exception {
        String phone = AccountTestSupport.newPhone();
        JSONObject account = AccountTestSupport.finishedAccount(phone, "secret1", "老狼");
        SignInActivity signIn = signIn(phone, "secret1");
        Intent toMain = waitForStart(MainActivity.class);
        assertTrue(signIn.isFinishing());
        // A dialog was shown during the login, and it is closed by the time MainActivity starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("exist", PrefUtil.getString(signIn, "current"));
        int uid = account.getJSONObject("user").getInt("id");
        assertEquals(uid, PrefUtil.getInt(signIn, "uid"));
        // The saved password is the MD5 hex of what was typed, not the plain text.
        assertEquals(HashUtil.md5Hex("secret1"), PrefUtil.getString(signIn, "pwd"));
        assertFalse(PrefUtil.getString(signIn, "msession").isEmpty());
        assertEquals(uid, AppState.currentUser.getId());
    }

    @Test
    public void newAccountOpensFill() throws Exception {
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.registerAccount(phone, "secret1");
        SignInActivity signIn = signIn(phone, "secret1");
        // An account that was only registered still signs in, but goes to FillActivity and stores
        // "fill" as current.
        Intent toFill = waitForStart(FillActivity.class);
        assertTrue(signIn.isFinishing());
        assertEquals("fill", PrefUtil.getString(signIn, "current"));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        String phone = AccountTestSupport.newPhone();
        AccountTestSupport.finishedAccount(phone, "secret1", "老狼");
        SignInActivity signIn = signIn(phone, "secret2");
        waitForToast("账号或者密码错误");
        assertFalse(signIn.isFinishing());
        // After the refusal, the dialog is closed, the screen stays open and nothing is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());

        // Emptying the password is refused before any request, so the toast is read straight away.
        type(signIn, R.id.edit_pwd, "");
        click(signIn, R.id.tv_sign);
        assertEquals("输入不能为空", latestToast());
    }

    @Test
    public void eyeTogglesPasswordVisibility() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        EditText pwd = signIn.findViewById(R.id.edit_pwd);
        type(signIn, R.id.edit_pwd, "secret1");
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(signIn, R.id.iv_look);
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // After the switch to plain text, the cursor is at the end of the text: 7 for "secret1".
        assertEquals(7, pwd.getSelectionEnd());
        click(signIn, R.id.iv_look);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
