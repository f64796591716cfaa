/*
 * Provides an inert interstitial helper: isSupported, initialize, show and isLoaded all return
 * false. getAdType gives AdType.NONE, and destroy is empty because nothing is ever created.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Activity;

/**
 * A no-op interstitial ad helper.
 */
public final class NullInterstitialHelperB extends InterstitialHelperBase {
    @Override
    protected final boolean isSupported() {
        return false;
    }
    @Override
    protected final boolean initialize(Activity f) {
        return false;
    }
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }
    @Override
    protected final boolean show(Activity f) {
        return false;
    }
    @Override
    protected final boolean isLoaded() {
        return false;
    }
    @Override
    protected final void destroy() { }
}
