// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): reported exceptions go to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    /**
     * Takes null, as the app passes it for errors without an exception.
     */
    public static void logException(Throwable throwable) {
        // This only logs, while Crashlytics records a non-fatal report.
        Log.w("Crashlytics", "logException", throwable);
    }
}
