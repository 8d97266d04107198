// Stand-in for Fresco's CloseableImage: a decoded image held until it is closed.
package com.facebook.imagepipeline.image;

import java.io.Closeable;

public abstract class CloseableImage implements ImageInfo, Closeable {
    @Override
    public abstract void close();

    public abstract boolean isClosed();
}
