/*
 * A ViewPager with the plain constructors and a page-change listener type named inside it.
 */
package com.velbetro.langren.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gift pager of GiftDialog: a support ViewPager whose page listener is named in this class.
 * (It keeps ViewPager's smallest off-screen limit of one page.)
 */
public class NoPreloadViewPager extends ViewPager {

    public NoPreloadViewPager(Context context) {
        super(context);
    }

    public NoPreloadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds no methods, so an implementer can be passed anywhere a ViewPager.OnPageChangeListener
     * is expected.
     */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }
}
