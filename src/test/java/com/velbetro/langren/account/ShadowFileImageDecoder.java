/*
 * Registers with Robolectric as the ImageDecoder shadow for SDK 31 and up, replacing only the
 * file-descriptor form of nCreate. It reads every remaining byte from the descriptor and passes
 * them to the inherited byte-array nCreate, with offset 0 and the full count.
 */
package com.velbetro.langren.account;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host part only: Robolectric's legacy ImageDecoder shadow lacks the SDK 31+ form of the native
 * nCreate(FileDescriptor, long, boolean, Source), so a phone's ImageView.setImageURI(file://...) decodes
 * nothing there. This reads the file and hands its bytes to the shadow's byte-array form.
 */
@Implements(value = ImageDecoder.class, minSdk = 31, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        byte[] bytes = new FileInputStream(fd).readAllBytes();
        // The length argument goes unused; the number of bytes actually read sets the size passed
        // on.
        return ShadowImageDecoder.nCreate(bytes, 0, bytes.length, preferAnimation, src);
    }
}
