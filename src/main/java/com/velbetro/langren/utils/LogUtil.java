/*
 * Holds shared log tag names and small helpers that write to Android's Log at info level only
 * while BaseApplication.debugMode is true. It also shortens tags derived from a class's simple
 * name.
 */
package com.velbetro.langren.utils;

import android.util.Log;

import com.velbetro.langren.constart.BaseApplication;

public class LogUtil {

    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    public static final String HTTP_IMG_TAG = "http_img";
    public static final String AUDIO_WINDOW_IMG_TAG = "audio_window_img";
    public static final String DOWNLOAD_RUNNABLE_TAG = "download_runnable";
    public static final String BACKGROUND_CALLBACK_TAG = "background_callback_tag";
    public static final String AUDIO_TAG = "audio";
    public static final String AUDIO_SERVICE_TAG = "audio_service";
    public static final String TIMER_TAG = "timer";
    private static final String EMPTY_STRING = "";
    private static final int MAX_TAG_LENGTH = 46;
    private static final int EMPTY_STRING_LENGTH = EMPTY_STRING.length();

    public static String truncateTag(String tag) {
        // A tag longer than MAX_TAG_LENGTH minus the prefix length is cut to one character below
        // that limit and then prefixed with EMPTY_STRING. A tag exactly at the limit is kept
        // whole.
        return (tag.length() > (MAX_TAG_LENGTH - EMPTY_STRING_LENGTH)) ? EMPTY_STRING + tag.substring(0,
                (MAX_TAG_LENGTH - EMPTY_STRING_LENGTH - 1)) : EMPTY_STRING + tag;
    }

    public static String getClassTag(Class anyClass) {
        // Uses the simple class name without its package, then shortens it.
        return truncateTag(anyClass.getSimpleName());
    }

    public static void logInfo(String tag, String msg) {
        if (BaseApplication.debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void logHttp(String method, String logContent) {
        // logInfo repeats this debugMode check. Checking here as well skips building the message
        // string when logging is off.
        if (BaseApplication.debugMode) {
            logInfo(HTTP_IMG_TAG, "method =" + method + "; params =" + logContent);
        }
    }

    public static void logWay(String msg) {
        if (BaseApplication.debugMode) {
            // Writes under the fixed tag "way", which parseUserList uses to log raw JSON.
            Log.i("way", msg);
        }
    }

}
