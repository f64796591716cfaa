// Stand-in for the Google Mobile Ads SDK, which is not served and is not rebuilt: only the members
// AdMobInterstitial calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
