/*
 * Every callback is an empty default, so overrides are optional.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's listener: the app overrides each callback.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
