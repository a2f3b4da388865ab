// Stand-in for Crashlytics crash reporting (not served): it logs what it is given under the tag
// "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, "log: " + message);
    }

    /** A non-fatal report: the exception with its top frame. */
    public static void logException(Throwable throwable) {
        StackTraceElement[] frames = throwable.getStackTrace();
        Log.w(TAG, "non-fatal: " + throwable + (frames.length > 0 ? " at " + frames[0] : ""));
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "key " + key + ": " + value);
    }
}
