/*
 * Reads storage state from Environment and connectivity from the active network; the only state
 * held is the context.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The two gates of the screens' cache sync: whether cached files can be kept, and whether queued
 * downloads may start.
 */
final class NetworkUtils {
    /** The application, set by AudioCacheService when it starts (the sync runs only with it). */
    static Context context;

    private NetworkUtils() {
    }

    /** The cache lives on external storage: it is usable while that is mounted. */
    static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads start only while a network is connected. */
    static boolean isAutoDownloadEnabled() {
        // Before context is set the answer is false, so no download starts until AudioCacheService
        // has started.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // Only a connected network counts; one that is still connecting gives false.
        return network != null && network.isConnected();
    }
}
