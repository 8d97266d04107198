// Stand-in for Fresco's ImageRequest: which image to fetch (see ImageRequestBuilder).
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequest {
    private final Uri sourceUri;
    private final boolean progressiveRenderingEnabled;

    ImageRequest(Uri sourceUri, boolean progressiveRenderingEnabled) {
        this.sourceUri = sourceUri;
        this.progressiveRenderingEnabled = progressiveRenderingEnabled;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    /** Whether partial images may be shown while a progressive JPEG loads (this pipeline decodes whole files). */
    public boolean getProgressiveRenderingEnabled() {
        return progressiveRenderingEnabled;
    }
}
