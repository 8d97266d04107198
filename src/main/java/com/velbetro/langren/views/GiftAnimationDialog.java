/*
 * Shows a gift in a full-screen dialog and slides it across the screen once, then closes itself.
 * The views are filled in onStart from the current Gift; the count shown is getGiftCount() plus
 * one, so a count of 0 reads "x1". isAnimating lets a caller tell whether an animation is still
 * running before showing another.
 */
package com.velbetro.langren.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;
import com.velbetro.langren.weight.gifgift.Gift;

/**
 * Full-screen animation for a big gift (yacht, car, rocket, plane, 9999 roses): the gift flies
 * across the screen with the sender's line, then the dialog closes itself.
 */
@SuppressLint("ValidFragment")
public class GiftAnimationDialog extends BaseDialog {
    private Context context;
    private Gift gift;
    /**
     * True from the start of the animation in onStart until its end listener runs.
     */
    private boolean animating;

    public GiftAnimationDialog(Context context, Gift gift) {
        this.context = context;
        this.gift = gift;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Read in onStart, so a new gift takes effect the next time the dialog starts.
     */
    public void setGift(Gift gift) {
        this.gift = gift;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with the context passed in the constructor, not the fragment's own.
        View root = View.inflate(context, R.layout.dialog_gift_animation, null);
        Dialog dialog = new Dialog(getActivity(), R.style.style_giftDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up in onStart because the dialog's content is only set in onCreateDialog.
        View root = getDialog().findViewById(R.id.rl_gift_animation);
        ImageView giftView = root.findViewById(R.id.iv_gift_big);
        // An icon id of 0 keeps whatever image the layout already shows.
        if (gift.getGiftIcon() != 0) {
            giftView.setImageResource(gift.getGiftIcon());
        }
        ((TextView) root.findViewById(R.id.tv_gift_sender)).setText(gift.getSenderName());
        ((TextView) root.findViewById(R.id.tv_gift_content)).setText(gift.getGiftContent() + " x" + (gift.getGiftCount() + 1));
        animating = true;
        // Screen width in pixels, so the gift starts fully off the right edge and leaves fully
        // past the left.
        float width = getResources().getDisplayMetrics().widthPixels;
        ObjectAnimator fly = ObjectAnimator.ofFloat(giftView, "translationX", width, 0f);
        fly.setDuration(800L);
        // Waits 1500 ms in the middle before leaving, so the whole run takes 800 + 1500 + 800 =
        // 3100 ms.
        ObjectAnimator leave = ObjectAnimator.ofFloat(giftView, "translationX", 0f, -width);
        leave.setStartDelay(1500L);
        leave.setDuration(800L);
        AnimatorSet set = new AnimatorSet();
        // The two moves run one after the other, not together.
        set.playSequentially(fly, leave);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // Allows closing even after the activity saved its state, which a plain dismiss
                // would refuse.
                dismissAllowingStateLoss();
            }
        });
        set.start();
    }
}
