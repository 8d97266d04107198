// Stand-in for Fresco's SimpleDataSource: a DataSource whose producer sets the result or the failure once.
package com.facebook.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class SimpleDataSource<T> implements DataSource<T> {
    private final List<DataSubscriber<T>> subscribers = new ArrayList<>();
    private final List<Executor> executors = new ArrayList<>();
    private T result;
    private Throwable failure;
    private boolean finished;
    private boolean closed;

    public static <T> SimpleDataSource<T> create() {
        return new SimpleDataSource<>();
    }

    public boolean setResult(T value) {
        synchronized (this) {
            if (finished || closed) {
                return false;
            }
            result = value;
            finished = true;
        }
        notifyAll(false);
        return true;
    }

    /**
     * setFailure(null) still finishes the source, but hasFailed then stays false, so subscribers
     * get onNewResult. In Fresco, a failure counts whether or not its throwable is null.
     */
    public boolean setFailure(Throwable throwable) {
        synchronized (this) {
            if (finished || closed) {
                return false;
            }
            failure = throwable;
            finished = true;
        }
        notifyAll(false);
        return true;
    }

    @Override
    public synchronized boolean isFinished() {
        return finished;
    }

    @Override
    public synchronized boolean hasFailed() {
        return failure != null;
    }

    @Override
    public synchronized T getResult() {
        return result;
    }

    @Override
    public synchronized Throwable getFailureCause() {
        return failure;
    }

    /** Releases the result; subscribers of an unfinished source are told it was cancelled. */
    @Override
    public boolean close() {
        boolean cancelled;
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
            result = null;
            cancelled = !finished;
        }
        if (cancelled) {
            notifyAll(true);
        }
        return true;
    }

    /**
     * There is no null check on the subscriber or executor, unlike Fresco, which throws at once.
     * Here a null fails only later, when it is notified.
     */
    @Override
    public void subscribe(DataSubscriber<T> subscriber, Executor executor) {
        boolean now;
        synchronized (this) {
            if (closed) {
                return;
            }
            now = finished;
            if (!now) {
                subscribers.add(subscriber);
                executors.add(executor);
            }
        }
        if (now) {
            notify(subscriber, executor, false);
        }
    }

    private void notifyAll(boolean cancelled) {
        List<DataSubscriber<T>> toNotify;
        List<Executor> on;
        synchronized (this) {
            toNotify = new ArrayList<>(subscribers);
            on = new ArrayList<>(executors);
            subscribers.clear();
            executors.clear();
        }
        for (int i = 0; i < toNotify.size(); i++) {
            notify(toNotify.get(i), on.get(i), cancelled);
        }
    }

    private void notify(final DataSubscriber<T> subscriber, Executor executor, final boolean cancelled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    subscriber.onCancellation(SimpleDataSource.this);
                } else if (hasFailed()) {
                    subscriber.onFailure(SimpleDataSource.this);
                } else {
                    subscriber.onNewResult(SimpleDataSource.this);
                }
            }
        });
    }
}
