// Stand-in for Firebase Crashlytics: records nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /**
     * Dropped here, unlike Crashlytics, which reports it.
     */
    public void recordException(Throwable throwable) {
    }
}
