/*
 * Exercises sign-up reached from the sign-in screen. openRegister follows tv_register, and
 * requestCode types the phone, clicks bt_proving and returns the code read from server(). The
 * tests then fill in the code and password and click iv_register. They check the FillActivity
 * start and the prefs it leaves, the refusals sent back for a wrong code or an existing account,
 * the local field checks whose toasts are read without waiting, and the agreement dialog opened
 * from a ClickableSpan. Each test takes its own number from AccountTestSupport.newPhone.
 */
package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.click;
import static com.velbetro.langren.account.AccountTestSupport.latestToast;
import static com.velbetro.langren.account.AccountTestSupport.nextStarted;
import static com.velbetro.langren.account.AccountTestSupport.server;
import static com.velbetro.langren.account.AccountTestSupport.type;
import static com.velbetro.langren.account.AccountTestSupport.waitForStart;
import static com.velbetro.langren.account.AccountTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.FillActivity;
import com.velbetro.langren.activity.RegisterActivity;
import com.velbetro.langren.activity.SignInActivity;
import com.velbetro.langren.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Sign-up by phone: SignInActivity -> tv_register -> RegisterActivity -> FillActivity. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
    }

    /**
     * Follows tv_register from a fresh SignInActivity and builds RegisterActivity from the
     * captured intent; the class-name check fails fast if a different screen opens.
     */
    private RegisterActivity openRegister() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        click(signIn, R.id.tv_register);
        Intent toRegister = nextStarted();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
    }

    /** bt_proving: the server sends the code and the button counts down. */
    private String requestCode(RegisterActivity register, String phone) throws Exception {
        type(register, R.id.et_userName, phone);
        click(register, R.id.bt_proving);
        waitForToast("已发送验证码，请稍等");
        String code = server().lastCode(phone);
        // Fails here when no code was recorded for the phone, rather than later when a null is
        // typed.
        assertNotNull(code);
        return code;
    }

    @Test
    public void registerSendsCodeRegistersLogsInAndOpensFill() throws Exception {
        RegisterActivity register = openRegister();
        String phone = AccountTestSupport.newPhone();
        String code = requestCode(register, phone);
        Button proving = register.findViewById(R.id.bt_proving);
        // Right after the send, the button is disabled and shows the 60-second countdown text.
        assertFalse(proving.isEnabled());
        assertEquals("60s后重新发送", proving.getText().toString());

        type(register, R.id.et_proving, code);
        type(register, R.id.et_pwd, "secret1");
        click(register, R.id.iv_register);
        Intent toFill = waitForStart(FillActivity.class);
        assertTrue(register.isFinishing());
        // Besides opening FillActivity, registering stores "fill" as current, a positive uid and a
        // non-empty msession, so the user is signed in.
        assertEquals("fill", PrefUtil.getString(register, "current"));
        assertTrue(PrefUtil.getInt(register, "uid") > 0);
        assertFalse(PrefUtil.getString(register, "msession").isEmpty());
    }

    @Test
    public void wrongCodeAndExistingAccountShowTheirMessages() throws Exception {
        RegisterActivity register = openRegister();
        String phone = AccountTestSupport.newPhone();
        String code = requestCode(register, phone);
        // Same trick as in PasswordTest: 111111 if the real code is 000000, otherwise 000000, so
        // the typed code is always wrong.
        String wrong = code.equals("000000") ? "111111" : "000000";
        type(register, R.id.et_proving, wrong);
        type(register, R.id.et_pwd, "secret1");
        click(register, R.id.iv_register);
        waitForToast("验证码错误");
        assertNull(nextStarted());
        // The countdown goes on; after 60 s the button can send again.
        Button proving = register.findViewById(R.id.bt_proving);
        assertFalse(proving.isEnabled());
        // idleFor moves the paused main looper's clock 61 seconds, one past the countdown, so the
        // test needs no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(proving.isEnabled());
        assertEquals("获取验证码", proving.getText().toString());

        String taken = AccountTestSupport.newPhone();
        // The number is registered beforehand, so this RegisterActivity works on an account that
        // already exists.
        AccountTestSupport.registerAccount(taken, "secret1");
        RegisterActivity again = openRegister();
        type(again, R.id.et_userName, taken);
        click(again, R.id.bt_proving);
        // The refusal may come at the code request or at registration. The wait accepts either
        // toast, and the branch below completes registration when the code was sent anyway.
        AccountTestSupport.waitUntil("an answer to the code request",
                () -> latestToast().equals("账号已经存在") || latestToast().equals("已发送验证码，请稍等"));
        if (!latestToast().equals("账号已经存在")) {
            type(again, R.id.et_proving, server().lastCode(taken));
            type(again, R.id.et_pwd, "secret1");
            click(again, R.id.iv_register);
            waitForToast("账号已经存在");
        }
        // In both branches no screen is opened for an existing account.
        assertNull(nextStarted());
    }

    @Test
    public void emptyFieldsShortPasswordAndShortPhoneAreRefused() throws Exception {
        RegisterActivity register = openRegister();
        // Each click adds one field and expects the next refusal. This shows the check order:
        // phone, password, code, then password length, where 5 characters fail.
        click(register, R.id.iv_register);
        assertEquals("手机号不能为空", latestToast());
        type(register, R.id.et_userName, AccountTestSupport.newPhone());
        click(register, R.id.iv_register);
        assertEquals("密码不能为空", latestToast());
        type(register, R.id.et_pwd, "12345");
        click(register, R.id.iv_register);
        assertEquals("验证码不能为空", latestToast());
        type(register, R.id.et_proving, "123456");
        click(register, R.id.iv_register);
        assertEquals("密码不能少于6位", latestToast());
        // A 7-digit number is refused by bt_proving, and the button stays enabled because nothing
        // was sent.
        type(register, R.id.et_userName, "1380000");
        click(register, R.id.bt_proving);
        assertEquals("请输入正确的手机号", latestToast());
        assertTrue(((Button) register.findViewById(R.id.bt_proving)).isEnabled());
    }

    @Test
    public void agreementOpensFromTheLinkAndCloses() {
        RegisterActivity register = openRegister();
        TextView agreement = register.findViewById(R.id.tv_agreement);
        Spanned text = (Spanned) agreement.getText();
        // The agreement text must hold exactly one clickable span. Its onClick is called directly,
        // as a tap on the link would call it.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(agreement);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.tv_des));
        // btn_determine inside the dialog closes it.
        dialog.findViewById(R.id.btn_determine).performClick();
        assertFalse(dialog.isShowing());
    }
}
