/*
 * Sizes and fills a RoundTextView badge for an unread count inside a RelativeLayout. show picks a
 * dot, a fixed square or a widening badge from the count, converting dp to pixels with the screen
 * density. setSize sets a square size in pixels directly. Both methods do nothing for a null view.
 * They change the view's existing layout params in place and then set them back, so the view is
 * laid out again with the new size.
 */
package com.flyco.tablayout.utils;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;

public class UnreadMsgUtils {
    /**
     * A count of 0 or less gives a 5dp dot with no text. 1 to 9 gives an 18dp square, 10 to 99
     * wraps its content with 6dp side padding, and 100 or more shows "99+". The view's layout
     * params must be RelativeLayout params for the cast to succeed.
     */
    public static void show(RoundTextView roundTextView, int count) {
        if (roundTextView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) roundTextView.getLayoutParams();
            DisplayMetrics dm = roundTextView.getResources().getDisplayMetrics();
            RoundViewDelegate delegate = roundTextView.getDelegate();
            roundTextView.setVisibility(View.VISIBLE);
            if(count <= 0){
                delegate.setStrokeWidth(0);
                roundTextView.setText("");
                // Dp to pixels: at density 2 the dot is 10 px.
                lp.width = (int) (5 * dm.density);
                lp.height = (int) (5 * dm.density);
                roundTextView.setLayoutParams(lp);
            }else{
                // Every count badge is 18 dp tall, which is 54 px at density 3.
                lp.height = (int) (18 * dm.density);
                // count > 0 already holds in this branch.
                if (count > 0 && count < 10) {
                    // A single digit gets a square, 18 dp on each side, matching the height.
                    lp.width = (int) (18 * dm.density);
                    roundTextView.setText(count + "");
                }else if (count > 9 && count < 100) {
                    lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    roundTextView.setPadding((int) (6 * dm.density), 0, (int) (6 * dm.density), 0);
                    roundTextView.setText(count + "");
                }else{
                    // Same layout as two digits; only the text differs.
                    lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    roundTextView.setPadding((int) (6 * dm.density), 0, (int) (6 * dm.density), 0);
                    roundTextView.setText("99+");
                }
                roundTextView.setLayoutParams(lp);
            }
        }
    }

    /**
     * size is in pixels and is applied to both sides.
     */
    public static void setSize(RoundTextView roundTextView, int size) {
        if (roundTextView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) roundTextView.getLayoutParams();
            lp.width = size;
            lp.height = size;
            roundTextView.setLayoutParams(lp);
        }
    }
}
