// Stand-in for Fresco's PipelineDraweeControllerBuilder.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class PipelineDraweeControllerBuilder {
    private final ImagePipeline pipeline;
    private ImageRequest imageRequest;
    private ControllerListener<? super ImageInfo> controllerListener;
    private DraweeController oldController;

    PipelineDraweeControllerBuilder(ImagePipeline pipeline) {
        this.pipeline = pipeline;
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        imageRequest = uri == null ? null : ImageRequestBuilder.newBuilderWithSource(uri).build();
        return this;
    }

    public PipelineDraweeControllerBuilder setUri(String uri) {
        return setUri(uri == null || uri.isEmpty() ? null : Uri.parse(uri));
    }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
        return this;
    }

    public PipelineDraweeControllerBuilder setControllerListener(ControllerListener<? super ImageInfo> listener) {
        controllerListener = listener;
        return this;
    }

    public PipelineDraweeControllerBuilder setOldController(DraweeController oldController) {
        this.oldController = oldController;
        return this;
    }

    /** The old controller is reused when it already shows the same image with the same listener. */
    public PipelineDraweeController build() {
        // Fresco's builder reuses any old PipelineDraweeController, reinitializing it with the new
        // request. This stub reuses it only for the same URI and the same listener, and then
        // returns it unchanged, with no new fetch.
        if (oldController instanceof PipelineDraweeController
                && ((PipelineDraweeController) oldController).shows(imageRequest, controllerListener)) {
            return (PipelineDraweeController) oldController;
        }
        return new PipelineDraweeController(pipeline, imageRequest, controllerListener);
    }
}
