/*
 * Wraps an Android Handler so that the message queue keeps neither a posted Runnable nor the
 * message callback alive. Each posted Runnable goes into a RunnableNode linked after the
 * callbackList head, and the queue receives only that node's WeakRunnable, which holds the node
 * and the Runnable weakly; the strong path to them runs from this object through the list. A node
 * leaves the list when its task runs or when removeCallbacks finds it, and every link change holds
 * the one lock all nodes share. Messages are not wrapped and reach the callback through
 * CallbackHandler's weak reference.
 */
package com.velbetro.langren.engine.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handler wrapper that reaches its callback and posted runnables only through weak references.
 */
public class WeakHandler {
    /**
     * One lock shared by the head and every node, so all list changes are serialised; it must be
     * reentrant because findAndUnlink calls unlink while already holding it.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Head node with a null Runnable; it is never queued, and searches start at its next node.
     */
    @VisibleForTesting
    final RunnableNode callbackList = new RunnableNode(lock, null);
    private final CallbackHandler handler;
    // strong reference so the handler's weak reference stays valid while this object lives
    private final Handler.Callback callback;

    public WeakHandler() {
        this.callback = null;
        // Without a Looper argument the Handler binds to the calling thread's Looper, and with no
        // callback every message is dropped in handleMessage.
        this.handler = new CallbackHandler();
    }

    public WeakHandler(@Nullable Handler.Callback callback) {
        this.callback = callback;
        this.handler = new CallbackHandler(new WeakReference<Handler.Callback>(callback));
    }

    public WeakHandler(@NonNull Looper looper) {
        this.callback = null;
        this.handler = new CallbackHandler(looper);
    }

    public WeakHandler(@NonNull Looper looper, @NonNull Handler.Callback callback) {
        this.callback = callback;
        this.handler = new CallbackHandler(looper, new WeakReference<Handler.Callback>(callback));
    }

    public final boolean post(@NonNull Runnable r) {
        return this.handler.post(this.wrapRunnable(r));
    }

    public final boolean postAtTime(@NonNull Runnable r, long uptimeMillis) {
        return this.handler.postAtTime(this.wrapRunnable(r), uptimeMillis);
    }

    public final boolean postAtTimeWithToken(Runnable r, Object token, long uptimeMillis) {
        return this.handler.postAtTime(this.wrapRunnable(r), token, uptimeMillis);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return this.handler.postDelayed(this.wrapRunnable(r), delayMillis);
    }

    public final boolean postAtFrontOfQueue(Runnable r) {
        return this.handler.postAtFrontOfQueue(this.wrapRunnable(r));
    }

