// Stand-in for android-gif-drawable's MultiCallback: one Drawable.Callback that passes each redraw
// request on to every view added to it.
package pl.droidsonroids.gif;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the library's class, this one has no removeView and no constructor taking a
 * view-invalidate flag, so a view stays listed until its reference is cleared.
 */
public class MultiCallback implements Drawable.Callback {
    private final CopyOnWriteArrayList<WeakReference<Drawable.Callback>> callbacks = new CopyOnWriteArrayList<>();

    public void addView(Drawable.Callback callback) {
        for (WeakReference<Drawable.Callback> reference : callbacks) {
            if (reference.get() == callback) {
                return;
            }
        }
        callbacks.add(new WeakReference<>(callback));
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        for (WeakReference<Drawable.Callback> reference : callbacks) {
            Drawable.Callback callback = reference.get();
            if (callback == null) {
                callbacks.remove(reference);
            } else {
                callback.invalidateDrawable(who);
            }
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        for (WeakReference<Drawable.Callback> reference : callbacks) {
            Drawable.Callback callback = reference.get();
            if (callback != null) {
                callback.scheduleDrawable(who, what, when);
            }
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        for (WeakReference<Drawable.Callback> reference : callbacks) {
            Drawable.Callback callback = reference.get();
            if (callback != null) {
                callback.unscheduleDrawable(who, what);
            }
        }
    }
}
