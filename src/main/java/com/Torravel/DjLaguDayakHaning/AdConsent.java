/*
 * Reports whether personalized ads are allowed; the answer is always false.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * The user's consent to personalized ads. The app asks for none, so ads are non-personalized.
 */
final class AdConsent {
    private AdConsent() {}

    static boolean personalizedAdsAllowed() {
        return false;
    }
}
