// Stand-in for Fresco's GenericDraweeHierarchyBuilder.
package com.facebook.drawee.generic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class GenericDraweeHierarchyBuilder {
    private int fadeDuration = 300;
    private Drawable progressBarImage;

    public GenericDraweeHierarchyBuilder(Resources resources) {
    }

    public GenericDraweeHierarchyBuilder setFadeDuration(int fadeDuration) {
        this.fadeDuration = fadeDuration;
        return this;
    }

    public GenericDraweeHierarchyBuilder setProgressBarImage(Drawable progressBarImage) {
        this.progressBarImage = progressBarImage;
        return this;
    }

    public GenericDraweeHierarchy build() {
        return new GenericDraweeHierarchy(fadeDuration, progressBarImage);
    }
}
