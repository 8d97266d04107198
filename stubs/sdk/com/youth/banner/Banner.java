// Stand-in for youth Banner 1.x's Banner (not served): a plain picture carousel. After start(), child i is
// page i (an ImageView filled by the ImageLoader); one page shows at a time, auto-play moves to the next
// page every delay ms, and a tap on a page tells the OnBannerListener its position.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final List<Object> images = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageLoader imageLoader;
    private ViewPager.PageTransformer transformer;
    private OnBannerListener listener;
    private int delayTime = 2000;
    private int currentItem;
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() > 1) {
                showPage((currentItem + 1) % getChildCount());
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner setImages(List<?> imageUrls) {
        images.clear();
        if (imageUrls != null) {
            images.addAll(imageUrls);
        }
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setBannerAnimation(Class<? extends ViewPager.PageTransformer> transformerClass) {
        try {
            transformer = transformerClass.newInstance();
        } catch (Exception e) {
            // A transformer class that cannot be instantiated makes this stub throw, unlike the
            // library's Banner, which logs an error and goes on without an animation.
            throw new IllegalArgumentException("cannot create " + transformerClass, e);
        }
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Builds the pages from the images, shows the first and starts auto-play. */
    public Banner start() {
        removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            final int position = i;
            ImageView page = imageLoader.createImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.displayImage(getContext(), images.get(i), page);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnBannerClick(position);
                    }
                }
            });
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        showPage(0);
        startAutoPlay();
        return this;
    }

    public void startAutoPlay() {
        handler.removeCallbacks(autoPlay);
        handler.postDelayed(autoPlay, delayTime);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(autoPlay);
    }

    /**
     * Pages change here only by visibility, and the transformer gets whole-number offsets once per
     * change, so there is no swipe or sliding animation, unlike the library's Banner, which pages
     * through a ViewPager.
     */
    private void showPage(int item) {
        currentItem = item;
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            page.setVisibility(i == item ? VISIBLE : INVISIBLE);
            if (transformer != null) {
                transformer.transformPage(page, i - item);
            }
        }
    }
}