    public final void removeCallbacks(Runnable r) {
        // Nodes are inserted right after the head, so if the same Runnable was posted more than
        // once, this removes only the most recent posting and the others stay queued.
        WeakHandler.WeakRunnable runnable = this.callbackList.findAndUnlink(r);
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }

    }

    public final void removeCallbacksWithToken(Runnable r, Object token) {
        WeakHandler.WeakRunnable runnable = this.callbackList.findAndUnlink(r);
        if (runnable != null) {
            this.handler.removeCallbacks(runnable, token);
        }

    }

    public final boolean sendMessage(Message msg) {
        return this.handler.sendMessage(msg);
    }

    public final boolean sendEmptyMessage(int what) {
        return this.handler.sendEmptyMessage(what);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return this.handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
        return this.handler.sendEmptyMessageAtTime(what, uptimeMillis);
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        return this.handler.sendMessageDelayed(msg, delayMillis);
    }

    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return this.handler.sendMessageAtTime(msg, uptimeMillis);
    }

    public final boolean sendMessageAtFrontOfQueue(Message msg) {
        return this.handler.sendMessageAtFrontOfQueue(msg);
    }

    public final void removeMessages(int what) {
        this.handler.removeMessages(what);
    }

    public final void removeMessagesWithToken(int what, Object object) {
        this.handler.removeMessages(what, object);
    }

    public final void removeCallbacksAndMessages(Object token) {
        this.handler.removeCallbacksAndMessages(token);
    }

    public final boolean hasMessages(int what) {
        return this.handler.hasMessages(what);
    }

    public final boolean hasMessagesWithToken(int what, Object object) {
        return this.handler.hasMessages(what, object);
    }

    public final Looper getLooper() {
        return this.handler.getLooper();
    }

    private WeakHandler.WeakRunnable wrapRunnable(@NonNull Runnable r) {
        // Checked here, before a node is created, so a null Runnable fails at the call instead of
        // later in the queue.
        if (r == null) {
            throw new NullPointerException("Runnable can't be null");
        } else {
            WeakHandler.RunnableNode runnableNode = new WeakHandler.RunnableNode(this.lock, r);
            this.callbackList.insertAfter(runnableNode);
            // The returned task is what the Handler queues, so removeCallbacks must later pass
            // that same task object, which findAndUnlink returns.
            return runnableNode.task;
        }
    }

    static class WeakRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<WeakHandler.RunnableNode> nodeRef;

        WeakRunnable(WeakReference<Runnable> runnableRef, WeakReference<WeakHandler.RunnableNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            Runnable runnable = this.runnableRef.get();
            RunnableNode runnableNode = this.nodeRef.get();
            // Unlinking before running drops the list's strong reference to a finished task; if
            // the node or the Runnable has been garbage collected, the weak lookups return null
            // and that part is skipped.
            if (runnableNode != null) {
                runnableNode.unlink();
            }

            if (runnable != null) {
                runnable.run();
            }

        }
    }

    static class RunnableNode {
        @NonNull
        final Runnable runnable;
        @Nullable
        WeakHandler.RunnableNode next;
        @Nullable
        WeakHandler.RunnableNode previous;
        @NonNull
        Lock lock;
        @NonNull
        final WeakHandler.WeakRunnable task;

        public RunnableNode(@NonNull Lock lock, @NonNull Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            // The task refers back to this node and its Runnable weakly, so the queued task alone
            // keeps neither alive; the node itself holds both strongly.
            this.task = new WeakHandler.WeakRunnable(new WeakReference<>(runnable), new WeakReference<>(this));
        }

        public WeakHandler.WeakRunnable unlink() {
            this.lock.lock();

            try {
                // Both neighbour checks allow for a node that is already unlinked or is last; a
                // listed node always has a previous, because the head stays first.
                if (this.previous != null) {
                    this.previous.next = this.next;
                }

                if (this.next != null) {
                    this.next.previous = this.previous;
                }

                this.previous = null;
                this.next = null;
            } finally {
                this.lock.unlock();
            }

            return this.task;
        }

        public void insertAfter(@NonNull WeakHandler.RunnableNode candidate) {
            this.lock.lock();

            try {
                // Splices candidate between this node and its old successor, e.g. head→A becomes
                // head→candidate→A.
                if (this.next != null) {
                    this.next.previous = candidate;
                }

                candidate.next = this.next;
                this.next = candidate;
                candidate.previous = this;
            } finally {
                this.lock.unlock();
            }

        }

        @Nullable
        public WeakHandler.WeakRunnable findAndUnlink(Runnable search) {
            this.lock.lock();

            try {
                for (RunnableNode node = this.next; node != null; node = node.next) {
                    // Compares by identity, so an equal but different Runnable object is not
                    // found.
                    if (node.runnable == search) {
                        return node.unlink();
                    }
                }
            } finally {
                this.lock.unlock();
            }

            return null;
        }
    }

    private static class CallbackHandler extends Handler {
        private final WeakReference<Callback> callbackRef;

        CallbackHandler() {
            this.callbackRef = null;
        }

        CallbackHandler(WeakReference<Callback> callbackRef) {
            this.callbackRef = callbackRef;
        }

        CallbackHandler(Looper looper) {
            super(looper);
            this.callbackRef = null;
        }

        CallbackHandler(Looper looper, WeakReference<Callback> callbackRef) {
            super(looper);
            this.callbackRef = callbackRef;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages are dropped when no callback was given or the callback has been garbage
            // collected.
            if (this.callbackRef != null) {
                Callback callback = this.callbackRef.get();
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }

        }
    }
}
