// Stand-in for FlycoTabLayout's SegmentTabLayout (not served): a segmented row of titles, child i = tab i
// (a TextView). A tap selects the segment and tells the listener.
package com.flyco.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;

import java.util.ArrayList;

/**
 * Extends CommonTabLayout only here; in FlycoTabLayout, SegmentTabLayout is a separate
 * FrameLayout, so it is no CommonTabLayout there.
 */
public class SegmentTabLayout extends CommonTabLayout {
    private static final int SELECTED_BACKGROUND = 0xFF1E88E5;
    private static final int UNSELECTED_BACKGROUND = 0xFFFFFFFF;

    public SegmentTabLayout(Context context) {
        this(context, null);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabData(String[] titles) {
        if (titles == null || titles.length == 0) {
            throw new IllegalStateException("Titles can not be NULL or EMPTY !");
        }
        ArrayList<CustomTabEntity> segments = new ArrayList<>();
        for (final String title : titles) {
            segments.add(new CustomTabEntity() {
                @Override
                public String getTabTitle() {
                    return title;
                }

                @Override
                public int getTabSelectedIcon() {
                    return 0;
                }

                @Override
                public int getTabUnselectedIcon() {
                    return 0;
                }
            });
        }
        setTabData(segments);
    }

    /** A segment shows its state by swapping its background and title colours. */
    @Override
    protected void showTab(TextView tab, CustomTabEntity entity, boolean selected) {
        tab.setBackgroundColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
        tab.setTextColor(selected ? UNSELECTED_BACKGROUND : SELECTED_BACKGROUND);
    }
}
