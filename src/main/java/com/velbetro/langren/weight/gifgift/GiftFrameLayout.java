/*
 * Inflates a gift banner layout into itself and fills it from a Gift through setModel.
 * playAnimation then runs one sequence: a slide in from off-screen left, a combo counter, and a
 * delayed fade out. setModel resets the counter text to x1, so it belongs before playAnimation.
 * The animating flag goes up when the sequence starts and comes down only when the whole set ends;
 * callers read it through isAnimating.
 */
package com.velbetro.langren.weight.gifgift;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;

/**
 * A small gift banner: it slides in, counts the combo up from x1 to x(count + 1), then fades out.
 */
public class GiftFrameLayout extends FrameLayout {
    private SimpleDraweeView avatarView;
    private TextView senderText, contentText, countText, rewardText;
    private ImageView giftView;
    /**
     * True from the start of playAnimation until the AnimatorSet ends. After that the banner stays
     * VISIBLE with alpha 0.
     */
    private boolean animating;

    public GiftFrameLayout(Context context) {
        super(context);
        // Inflates with this view as the parent, so the found child views belong to this banner.
        LayoutInflater.from(context).inflate(R.layout.item_gift_frame, this);
        avatarView = findViewById(R.id.iv_gift_avatar);
        senderText = findViewById(R.id.tv_gift_sender);
        contentText = findViewById(R.id.tv_gift_content);
        giftView = findViewById(R.id.iv_gift_icon);
        countText = findViewById(R.id.tv_gift_count);
        rewardText = findViewById(R.id.tv_gift_reward);
    }

    public void setModel(Gift gift) {
        avatarView.setImageURI(gift.getSenderAvatar());
        senderText.setText(gift.getSenderName());
        contentText.setText(gift.getGiftContent());
        // An unset icon (0) is skipped rather than passed to setImageResource.
        if (gift.getGiftIcon() != 0) {
            giftView.setImageResource(gift.getGiftIcon());
        }
        rewardText.setText("+" + gift.getReward());
        // The combo always restarts at x1 here. playAnimation counts up from the same value.
        countText.setText("x1");
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Starts the banner and returns its animator, so the caller can listen for its end.
     */
    public Animator playAnimation(int count) {
        animating = true;
        setVisibility(VISIBLE);
        // Undoes the alpha 0 left by a previous fade. Without it, a replayed banner would slide in
        // invisible.
        setAlpha(1f);
        // The slide starts one full screen width to the left, so the banner begins off-screen
        // whatever its own width.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(this, "translationX", -getResources().getDisplayMetrics().widthPixels, 0f);
        slideIn.setDuration(300L);
        ValueAnimator counter = ValueAnimator.ofInt(0, count);
        // Each combo step gets 200 ms, plus 100 ms overall: count 3 runs 700 ms. Count 0 lasts 100
        // ms and stays at x1.
        counter.setDuration(200L * count + 100L);
        counter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 0 to count and is shown plus one, so count 3 ends
                // on x4.
                countText.setText("x" + ((Integer) animation.getAnimatedValue() + 1));
            }
        });
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        // Holds the final count for a second before fading. For count 3 the whole run is 300 + 700
        // + 1000 + 300 = 2300 ms.
        fadeOut.setStartDelay(1000L);
        fadeOut.setDuration(300L);
        AnimatorSet set = new AnimatorSet();
        // The steps run one after another, so the fade's start delay counts from the end of the
        // counter.
        set.playSequentially(slideIn, counter, fadeOut);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // AnimatorSet also calls onAnimationEnd when it is cancelled, so the flag drops in
                // that case too.
                animating = false;
            }
        });
        set.start();
        return set;
    }
}
