/* Stand-in for Firebase Crashlytics, which no registry reached here serves: it writes each line to
 * android.util.Log instead of sending it. */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    /**
     * This needs no initialised FirebaseApp, unlike the real getInstance.
     */
    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
