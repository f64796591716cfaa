/*
 * Loads a banner into a screen's container through one helper shared by every screen. The helper
 * is created lazily on the first load and kept until reset clears it, so the next load builds a
 * new one.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' banner ads. No banner SDK is in the app, so the helper is the no-op banner loader.
 */
final class AdManager {
    private static BannerAdHelperBase banner;

    private AdManager() {}

    /** Loads a banner into the screen's contentAdLayout when the provider supports it. */
    static void loadBanner(Activity activity, LinearLayout container) {
        // The helper is a static field, so it is built once and reused by every screen until
        // reset.
        if (banner == null) {
            banner = new NullBannerAdLoader();
        }
        // The load runs only when the helper reports support; the last argument is always 0 here.
        if (banner.isSupported()) {
            banner.loadInto(activity, container, 0);
        }
    }

    /** On a screen's restart: the next load starts with a fresh helper. */
    static void reset() {
        banner = null;
    }
}
