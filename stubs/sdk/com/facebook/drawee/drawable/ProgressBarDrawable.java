// Stand-in for Fresco's ProgressBarDrawable: a bar along the bottom edge, as long as the level (0..10000) says.
package com.facebook.drawee.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ProgressBarDrawable extends Drawable {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int barHeight = 20;

    public ProgressBarDrawable() {
        background.setColor(0x80000000);
        bar.setColor(0x800080FF);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // This bar sits flush with the bottom edge. Fresco's is inset by its padding on each side.
        int top = bounds.bottom - barHeight;
        canvas.drawRect(bounds.left, top, bounds.right, bounds.bottom, background);
        int length = bounds.width() * getLevel() / 10000;
        canvas.drawRect(bounds.left, top, bounds.left + length, bounds.bottom, bar);
    }

    @Override
    public void setAlpha(int alpha) {
        background.setAlpha(alpha);
        bar.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        background.setColorFilter(colorFilter);
        bar.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
