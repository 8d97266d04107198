/*
 * Draws one drawable repeated starCount times in a row; each copy is a square as high as the view,
 * and the view asks for a width to match.
 */
package com.velbetro.langren.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a user's rank: the rank's icon (RatingUtils.getStarDrawable) drawn once per star
 * (RatingUtils.getStarCount), side by side, each as high as the view.
 */
public class RatingBar extends View {
    private int starCount;
    private Drawable starDrawable;

    public RatingBar(Context context) {
        super(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Width depends on the count, so layout is requested as well as a redraw.
     */
    public void setRating(int starCount, Drawable starDrawable) {
        this.starCount = starCount;
        this.starDrawable = starDrawable;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no height limit from the parent, the drawable's own height is used, or 0 when
            // there is none.
            height = starDrawable == null ? 0 : starDrawable.getIntrinsicHeight();
        }
        // One square per star: 3 stars at 40 px high ask for 120 px wide; a negative count asks
        // for 0.
        int width = Math.max(starCount, 0) * height;
        // The width is fitted to the parent's limit; the height is used as measured.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (starDrawable == null) {
            return;
        }
        // Each star is a square as high as the view, so stars past the view's width are clipped.
        int size = getHeight();
        for (int i = 0; i < starCount; i++) {
            // Star i covers i*size to (i+1)*size, so the stars sit side by side with no gap.
            starDrawable.setBounds(i * size, 0, (i + 1) * size, size);
            starDrawable.draw(canvas);
        }
    }
}
