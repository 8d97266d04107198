// Stand-in for Bugly's CrashReport: it would upload crashes to the maker's servers, which are not
// contacted here; it writes an uncaught crash to the log, then hands it on to the previous handler.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static boolean installed;

    public static synchronized void initCrashReport(Context context, final String appId, boolean isDebug) {
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("CrashReport", "crash in " + thread.getName() + " (app " + appId + ")", error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
