// Stand-in for Fresco's DataSubscriber: told when a DataSource has its result, fails or is closed unfinished.
package com.facebook.datasource;

/**
 * Fresco's DataSubscriber also has onProgressUpdate.
 */
public interface DataSubscriber<T> {
    void onNewResult(DataSource<T> dataSource);

    void onFailure(DataSource<T> dataSource);

    void onCancellation(DataSource<T> dataSource);
}
