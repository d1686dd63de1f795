/*
 * Sends caught exceptions to Crashlytics only in non-debug builds.
 */
package com.alsara.tm.utils;

import com.alsara.tm.BuildConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseUtils {

    public static void sendFirebaseCrash(Exception e) {
        if (!BuildConfig.DEBUG) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
