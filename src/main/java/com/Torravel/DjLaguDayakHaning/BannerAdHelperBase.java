/*
 * Sets out what each banner provider must supply: a support check, attaching its view, a delayed
 * load into a parent view, and its ad type code.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner ad helpers: whether the provider is supported, attaching its view, loading a
 * banner into a parent after a delay, and the provider's AdType.
 */
abstract class BannerAdHelperBase {
    protected abstract boolean isSupported();

    protected abstract boolean attachView(Activity activity, View adView);

    abstract boolean loadInto(Activity activity, ViewGroup parentView, int bannerAdMarketingDelay);

    protected abstract int getAdType();
}
