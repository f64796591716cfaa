// Stand-in for the Google Mobile Ads SDK, which is not served and is not rebuilt: AdMobInterstitial
// only names this class as the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
