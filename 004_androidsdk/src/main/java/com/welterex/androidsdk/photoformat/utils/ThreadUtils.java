/*
 * Guards methods that must not run on the Android main thread: it returns quietly off the main
 * looper or under Robolectric and throws IllegalStateException otherwise.
 */
package com.welterex.androidsdk.photoformat.utils;

import android.os.Build;
import android.os.Looper;

public class ThreadUtils {
    public static void assertBackgroundThread() {
        if ("robolectric".equals(Build.FINGERPRINT)) {
            // Ignore thread assertions when running in a unit test.
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        throw new IllegalStateException("This method must be called from a background thread.");
    }
}
