/*
 * Shows messages through one shared Toast, so a new message replaces the current text instead of
 * queueing another toast. The first call creates the Toast with the context given then. Later
 * calls reuse it and only change text and duration, and cancel hides whichever message is showing.
 */
package com.velbetro.langren.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 通用Toast工具类，防止覆盖，方便取消等操作
 */
public class ToastUtils {

    /**
     * Keeps whichever context was given on the first call for as long as the class holds the
     * Toast.
     */
    private static Toast toast;

    public static void show(Context ctx, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void show(Context ctx, int resId) {
        if (toast == null) {
            toast = Toast.makeText(ctx, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showLongToast(Context ctx, CharSequence msg) {
        if (toast == null) {
            toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    public static void showLongToast(Context ctx, int resId) {
        if (toast == null) {
            toast = Toast.makeText(ctx, resId, Toast.LENGTH_LONG);
        } else {
            toast.setText(resId);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toast.show();
    }

    /**
     * duration is passed straight to Toast, so it should be LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToast(Context ctx, CharSequence msg, int duration) {
        if (toast == null) {
            toast = Toast.makeText(ctx, msg, duration);
        } else {
            toast.setText(msg);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
