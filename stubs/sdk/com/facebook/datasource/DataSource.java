// Stand-in for Fresco's DataSource: the result of an image fetch, delivered to subscribers on their executors.
package com.facebook.datasource;

import java.util.concurrent.Executor;

public interface DataSource<T> {
    boolean isFinished();

    boolean hasFailed();

    T getResult();

    Throwable getFailureCause();

    boolean close();

    void subscribe(DataSubscriber<T> subscriber, Executor executor);
}
