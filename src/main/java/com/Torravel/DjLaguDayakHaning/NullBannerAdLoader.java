/*
 * Stands in as a banner ad helper that does nothing: it reports itself unsupported, and both
 * attaching a view and loading into a parent return false without touching either view.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A no-op banner ad helper.
 */
public final class NullBannerAdLoader extends BannerAdHelperBase {
    @Override
    protected final boolean isSupported() {
        return false;
    }
    @Override
    protected final boolean attachView(Activity f, View adView) {
        return false;
    }
    @Override
    public final boolean loadInto(Activity f, ViewGroup parentView, int bannerAdMarketingDelay) {
        return false;
    }
    @Override
    protected final int getAdType() {
        return 0;
    }
}
