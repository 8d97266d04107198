/*
 * Drives FillActivity under Robolectric against the shared server. Every test starts from a newly
 * registered account whose session and uid are in prefs, with "current" set to "fill". The test
 * answers the activity's result requests by hand: a camera capture or gallery pick, each followed
 * by a crop whose output file the test writes itself. It then picks sex, city and nick and presses
 * bt_complete. The tests cover the order of validation toasts, the success path to MainActivity
 * with the profile and avatar stored on the server, and failures that close the progress dialog
 * and keep the form.
 */
package com.velbetro.langren.account;

import static com.velbetro.langren.account.AccountTestSupport.click;
import static com.velbetro.langren.account.AccountTestSupport.latestToast;
import static com.velbetro.langren.account.AccountTestSupport.type;
import static com.velbetro.langren.account.AccountTestSupport.waitForStart;
import static com.velbetro.langren.account.AccountTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.FillActivity;
import com.velbetro.langren.activity.MainActivity;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.PrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import javax.imageio.ImageIO;

/** Filling the profile of a new account (FillActivity), as Register and SignIn leave it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class FillTest {

    /**
     * Taken from the reg/login reply in setUp and compared with what the activity saves.
     */
    private int uid;

    @Before
    public void setUp() throws Exception {
        AccountTestSupport.prepareHost();
        JSONObject account = AccountTestSupport.registerAccount(AccountTestSupport.newPhone(), "secret1");
        uid = account.getJSONObject("user").getInt("id");
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "msession", account.getString("msession"));
        PrefUtil.putInt(RuntimeEnvironment.getApplication(), "uid", uid);
        // The success test expects this marker to become "exist"; the failure test expects it to
        // stay "fill".
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "current", "fill");
    }

    /** Answers the activity's last request for a result as the host app would. */
    private static Intent answer(Activity activity, String action, Intent data) {
        // Takes the next queued result request and consumes it. The action assertion catches a
        // queue that is out of step.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(action, request);
        assertEquals(action, request.intent.getAction());
        // Delivers RESULT_OK with data to onActivityResult, as if the other app had returned.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        return request.intent;
    }

    /** The crop app writes its 300x300 result to EXTRA_OUTPUT and returns. */
    private static byte[] crop(Activity activity, String content) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", request.intent.getAction());
        // Only outputX is checked, not outputY.
        assertEquals(300, request.intent.getIntExtra("outputX", 0));
        Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Seeded by the text's length, so "camera-cropped" (14) and "gallery-cropped-avatar" (22)
        // give different bytes; the text is not otherwise used.
        byte[] bytes = jpeg(content.length());
        // Writes to the path of the file Uri the activity put in EXTRA_OUTPUT.
        try (FileOutputStream os = new FileOutputStream(new File(out.getPath()))) {
            os.write(bytes);
        }
        // The result Intent is empty: the cropped image is only in the file the activity named.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return bytes;
    }

    /** A small real JPEG (its colour differs per seed), as a camera or the crop app writes. */
    private static byte[] jpeg(int seed) throws Exception {
        BufferedImage image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 30; y++) {
                // Each pixel mixes the seed with its coordinates, so different seeds produce
                // different pixels and different JPEG bytes.
                image.setRGB(x, y, 0x102030 * seed + x * 256 + y);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static Dialog pictureDialog(FillActivity fill) {
        click(fill, R.id.iv_picture);
        // getLatestDialog returns the most recent dialog in the whole process, so it is read right
        // after the click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void profileIsUploadedSavedReadBackAndMainOpens() throws Exception {
        // setup() runs the lifecycle through resume and makes the window visible, so the form's
        // views can be clicked.
        FillActivity fill = Robolectric.buildActivity(FillActivity.class).setup().get();

        // Camera: the shot goes to EXTRA_OUTPUT, then it is cropped in place.
        Dialog dialog = pictureDialog(fill);
        assertEquals("打开相机", ((Button) dialog.findViewById(R.id.bt_1)).getText().toString());
        dialog.findViewById(R.id.bt_1).performClick();
        assertFalse(dialog.isShowing());
        // Consumed by hand rather than through answer, because this result carries no data.
        ShadowActivity.IntentForResult shot = shadowOf(fill).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo where the activity asked for it, as a camera would.
        try (FileOutputStream os = new FileOutputStream(new File(photo.getPath()))) {
            os.write(jpeg(1));
        }
        // The data is null, so only the file in EXTRA_OUTPUT holds the photo.
        shadowOf(fill).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // This crop is later replaced: the server ends up holding the gallery crop's bytes, not
        // these.
        crop(fill, "camera-cropped");

        // Then the gallery: the picked image is cropped into a new file, which is the avatar.
        dialog = pictureDialog(fill);
        dialog.findViewById(R.id.bt_2).performClick();
        // The picked image comes back as a content Uri in the result's data.
        answer(fill, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        byte[] avatar = crop(fill, "gallery-cropped-avatar");
        assertNotNull(((ImageView) fill.findViewById(R.id.iv_picture)).getDrawable());

        click(fill, R.id.tv_nan);
        click(fill, R.id.bt_city);
        // The picker is set to index 1; the button and the saved region must then read 上海.
        Dialog city = ShadowDialog.getLatestDialog();
        ((NumberPicker) city.findViewById(R.id.numberPicker)).setValue(1);
        city.findViewById(R.id.btn_ensure).performClick();
        assertEquals("上海", ((Button) fill.findViewById(R.id.bt_city)).getText().toString());
        type(fill, R.id.et_userName, "小狼");

        click(fill, R.id.bt_complete);
        // Passes over any other started activities. The upload and update replies arrive on other
        // threads.
        waitForStart(MainActivity.class);
        assertTrue(fill.isFinishing());
        // The latest dialog at this point is the one shown while saving, and it must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("exist", PrefUtil.getString(fill, "current"));
        assertEquals(uid, AppState.currentUser.getId());
        assertEquals("小狼", AppState.currentUser.getNick());
        assertEquals(0, AppState.currentUser.getSex());
        assertEquals("上海", AppState.currentUser.getRegion());
        // The gift list arrives on its own after the save, so it is waited for rather than checked
        // at once.
        AccountTestSupport.waitUntil("gift list", () -> AppState.giftList != null && !AppState.giftList.isEmpty());

        // The server keeps the uploaded avatar and serves it back.
        String img = AppState.currentUser.getImg();
        // Downloads the avatar URL the profile holds and compares it byte for byte with the
        // gallery crop.
        try (InputStream in = new URL(img).openStream()) {
            assertArrayEquals(avatar, in.readAllBytes());
        }
        // What a restart reads: the saved prefs and the profile on the server.
        assertEquals(uid, PrefUtil.getUserInfo(fill).getId());
        // Read back with the session the activity left in prefs, which also shows that this
        // session still works.
        JSONObject user = AccountTestSupport.dataList(AccountTestSupport.call("wolf.getUser", "[{\"id\":" + uid + "}]",
                PrefUtil.getString(fill, "msession"), uid)).getJSONObject(0);
        assertEquals("小狼", user.getString("nick"));
        assertEquals(img, user.getString("img"));
    }

    @Test
    public void eachMissingFieldIsRefusedBeforeUpload() throws Exception {
        FillActivity fill = Robolectric.buildActivity(FillActivity.class).setup().get();
        click(fill, R.id.bt_complete);
        // The checks run in order: avatar, sex, region, nick. Each toast shows only once the
        // earlier fields are set.
        assertEquals("请选择上传头像", latestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pictureDialog(fill).findViewById(R.id.bt_2).performClick();
        answer(fill, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop(fill, "avatar");
        click(fill, R.id.bt_complete);
        assertEquals("请选择性别", latestToast());

        click(fill, R.id.tv_nv);
        click(fill, R.id.bt_complete);
        assertEquals("请选择地区", latestToast());

        click(fill, R.id.bt_city);
        // Confirming without moving the picker keeps its default value, which is enough to pass
        // the region check.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ensure).performClick();
        click(fill, R.id.bt_complete);
        assertEquals("给自己取个昵称", latestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedUploadOrUpdateClosesTheProgressAndKeepsTheForm() throws Exception {
        FillActivity fill = Robolectric.buildActivity(FillActivity.class).setup().get();
        pictureDialog(fill).findViewById(R.id.bt_2).performClick();
        answer(fill, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop(fill, "avatar");
        click(fill, R.id.tv_nv);
        click(fill, R.id.bt_city);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ensure).performClick();
        type(fill, R.id.et_userName, "小狼");

        // Nothing listens where the upload goes: it fails at the network level.
        String gateway = System.getProperty("gateway.url");
        int closedPort;
        // Binds an ephemeral port and closes it at once, leaving a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only the property changes; the test relies on the app reading it when the upload is
        // sent.
        System.setProperty("gateway.url", "http://localhost:" + closedPort + "/");
        click(fill, R.id.bt_complete);
        Dialog upload = ShadowDialog.getLatestDialog();
        // The dialog is captured right after the click, before the failure closes it.
        waitUntil("progress closed after the failed upload", () -> !upload.isShowing());

        // The upload goes through, then the server refuses the update (the session timed out).
        System.setProperty("gateway.url", gateway);
        // Clearing the cached headers makes the next requests carry this unknown session from
        // prefs.
        PrefUtil.putString(fill, "msession", "timed-out");
        RequestManager.getInstance().clearSessionHeaders();
        click(fill, R.id.bt_complete);
        Dialog update = ShadowDialog.getLatestDialog();
        waitUntil("progress closed after the refused update", () -> !update.isShowing());
        // The activity stays open and the marker is still "fill", so the filled form is kept for
        // another try.
        assertFalse(fill.isFinishing());
        assertEquals("fill", PrefUtil.getString(fill, "current"));
    }
}
