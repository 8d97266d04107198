// Stand-in for PhotoDraweeView (not served): a SimpleDraweeView that fits the whole image in the view.
package me.relex.photodraweeview;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    public PhotoDraweeView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** The shown image's size in pixels is known: the view lays the fitted image out again. */
    public void update(int imageWidth, int imageHeight) {
        // Only relays out; the library passes the size to its zoom logic.
        requestLayout();
        invalidate();
    }
}
