/*
 * Unlike the Mobile Ads SDK, no ad is ever fetched here: each request only logs, then reports a
 * no-fill failure on the main thread.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Mobile Ads SDK's ad request, with only the members the app calls. There is no
 * ad server here: every request is reported as failed with no fill, later, on the main thread.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * The failure goes to the listener that the interstitial holds when it is reported, if any.
     */
    void send(final InterstitialAd interstitialAd) {
        Log.i("Ads", "Starting ad request.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("Ads", "Failed to load ad: " + ERROR_CODE_NO_FILL);
                if (interstitialAd != null && interstitialAd.getAdListener() != null) {
                    interstitialAd.getAdListener().onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
