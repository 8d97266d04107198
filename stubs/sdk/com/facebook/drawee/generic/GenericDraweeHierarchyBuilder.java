// Stand-in for Fresco's GenericDraweeHierarchyBuilder.
package com.facebook.drawee.generic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class GenericDraweeHierarchyBuilder {
    private Drawable progressBarImage;

    public GenericDraweeHierarchyBuilder(Resources resources) {
    }

    /** The plain view shows the image at once, with no fade. */
    public GenericDraweeHierarchyBuilder setFadeDuration(int fadeDuration) {
        return this;
    }

    public GenericDraweeHierarchyBuilder setProgressBarImage(Drawable progressBarImage) {
        this.progressBarImage = progressBarImage;
        return this;
    }

    public GenericDraweeHierarchy build() {
        return new GenericDraweeHierarchy(progressBarImage);
    }
}
