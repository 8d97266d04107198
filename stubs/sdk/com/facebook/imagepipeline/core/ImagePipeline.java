// Stand-in for Fresco's ImagePipeline (the served one needs native code): loads the image a URI names
// (http/https, file, res, content) on a background thread, decodes it with BitmapFactory and keeps
// recent bitmaps in a small memory cache.
package com.facebook.imagepipeline.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.SimpleDataSource;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImagePipeline {
    private static final int CACHED_BITMAPS = 32;

    private final Context context;
    // One pool for every pipeline: a new Fresco.initialize makes a new pipeline, not new threads.
    private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImagePipeline");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Holds at most 32 decoded bitmaps, counted by entry and evicted least recently used first
     * because the map is in access order; Fresco limits its memory cache by bytes instead.
     */
    private final Map<Uri, Bitmap> memoryCache = new LinkedHashMap<Uri, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Uri, Bitmap> eldest) {
            return size() > CACHED_BITMAPS;
        }
    };

    ImagePipeline(Context context) {
        this.context = context;
    }

    public DataSource<CloseableReference<CloseableImage>> fetchDecodedImage(ImageRequest request, Object callerContext) {
        final SimpleDataSource<CloseableReference<CloseableImage>> dataSource = SimpleDataSource.create();
        final Uri uri = request == null ? null : request.getSourceUri();
        Bitmap cached;
        synchronized (memoryCache) {
            cached = uri == null ? null : memoryCache.get(uri);
        }
        if (cached != null) {
            dataSource.setResult(CloseableReference.<CloseableImage>of(new CloseableStaticBitmap(cached)));
            return dataSource;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = decode(uri);
                    synchronized (memoryCache) {
                        memoryCache.put(uri, bitmap);
                    }
                    dataSource.setResult(CloseableReference.<CloseableImage>of(new CloseableStaticBitmap(bitmap)));
                } catch (Exception | OutOfMemoryError e) {
                    dataSource.setFailure(e);
                }
            }
        });
        return dataSource;
    }

    /**
     * Clears only this memory cache, since this pipeline has none on disk; in Fresco clearCaches
     * also empties the disk caches.
     */
    public void clearCaches() {
        synchronized (memoryCache) {
            memoryCache.clear();
        }
    }

    private Bitmap decode(Uri uri) throws IOException {
        if (uri == null || uri.getScheme() == null) {
            throw new IOException("not an image uri: " + uri);
        }
        String scheme = uri.getScheme();
        Bitmap bitmap;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                InputStream in = connection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } else if ("file".equals(scheme)) {
            if (!new File(uri.getPath()).isFile()) {
                throw new FileNotFoundException(uri.getPath());
            }
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        } else if ("res".equals(scheme)) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(uri.getLastPathSegment()));
        } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } else {
            // Fresco also fetches asset and data URIs, but here they end in this IOException and
            // the data source fails.
            throw new IOException("unsupported uri scheme: " + uri);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        return bitmap;
    }
}
