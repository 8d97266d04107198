// Stand-in for Fresco's BaseBitmapDataSubscriber: hands the fetched image's Bitmap to onNewResultImpl(Bitmap).
package com.facebook.imagepipeline.datasource;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;

public abstract class BaseBitmapDataSubscriber extends BaseDataSubscriber<CloseableReference<CloseableImage>> {
    @Override
    public void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
        if (!dataSource.isFinished()) {
            return;
        }
        CloseableReference<CloseableImage> reference = dataSource.getResult();
        Bitmap bitmap = null;
        if (reference != null && reference.get() instanceof CloseableStaticBitmap) {
            bitmap = ((CloseableStaticBitmap) reference.get()).getUnderlyingBitmap();
        }
        try {
            onNewResultImpl(bitmap);
        } finally {
            CloseableReference.closeSafely(reference);
        }
    }

    /** The decoded bitmap; it stays valid only during this call (copy it to keep it). */
    protected abstract void onNewResultImpl(Bitmap bitmap);
}
