/*
 * Robolectric tests that drive ImageActivity and ZoomActivity against the test host's server and
 * read back what they produce. An image is made as PNG bytes by png, uploaded by served to get the
 * URL the server hands out, and passed to ImageActivity by open under the "img" extra.
 * saveByLongPress then walks the long-press dialog, and the test reads the toast, takes the saved
 * path from it and decodes that file. ZoomActivity is instead given a local file path under
 * "headerUrl". Every test depends on setUp running prepareHost first.
 */
package com.velbetro.langren.screens;

import static com.velbetro.langren.screens.ScreensTestSupport.latestToast;
import static com.velbetro.langren.screens.ScreensTestSupport.server;
import static com.velbetro.langren.screens.ScreensTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.velbetro.langren.R;
import com.velbetro.langren.activity.ImageActivity;
import com.velbetro.langren.activity.ZoomActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Images: ImageActivity shows an image and saves it to a file; ZoomActivity shows a chat picture full size. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    @Before
    public void setUp() throws Exception {
        // ScreensTestSupport's version rather than TestHost's, so external storage also reports
        // mounted; the zoom test writes its picture into the app's external files directory.
        ScreensTestSupport.prepareHost();
    }

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG bytes. Only the size matters,
     * since the tests check it after decoding: png(64, 48) must come back 64 wide and 48 high. PNG
     * is lossless, so the quality 100 has no effect.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts an image on the server (as an avatar upload) and returns its URL. */
    private static String served(byte[] image) throws Exception {
        // A multipart form with one part named "file" holding the bytes as a.png of type
        // image/png, posted to the avatar upload path under the server's base URL.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.png", RequestBody.create(MediaType.parse("image/png"), image)).build();
        Request request = new Request.Builder().url(server().baseUrl() + "mobilegw/file/headUpload").post(body).build();
        // The 5-second read timeout stops a stalled server from hanging the test, and
        // try-with-resources closes the response. A reply without an "imgs" array, or with an
        // empty one, throws JSONException here.
        try (Response r = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build().newCall(request).execute()) {
            return new JSONObject(r.body().string()).getJSONArray("imgs").getString(0);
        }
    }

    private static ImageActivity open(String url) {
        // setup() takes the activity through create, start, resume and visible, so the page has
        // started loading the URL before the test inspects it.
        return Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("img", url)).setup().get();
    }

    private static void saveByLongPress(ImageActivity page) {
        // The long press opens the save dialog. getLatestDialog returns the most recently shown
        // dialog, so it is read straight after the press.
        page.findViewById(R.id.iv_img).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // findButton returns the first Button in depth-first order. The label check fails the test
        // if that first button is not the save button.
        Button save = findButton(dialog.getWindow().getDecorView());
        assertEquals("保存图片", save.getText().toString());
        save.performClick();
        // Returns only once the dialog has closed, so callers read the toast after the click has
        // been handled.
        waitUntil("the save", () -> !dialog.isShowing());
    }

    /**
     * Pre-order depth-first search over the view tree. It returns null when there is no Button at
     * all, in which case saveByLongPress fails with a NullPointerException on getText.
     */
    private static Button findButton(android.view.View v) {
        if (v instanceof Button) {
            return (Button) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = findButton(g.getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void theImageIsShownAndALongPressSavesItToAFile() throws Exception {
        ImageActivity page = open(served(png(64, 48)));
        ImageView image = page.findViewById(R.id.iv_img);
        // The image arrives asynchronously, so this polls until the view holds a BitmapDrawable,
        // meaning the fetched bitmap is displayed.
        waitUntil("the image", () -> image.getDrawable() instanceof BitmapDrawable);

        saveByLongPress(page);
        // The success toast is the fixed prefix followed by the file's path. Taking the substring
        // after the prefix leaves only the path, so the prefix plus /dir/a.png gives /dir/a.png.
        String toast = latestToast();
        assertTrue(toast, toast.startsWith("保存成功，保存到："));
        File saved = new File(toast.substring("保存成功，保存到：".length()));
        assertTrue(saved.isFile());
        // Decoding the file and checking 64×48 shows that the served image itself was written, not
        // just some file.
        Bitmap back = BitmapFactory.decodeFile(saved.getAbsolutePath());
        assertNotNull(back);
        assertEquals(64, back.getWidth());
        assertEquals(48, back.getHeight());
    }

    @Test
    public void anImageThatCannotBeFetchedIsNotSaved() throws Exception {
        // Nothing was uploaded under this path, so the image cannot be fetched. The long press
        // still offers saving, and the save must then report failure.
        ImageActivity page = open(server().baseUrl() + "files/none.png");
        saveByLongPress(page);
        assertEquals("保存失败", latestToast());
    }

    @Test
    public void theZoomPageShowsTheLocalPictureAndClosesOnReturn() throws Exception {
        // The external files directory may not exist yet. mkdirs creates it, and its false result
        // when the directory already exists is ignored.
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        File picture = new File(dir, "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png(30, 20));
        }
        // "headerUrl" carries a plain absolute file path here, not a web URL.
        ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class,
                new Intent().putExtra("headerUrl", picture.getAbsolutePath())).setup().get();
        ImageView photo = zoom.findViewById(R.id.iv_spot);
        waitUntil("the picture", () -> photo.getDrawable() instanceof BitmapDrawable);
        // A width of 30 can only come from the picture written above.
        assertEquals(30, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        zoom.findViewById(R.id.iv_return).performClick();
        assertTrue(zoom.isFinishing());

        // Without any extra the page shows the load-failure toast but does not finish itself.
        ZoomActivity empty = Robolectric.buildActivity(ZoomActivity.class, new Intent()).setup().get();
        assertEquals("加载失败", latestToast());
        assertFalse(empty.isFinishing());
    }
}
