// Stand-in for Fresco's CloseableReference: a handle on a decoded image that its user closes when done.
package com.facebook.common.references;

import java.io.Closeable;

public final class CloseableReference<T> implements Closeable {
    private T value;

    private CloseableReference(T value) {
        this.value = value;
    }

    public static <T> CloseableReference<T> of(T value) {
        return value == null ? null : new CloseableReference<>(value);
    }

    /**
     * After close, this stub's get returns null; Fresco's throws.
     */
    public synchronized T get() {
        return value;
    }

    @Override
    public synchronized void close() {
        value = null;
    }

    public static void closeSafely(CloseableReference<?> reference) {
        if (reference != null) {
            reference.close();
        }
    }
}
