/*
 * Collects the permissions not yet granted and asks only for those. The callback is stored in a
 * static field so handleResult, called later from the activity's result, can report the user's
 * answer.
 */
package com.velbetro.langren.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for run-time permissions: the callback hears at once when all are granted already, else
 * after the user answered (the activity hands its onRequestPermissionsResult to handleResult).
 */
public class PermissionHelper {
    /**
     * The callback of the request in progress; the activity clears it when it goes.
     */
    public static PermissionCallback callback;

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionCallback permissionCallback) {
        // Stored before the check so handleResult can find it after the system dialog returns.
        callback = permissionCallback;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not already granted are collected.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // Called straight away on the calling thread; no system dialog is shown.
            permissionCallback.onGranted();
        } else {
            // Only the missing permissions are requested, under the caller's request code.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * requestCode and permissions are not checked, so any result is passed to the current
     * callback.
     */
    public static void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (callback == null) {
            return;
        }
        // One denial is enough for onDenied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied();
                return;
            }
        }
        // An empty result array, for example from a cancelled request, counts as denied.
        if (grantResults.length > 0) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
