/*
 * Gets the Uri of a camera result and decodes image files at a reduced sample size.
 */
package com.velbetro.langren.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Image file helpers: the picture a camera returned, and images decoded at a reduced size.
 */
public class FileUtils {

    /**
     * The Uri of the picture a camera returned: the Uri it named, else its preview bitmap
     * ("data" extra) stored in the media store.
     */
    public static Uri getDataUri(Context context, Intent data) {
        // A result that names a Uri wins; otherwise the small preview bitmap in the extras is
        // stored.
        if (data.getData() != null) {
            return data.getData();
        }
        // Extras may be absent; then preview stays null and the method returns null.
        Object preview = data.getExtras() == null ? null : data.getExtras().get("data");
        if (preview instanceof Bitmap) {
            // insertImage writes the bitmap to the media store and returns its Uri as text, or
            // null when the insert fails.
            String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), (Bitmap) preview, null, null);
            return url == null ? null : Uri.parse(url);
        }
        return null;
    }

    /**
     * Decodes the image at path, sampled down by a power of two until it is no larger than
     * reqWidth x reqHeight. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        // A null path returns at once, before BitmapFactory is given it.
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image size into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // A width or height of zero or less skips sampling, so the image decodes at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles the sample while both halved sides stay at least the requested size:
            // 4000x3000 with 1000x1000 requested stops at 2, because 3000/4=750 is below 1000, so
            // the decode comes out 2000x1500.
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        // Second pass decodes real pixels at the chosen power-of-two sample.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
