package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, whose served releases need AndroidX, which clashes with the
 * support library this app is written on. It holds only getInstance, the one member the app calls,
 * and sends nothing anywhere.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /**
     * Ignores the context, which the library's getInstance needs.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
