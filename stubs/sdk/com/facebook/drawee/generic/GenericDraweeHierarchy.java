// Stand-in for Fresco's GenericDraweeHierarchy: what a DraweeView shows around its image (progress bar, fade).
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;

public class GenericDraweeHierarchy {
    private final int fadeDuration;
    private final Drawable progressBarImage;

    GenericDraweeHierarchy(int fadeDuration, Drawable progressBarImage) {
        this.fadeDuration = fadeDuration;
        this.progressBarImage = progressBarImage;
    }

    /** Milliseconds the image takes to fade in. */
    public int getFadeDuration() {
        return fadeDuration;
    }

    /** Shown while the image loads, or null. */
    public Drawable getProgressBarImage() {
        return progressBarImage;
    }
}
