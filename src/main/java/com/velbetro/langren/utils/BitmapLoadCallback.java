/*
 * Receives the result of an asynchronous image load, keyed by the image's Uri.
 */
package com.velbetro.langren.utils;

import android.net.Uri;

public interface BitmapLoadCallback<T> {
    void onSuccess(Uri imageUri, T bitmap);

    void onFailure(Uri imageUri, Throwable t);

    void onCancel(Uri imageUri);
}
