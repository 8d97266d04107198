// Stand-in for Fresco's GenericDraweeHierarchy: what a DraweeView shows around its image (a progress bar).
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;

public class GenericDraweeHierarchy {
    private final Drawable progressBarImage;

    GenericDraweeHierarchy(Drawable progressBarImage) {
        this.progressBarImage = progressBarImage;
    }

    /** Shown while the image loads, or null. */
    public Drawable getProgressBarImage() {
        return progressBarImage;
    }
}
