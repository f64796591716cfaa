/*
 * Shared base for interstitial providers. Subclasses supply load, show and teardown, while the
 * static fields and receiver track one ad's pause of AudioService across the whole app.
 * AudioService answers ACTION_PAUSE_IF_PLAYING with BROADCAST_PAUSED; the receiver stores the
 * paused item and clears the pending flag. After the ad, that item goes back with
 * ACTION_PLAY_IF_PAUSED, and AudioService resumes only if it is still paused on the same item.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the interstitial ad helpers: the provider's life cycle, and the audio state kept while an
 * interstitial is on screen (AudioService is paused for the ad and resumed when it closes).
 */
abstract class InterstitialHelperBase {
    /** The activity showing the ad, while audio may be paused for it. */
    static Context audioContext;
    static boolean audioServiceExists;
    /** The item AudioService paused for the ad, to resume when the ad closes. */
    static AudioItem pausedAudioItem;
    /** The pause was asked for and AudioService has not answered yet. */
    static boolean audioPausePending;
    /**
     * Must be set before registerAudioReceiver or unregisterAudioReceiver runs.
     */
    static LocalBroadcastManager broadcastManager;

    /** Takes AudioService's "paused" answer. */
    private static final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs only when AudioService really paused; with nothing playing, no answer comes and
            // both fields keep their earlier values.
            pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
            audioPausePending = false;
        }
    };

    protected abstract boolean isSupported();

    protected abstract boolean initialize(Activity activity);

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract int getAdType();

    protected abstract void destroy();

    /** Drops a loaded ad; nothing to drop by default. */
    protected void unload() {
    }

    /** The ad failed to load; nothing was shown and audio was not touched, so nothing to undo. */
    void onInterstitialFailed() {
    }

    /** The ad closed; the helper has already resumed audio and dropped the ad. */
    void onInterstitialClosed() {
    }

    static void registerAudioReceiver() {
        broadcastManager.registerReceiver(audioReceiver, new IntentFilter(AudioService.BROADCAST_PAUSED));
    }

    static void unregisterAudioReceiver() {
        broadcastManager.unregisterReceiver(audioReceiver);
    }
}
