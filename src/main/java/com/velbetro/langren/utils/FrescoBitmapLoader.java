/*
 * Loads a decoded Bitmap for a URL through Fresco's image pipeline and passes a private copy to a
 * BitmapLoadCallback. loadBitmap parses the URL and calls fetchBitmap, which subscribes to the
 * pipeline's data source with handlers run on the UI thread. A successful frame is copied there
 * and handed to the single background executor, which posts onSuccess back to the main looper.
 * Failure and cancellation go straight to the callback. All loads on one instance share that
 * executor, so successes are delivered in the order their copies were queued.
 */
package com.velbetro.langren.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

//fresco的帮助类，取bitmap
public class FrescoBitmapLoader {
  /**
   * Single worker thread, so queued delivery tasks run one at a time in the order they were
   * submitted.
   */
  private ExecutorService executor;
  private static FrescoBitmapLoader instance;

  public FrescoBitmapLoader() {
    this.executor = Executors.newSingleThreadExecutor();
  }

  /**
   * Creates the shared instance lazily on the first call. The public constructor still allows
   * separate instances, each with its own worker thread.
   */
  public static FrescoBitmapLoader getInstance() {
    if (instance == null) {
      instance = new FrescoBitmapLoader();
    }

    return instance;
  }

  public final void loadBitmap(String url, final BitmapLoadCallback<Bitmap> callback) {
    // A null or empty url is ignored, and no callback method is called.
    if (!TextUtils.isEmpty(url)) {
      try {
        fetchBitmap(Uri.parse(url), callback);
      } catch (Exception e) {
        e.printStackTrace();

        // Only exceptions thrown while building the request and subscribing land here; load errors
        // arrive later through onFailureImpl.
        callback.onFailure(Uri.parse(url), e);
      }
    }
  }

  private void fetchBitmap(final Uri uri, final BitmapLoadCallback<Bitmap> callback)
      throws Exception {
    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
    DataSource<CloseableReference<CloseableImage>> dataSource = ImagePipelineFactory.getInstance()
        .getImagePipeline()
        .fetchDecodedImage(imageRequest, null);

    // UiThreadImmediateExecutorService makes the three handlers below run on the main thread.
    dataSource.subscribe(new BaseBitmapDataSubscriber() {
      @Override
      public void onNewResultImpl(@Nullable final Bitmap bitmap) {
        // In these cases nothing is delivered, so the caller gets neither onSuccess nor onFailure.
        if (callback == null || bitmap == null || bitmap.isRecycled()) {
          return;
        }

        //bitmap只在本回调内有效，返回前复制
        final Bitmap result =
            bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
        FrescoBitmapLoader.this.submit(new Callable<Bitmap>() {
          public Bitmap call() throws Exception {
            // Bitmap.copy can return null, so a failed copy is also dropped without any callback.
            if (result == null || result.isRecycled()) {
              return result;
            }

            FrescoBitmapLoader.this.deliverResult(result, uri, callback);

            return result;
          }
        });
      }

      @Override
      public void onCancellation(
          DataSource<CloseableReference<CloseableImage>> dataSource){
        super.onCancellation(dataSource);

        if (callback != null) {
          callback.onCancel(uri);
        }
      }

      @Override
      public void onFailureImpl(DataSource dataSource) {
        if (callback != null) {
          Throwable failureThrowable = null;
          // The cause may stay null, so a callback must accept a null Throwable.
          if (dataSource != null) failureThrowable = dataSource.getFailureCause();

          callback.onFailure(uri, failureThrowable);
        }
      }
    }, UiThreadImmediateExecutorService.getInstance());
  }

  /**
   * The caller does not keep the returned Future, so an exception thrown inside the task is held
   * there and never surfaces.
   */
  private <T> Future<T> submit(Callable<T> task) {
    return this.executor.submit(task);
  }

  /**
   * Posts onSuccess to the main looper, so the callback runs on the main thread even though this
   * is called from the executor thread.
   */
  private <T> void deliverResult(final T result, final Uri imageUri, final BitmapLoadCallback<T> callback) {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        callback.onSuccess(imageUri, result);
      }
    });
  }
}
