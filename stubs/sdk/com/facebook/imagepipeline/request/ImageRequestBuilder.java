// Stand-in for Fresco's ImageRequestBuilder.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {
    private final Uri sourceUri;
    private boolean progressiveRenderingEnabled;

    private ImageRequestBuilder(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequestBuilder setProgressiveRenderingEnabled(boolean enabled) {
        progressiveRenderingEnabled = enabled;
        return this;
    }

    /**
     * A null source still builds here, whereas Fresco's build throws.
     */
    public ImageRequest build() {
        return new ImageRequest(sourceUri, progressiveRenderingEnabled);
    }
}
