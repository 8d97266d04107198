/*
 * Base dialog fragment that makes the dialog window transparent and guards showing and dismissing.
 * Show goes ahead only when no dialog is visible, and dismiss only when one is. The boolean
 * overloads choose between the strict fragment calls and their state-loss-tolerant variants. Show
 * failures are caught, so callers need not check lifecycle state first.
 */
package com.velbetro.langren.base;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("ValidFragment")
public class BaseDialog extends DialogFragment {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ColorDrawable(0) is fully transparent, so only the subclass's own layout gives the
        // dialog its look.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 显示Dialog
     *
     * @param fragmentManager
     * @param immediate       true for {@link #show(FragmentManager, String)}
     *                        false for {@link FragmentTransaction#commitAllowingStateLoss()}
     * @param tag
     */
    public void show(FragmentManager fragmentManager, String tag, boolean immediate) {
        try {
            // An immediate call or an already added fragment goes through the guarded show
            // override below. Otherwise the fragment is committed with commitAllowingStateLoss,
            // which does not throw after the host has saved its state.
            if (immediate) {
                show(fragmentManager, tag);
            } else if (isAdded()) {
                show(fragmentManager, tag);
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(this, tag);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {

        // A null dialog means none has been created yet, so showing is allowed; a dialog that is
        // already visible blocks a second show.
        if (manager != null && (null == getDialog() || !getDialog().isShowing())) {
            try {
                super.show(manager, tag);
            } catch (java.lang.IllegalStateException e) {
            }
        }
    }

    /**
     * 取消Dialog
     */
    public void dismiss(boolean immediate) {
        if (immediate) {
            dismiss();
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void dismiss() {
        try {
            if (null != getDialog() && getDialog().isShowing()) {
                super.dismiss();
            }
        } catch (Exception e) {
            // If the check or the first dismiss throws, super.dismiss runs again outside the try,
            // so a second failure reaches the caller.
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            if (null != getDialog() && getDialog().isShowing()) {
                super.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            super.dismissAllowingStateLoss();
        }
    }


}
