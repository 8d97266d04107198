/*
 * Decodes an image sampled to roughly the requested size and rotates it upright using its EXIF
 * orientation.
 */
package com.velbetro.langren.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Decodes a photo at a reduced size, turned upright as its EXIF orientation says.
 */
public class BitmapUtil {

    public static Bitmap decodeScaleImage(String path, int width, int height) {
        Bitmap bitmap = FileUtils.decodeSampledBitmap(path, width, height);
        // A missing or undecodable file gives null here, before any EXIF read is tried.
        if (bitmap == null) {
            return null;
        }
        int degree = 0;
        try {
            // The EXIF tag is read from the file again, not from the bitmap; a read error leaves
            // degree at 0 and the decoded image is returned as it is.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                // Any other orientation value also leaves degree at 0, so the image comes back
                // unturned.
                degree = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // No rotation is needed, so the decoded bitmap is returned without making a copy.
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Builds a new rotated bitmap with filtering on; for 90 or 270 degrees the sides swap, so
        // a 400x300 decode comes back 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
