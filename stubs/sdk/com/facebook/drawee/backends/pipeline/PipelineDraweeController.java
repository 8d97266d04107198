// Stand-in for Fresco's PipelineDraweeController: fetches its request through the ImagePipeline and shows
// the bitmap in the attached DraweeView on the main thread; a failed fetch is retried by onClick.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.concurrent.atomic.AtomicInteger;

public class PipelineDraweeController implements DraweeController {
    private static final AtomicInteger ids = new AtomicInteger();

    private final String id = "controller_" + ids.incrementAndGet();
    private final ImagePipeline pipeline;
    private final ImageRequest imageRequest;
    private final ControllerListener<? super ImageInfo> listener;
    private DraweeView view;
    private DataSource<CloseableReference<CloseableImage>> dataSource;
    private boolean failed;

    PipelineDraweeController(ImagePipeline pipeline, ImageRequest imageRequest, ControllerListener<? super ImageInfo> listener) {
        this.pipeline = pipeline;
        this.imageRequest = imageRequest;
        this.listener = listener;
    }

    boolean shows(ImageRequest request, ControllerListener<? super ImageInfo> listener) {
        Uri mine = imageRequest == null ? null : imageRequest.getSourceUri();
        Uri theirs = request == null ? null : request.getSourceUri();
        return this.listener == listener && (mine == null ? theirs == null : mine.equals(theirs));
    }

    @Override
    public void onAttach(DraweeView view) {
        this.view = view;
        submit();
    }

    @Override
    public void onDetach() {
        view = null;
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    /** Tap to retry: fetches again after a failure; returns whether it did. */
    public boolean onClick() {
        if (!failed || view == null) {
            return false;
        }
        submit();
        return true;
    }

    private void submit() {
        failed = false;
        if (imageRequest == null) {
            return;
        }
        final DataSource<CloseableReference<CloseableImage>> source = pipeline.fetchDecodedImage(imageRequest, this);
        dataSource = source;
        source.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> result) {
                if (result != dataSource) {
                    return;
                }
                // A null result is passed to the listener as a final image and clears failed.
                // Fresco's controller reports a finished null result as a failure.
                CloseableReference<CloseableImage> reference = result.getResult();
                CloseableImage image = reference == null ? null : reference.get();
                if (image instanceof CloseableStaticBitmap && view != null) {
                    view.showImage(((CloseableStaticBitmap) image).getUnderlyingBitmap());
                }
                if (listener != null) {
                    listener.onFinalImageSet(id, image, null);
                }
                // The reference is closed as soon as the bitmap is shown. Fresco's controller
                // keeps it until the image is released.
                CloseableReference.closeSafely(reference);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> result) {
                if (result != dataSource) {
                    return;
                }
                failed = true;
                if (listener != null) {
                    listener.onFailure(id, result.getFailureCause());
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}
