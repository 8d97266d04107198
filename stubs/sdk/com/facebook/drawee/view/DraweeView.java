// Stand-in for Fresco's DraweeView: an ImageView that shows what its controller fetches. Setting a
// drawable, bitmap or resource directly drops the controller, as the real view does.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;

public class DraweeView extends ImageView {
    private DraweeHolder holder;

    public DraweeView(Context context) {
        this(context, null);
    }

    public DraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        holder = DraweeHolder.create(new GenericDraweeHierarchyBuilder(context.getResources()).build(), context);
    }

    public DraweeController getController() {
        return holder.getController();
    }

    public void setController(DraweeController controller) {
        DraweeController old = holder.getController();
        if (old == controller) {
            return;
        }
        if (old != null) {
            old.onDetach();
        }
        holder.setController(controller);
        super.setImageDrawable(holder.getHierarchy().getProgressBarImage());
        // The controller is attached here at once and never detached when the view leaves a
        // window. Fresco's view attaches it only while the view is attached, through
        // onAttachedToWindow and onDetachedFromWindow.
        if (controller != null) {
            controller.onAttach(this);
        }
    }

    /** Called by the controller, on the main thread, with the image it fetched. */
    public void showImage(Bitmap bitmap) {
        super.setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        dropController();
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        dropController();
        super.setImageResource(resId);
    }

    private void dropController() {
        // The ImageView constructor may set android:src before holder exists.
        if (holder != null && holder.getController() != null) {
            holder.getController().onDetach();
            holder.setController(null);
        }
    }
}
