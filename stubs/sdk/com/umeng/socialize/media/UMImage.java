// Stand-in for Umeng share's UMImage: an image (here a drawable resource) attached to a share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final int resourceId;

    public UMImage(Context context, int resourceId) {
        this.resourceId = resourceId;
    }
}
