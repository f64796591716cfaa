/*
 * Integer codes for ad providers, with 0 meaning none and 1 AdMob.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Ad provider types that the ad helpers report from getAdType().
 */
final class AdType {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdType() {}
}
