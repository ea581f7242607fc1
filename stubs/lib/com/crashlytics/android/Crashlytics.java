/* Stand-in for Crashlytics (crash reporting service, not served here): logs to the Android log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? "Crashlytics" : tag, String.valueOf(msg));
    }

    /**
     * Only logged here; Crashlytics itself records a non-fatal issue.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "exception", throwable);
    }
}
