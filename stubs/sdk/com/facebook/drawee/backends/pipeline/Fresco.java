// Stand-in for Fresco's entry point (Fresco.initialize needs native code under the served library).
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;

public class Fresco {
    /**
     * Only the pipeline is set up; Fresco's also initializes SimpleDraweeView.
     */
    public static void initialize(Context context) {
        ImagePipelineFactory.initialize(context);
    }

    public static ImagePipeline getImagePipeline() {
        return ImagePipelineFactory.getInstance().getImagePipeline();
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder(getImagePipeline());
    }
}
