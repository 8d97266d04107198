// Stand-in for Fresco's CloseableStaticBitmap: a decoded still image (a Bitmap).
package com.facebook.imagepipeline.image;

import android.graphics.Bitmap;

public class CloseableStaticBitmap extends CloseableImage {
    private Bitmap bitmap;
    private final int width;
    private final int height;

    public CloseableStaticBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public synchronized Bitmap getUnderlyingBitmap() {
        return bitmap;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** The bitmap is not recycled: the pipeline's memory cache may still hand it out. */
    @Override
    public synchronized void close() {
        bitmap = null;
    }

    @Override
    public synchronized boolean isClosed() {
        return bitmap == null;
    }
}
