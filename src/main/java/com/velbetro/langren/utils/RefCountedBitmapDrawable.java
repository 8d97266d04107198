/*
 * Keeps two reference counts for one bitmap: one for views showing it and one for caches holding
 * it. The bitmap is recycled once both counts are at or below zero, but only if a cache has ever
 * retained it. Each retain or release changes a count under the object lock, then calls
 * recycleIfUnused. Example: cache +1, view +1, view -1 leaves the cache count at 1 and keeps the
 * bitmap; a further cache -1 recycles it.
 */
package com.velbetro.langren.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RefCountedBitmapDrawable extends BitmapDrawable {
    private int viewRefCount = 0;
    private int cacheRefCount = 0;
    /**
     * Stays true once set, so a bitmap only ever retained by views is never recycled here.
     */
    private boolean hasCacheRef;

    static final String TAG = "CountingBitmapDrawable";
    public RefCountedBitmapDrawable(Resources res, Bitmap tmp) {
        super(res, tmp);
    }
    public void retainCache(boolean shouldCache) {
        synchronized(this) {
            if (shouldCache) {
                cacheRefCount++;
                hasCacheRef = true;
            } else {
                cacheRefCount--;
            }
        }
        recycleIfUnused();
    }


    public void retainForView(boolean shouldRetain) {
        synchronized(this) {
            if (shouldRetain) {
                viewRefCount++;
            } else {
                viewRefCount--;
            }
        }
        recycleIfUnused();

    }

    private synchronized void recycleIfUnused() {
    	if (viewRefCount <= 0 && cacheRefCount <= 0 && hasCacheRef && isBitmapAlive()) {
            getBitmap().recycle();
        }
    }

    /**
     * Keeps the bitmap from being recycled twice and skips a drawable that has no bitmap.
     */
    private synchronized boolean isBitmapAlive() {
        Bitmap bitmap = getBitmap();
        if(bitmap == null || bitmap.isRecycled()){
            return false;
        }
        else{
            return true;
        }
    }
}
