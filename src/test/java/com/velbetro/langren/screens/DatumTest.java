/*
 * Tests editing one's own profile. Nick and sign go through ModifyActivity, which is started for a
 * result, driven, and whose result is handed back. Sex and region are set through a NumberPicker
 * dialog. The avatar is picked, then cropped into a file whose path the crop intent carries.
 * Nothing reaches the server until the submit button, which appears only after an edit. The saved
 * user is then read back with wolf.getUser and compared, and the page is reopened. Two more tests
 * cover a crop that wrote no file and an update refused because the session timed out.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.call;
import static com.velbetro.langren.screens.ScreensTestSupport.dataList0;
import static com.velbetro.langren.screens.ScreensTestSupport.newAccount;
import static com.velbetro.langren.screens.ScreensTestSupport.signIn;
import static com.velbetro.langren.screens.ScreensTestSupport.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.DatumActivity;
import com.velbetro.langren.activity.ModifyActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.TestHost.Account;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Own profile: avatar (pick, crop, upload), nick and sign through ModifyActivity (empty refused), sex
 * and region; saved to the server and shown after a reload.
 */
@RunWith(RobolectricTestRunner.class)
public class DatumTest {

    /**
     * The signed-in account whose profile is edited and read back.
     */
    private Account me;

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.prepareHost();
        me = newAccount("me");
        signIn(me);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Edits one field through ModifyActivity and hands its result back to the profile page. */
    private static void modify(DatumActivity datum, int row, int code, String label, String value) {
        datum.findViewById(row).performClick();
        // The row must start ModifyActivity with the field's request code; the started intent is
        // reused to build it.
        ShadowActivity.IntentForResult started = shadowOf(datum).getNextStartedActivityForResult();
        assertEquals(ModifyActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(code, started.requestCode);
        ModifyActivity modify = Robolectric.buildActivity(ModifyActivity.class, started.intent).setup().get();
        assertEquals(label, text(modify, R.id.tv_des));

        // Submitting while the field is empty leaves ModifyActivity open.
        modify.findViewById(R.id.btn_submit).performClick();
        assertFalse("an empty field is refused", modify.isFinishing());

        ((EditText) modify.findViewById(R.id.et_modify)).setText(value);
        modify.findViewById(R.id.btn_submit).performClick();
        assertTrue(modify.isFinishing());
        // ModifyActivity returns the request code as its result code, and that result is passed
        // back to the profile page.
        assertEquals(code, shadowOf(modify).getResultCode());
        shadowOf(datum).receiveResult(started.intent, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
    }

    private static void pick(DatumActivity datum, int row, int index) {
        datum.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(index);
        dialog.findViewById(R.id.btn_ensure).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Picks a picture and lets the crop write it; returns the cropped file. */
    private static File cropAvatar(DatumActivity datum, boolean cropWritesFile) throws Exception {
        datum.findViewById(R.id.rl_img).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(datum).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The pick returns a content Uri, which must lead to a crop request.
        shadowOf(datum).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(datum).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop target is read from EXTRA_OUTPUT; writing a 50×50 JPEG there stands in for the
        // crop, and skipping it leaves no file.
        File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (cropWritesFile) {
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
        }
        // The crop result carries no data, so the page has to use the output path it chose.
        shadowOf(datum).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        return out;
    }

    @Test
    public void everyEditIsSavedToTheServerAndShownAfterAReload() throws Exception {
        DatumActivity datum = Robolectric.buildActivity(DatumActivity.class).setup().get();
        assertEquals("me", text(datum, R.id.tv_userName));
        // The submit button stays hidden until a field changes.
        assertEquals(View.GONE, datum.findViewById(R.id.btn_submit).getVisibility());

        // The quotes in the nick check that it survives the request and reply intact.
        modify(datum, R.id.rl_userName, DatumActivity.REQUEST_NICK, "换个名称，换个心情", "Wolf \"King\"");
        modify(datum, R.id.rl_sign, DatumActivity.REQUEST_SIGN, "签名", "hunt at night");
        pick(datum, R.id.rl_sex, 1);
        pick(datum, R.id.rl_city, 19);
        File avatar = cropAvatar(datum, true);
        assertEquals("Wolf \"King\"", text(datum, R.id.tv_userName));
        assertEquals("hunt at night", text(datum, R.id.tv_sign));
        assertEquals("女", text(datum, R.id.tv_sex));
        assertEquals("广东", text(datum, R.id.tv_city));
        assertEquals(View.VISIBLE, datum.findViewById(R.id.btn_submit).getVisibility());

        datum.findViewById(R.id.btn_submit).performClick();
        // Taken right after the click; it must be showing and close once the success toast
        // appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitForToast("编辑成功");
        assertFalse(progress.isShowing());

        JSONObject saved = dataList0(call("wolf.getUser", "[{\"id\":" + me.uid + "}]", me));
        assertEquals("Wolf \"King\"", saved.getString("nick"));
        assertEquals("hunt at night", saved.getString("sign"));
        assertEquals(1, saved.getInt("sex"));
        assertEquals("广东", saved.getString("region"));
        String img = saved.getString("img");
        // The saved image URL is served by the test server, and its bytes must equal the cropped
        // file exactly.
        assertTrue(img, img.startsWith(ScreensTestSupport.server().baseUrl()));
        try (Response got = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().url(img).build()).execute()) {
            assertArrayEquals("the uploaded avatar", Files.readAllBytes(avatar.toPath()), got.body().bytes());
        }
        // The signed-in user in AppState is updated with the new nick and image URL.
        assertEquals("Wolf \"King\"", AppState.currentUser.getNick());
        assertEquals(img, AppState.currentUser.getImg());

        // A new page loads from the server, so matching texts show that the edits were saved, not
        // just displayed.
        DatumActivity again = Robolectric.buildActivity(DatumActivity.class).setup().get();
        assertEquals("Wolf \"King\"", text(again, R.id.tv_userName));
        assertEquals("hunt at night", text(again, R.id.tv_sign));
        assertEquals("女", text(again, R.id.tv_sex));
        assertEquals("广东", text(again, R.id.tv_city));
    }

    @Test
    public void aCropThatWroteNoFileStillSavesTheRestAndClosesTheProgress() throws Exception {
        DatumActivity datum = Robolectric.buildActivity(DatumActivity.class).setup().get();
        cropAvatar(datum, false);
        modify(datum, R.id.rl_userName, DatumActivity.REQUEST_NICK, "换个名称，换个心情", "nocrop");

        datum.findViewById(R.id.btn_submit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForToast("编辑成功");
        assertFalse(progress.isShowing());
        JSONObject saved = dataList0(call("wolf.getUser", "[{\"id\":" + me.uid + "}]", me));
        assertEquals("nocrop", saved.getString("nick"));
        // With no cropped file, nothing is uploaded and the image stays empty, yet the nick is
        // still saved.
        assertEquals("", saved.getString("img"));
    }

    @Test
    public void aRefusedUpdateClosesTheProgressWithAnError() throws Exception {
        DatumActivity datum = Robolectric.buildActivity(DatumActivity.class).setup().get();
        modify(datum, R.id.rl_userName, DatumActivity.REQUEST_NICK, "换个名称，换个心情", "refused");
        // The session timed out: code, msg and value code of the update reply all tell of failure.
        ScreensTestSupport.saveSession(me.uid, me.sid + "-timed-out");
        // The cached session headers are cleared so the update goes out with the timed-out
        // session.
        RequestManager.getInstance().clearSessionHeaders();

        datum.findViewById(R.id.btn_submit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitForToast("提交失败");
        assertFalse(progress.isShowing());
        // The refused update leaves the nick on the server unchanged.
        assertEquals("me", dataList0(call("wolf.getUser", "[{\"id\":" + me.uid + "}]", me)).getString("nick"));
    }
}
