package com.google.firebase.crash;

/**
 * Stand-in for Firebase Crash Reporting's FirebaseCrash, which is not served: a report is only
 * written to the log.
 */
public class FirebaseCrash {

    public static void report(Throwable throwable) {
        android.util.Log.e("FirebaseCrash", "report", throwable);
    }
}
