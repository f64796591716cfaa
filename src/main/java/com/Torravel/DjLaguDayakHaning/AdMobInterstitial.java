/*
 * Loads and shows an AdMob interstitial ad, and pauses the app's audio while the ad is on screen.
 * initialize builds a request and attaches a listener, then starts loading; show displays the ad
 * only once it reports loaded. Static fields reached through the class carry audio state from show
 * to the onAdClosed callback: audioContext, audioPausePending, audioServiceExists, pausedAudioItem
 * and broadcastManager. onAdClosed uses that state to resume the paused item through AudioService.
 * A failed load, a close, destroy and unload all drop the ad reference, so initialize must run
 * again before another show can succeed.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AdMob implementation of the interstitial ad helper.
 */
public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Ad unit ID given to the constructor and set on every new InterstitialAd created by
     * initialize.
     */
    private String          adUnitId;
    /**
     * Current ad, or null before initialize and after a load failure, close, destroy or unload;
     * isLoaded and show treat null as nothing to display.
     */
    InterstitialAd          interstitialAd; // package-local

    public AdMobInterstitial(String unitId) {
        adUnitId = unitId;
    }

    /**
     * Adds each ID in deviceIds as a test device and returns the same builder. A null builder or
     * an empty list leaves things unchanged, and deviceIds itself must not be null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> deviceIds) {
        if (builder != null && !deviceIds.isEmpty()) {
            for (int i = 0; i < deviceIds.size(); i++)
                builder.addTestDevice (deviceIds.get(i));
        }

        return builder;
    }

    /**
     * A fresh request is built for each load, so the consent state is read again every time
     * initialize runs.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder   b;

        b = new AdRequest.Builder();
        b.addTestDevice ("B3EEABB8EE11C2BE770B684D95219ECB");
        // Registers nine more fixed test-device IDs through the helper.
        b = addTestDevices (b, Arrays.asList ("C3A07D917FB812C0D983BB0E8D5D9AF5",
                                              "5444FE11789FF7333B9F56DB9EC0C446",
                                              "390628E1FDFD79E35567637E2603A8EB",
                                              "EED192D773A9B7436C3A9A743587FA4D",
                                              "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                                              "2286CDC2A13EC017EDC99FCD411F0C92",
                                              "40B1500D2CDD19C0520EF1919AB29C70",
                                              "E43A84FAA5F4D1437B4F711DB66BCD5E",
                                              "C59B8D0CED3705D8942A7832FB2A3C28"));

        // Extra comma-separated test device IDs
        String varAdMobTestDeviceIds = "";
        if (!varAdMobTestDeviceIds.isEmpty()) {
            // The split trims spaces around commas, so "A , B" yields the two IDs "A" and "B".
            List<String> extraDeviceIds = !varAdMobTestDeviceIds.isEmpty() ? Arrays.asList (varAdMobTestDeviceIds.split ("\\s*,\\s*")) : new ArrayList<String>();
            b = addTestDevices (b, extraDeviceIds);
        }

        // When AdConsent disallows personalization, an extras bundle keyed to AdMobAdapter carries
        // the npa flag set to "1" with the request.
        if (!AdConsent.personalizedAdsAllowed())
        {
            // Request only non-personalized ads
            Bundle extras = new Bundle();
            extras.putString ("npa", "1");
            b.addNetworkExtrasBundle (AdMobAdapter.class, extras);
        }

        return b.build();
    }

    /** @return whether this ad provider is supported */
    @Override
    protected final boolean isSupported() {
        // Always supported, so callers take the AdMob path for this helper.
        return true;
    }

    /** @return false if the interstitial ad could not be initialized */
    @Override
    protected final boolean initialize(Activity f) {
        // Without an activity there is no application context for the ad, so initialization
        // reports failure.
        if (f == null)
            return false;

        new StringBuilder("initializeInterstitial: AdMob unitID - ").append(adUnitId);
        // A new ad object replaces any earlier one held in this field.
        interstitialAd = new InterstitialAd(f.getApplicationContext());
        interstitialAd.setAdUnitId (adUnitId);

        if (interstitialAd != null) {
            if (!interstitialAd.isLoaded()) {
                final AdRequest request = buildAdRequest();

                // The listener is attached before loadAd, so load callbacks reach it.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // pool unit check, result unused
                        "${andromo.ads.interstitial.andromo.admob.pool.id}".equals (adUnitId);
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // pool unit check, result unused
                        "${andromo.ads.interstitial.andromo.admob.pool.id}".equals (adUnitId);

                        // Clearing the ad makes isLoaded and show return false until initialize
                        // runs again; the base class is then told about the failure.
                        interstitialAd = null;
                        onInterstitialFailed();
                    }

                    @Override
                    public void onAdOpened() {
                        // pool unit check, result unused
                        "${andromo.ads.interstitial.andromo.admob.pool.id}".equals (adUnitId);
                    }

                    @Override
                    public void onAdClosed() {
                        // A closed ad cannot be shown again, so the reference is dropped first.
                        interstitialAd = null;
                        Context context = AdMobInterstitial.audioContext;
                        // Resume audio that was paused for the ad
                        if (context != null && AdMobInterstitial.audioServiceExists)
                        {
                            // The receiver registered in show is removed before resuming.
                            AdMobInterstitial.unregisterAudioReceiver();

                            // If an item was recorded as paused, a PLAY_IF_PAUSED intent carrying
                            // it goes to AudioService and the record is cleared. Otherwise only
                            // the pending flag is reset.
                            if (AdMobInterstitial.pausedAudioItem != null)
                            {
                                Intent    playIfPaused = new Intent ("com.Torravel.DjLaguDayakHaning.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                playIfPaused.putExtra ("com.Torravel.DjLaguDayakHaning.extra.AUDIO_ITEM", AdMobInterstitial.pausedAudioItem);
                                context.startService (playIfPaused);
                                AdMobInterstitial.pausedAudioItem = null;
                            }
                            else
                                AdMobInterstitial.audioPausePending = false;
                        }

                        // The stored activity is released before the base class is notified of the
                        // close.
                        AdMobInterstitial.audioContext = null;
                        AdMobInterstitial.this.onInterstitialClosed();
                    }
                });

                interstitialAd.loadAd(request);
            }

            return true;
        } else {
            return false;
        }
    }

    /** @return the ad type, AdType.ADMOB for AdMob. */
    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    /** @return false if the interstitial ad is not loaded and could not be shown. */
    @Override
    protected final boolean show(Activity f) {
        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);

        // Only a loaded ad is shown; otherwise the method returns false and audio state is left
        // untouched.
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            // Pause audio while the ad is shown
            AdMobInterstitial.broadcastManager = LocalBroadcastManager.getInstance(f);

            AdMobInterstitial.audioContext = f;

            // The receiver is registered and the pending flag set before the pause intent is sent,
            // so a reply broadcast is not missed.
            AdMobInterstitial.registerAudioReceiver();
            AdMobInterstitial.audioPausePending = true;
            Intent    pauseIfPlaying = new Intent ("com.Torravel.DjLaguDayakHaning.audio.action.PAUSE_IF_PLAYING", null, f, AudioService.class);
            // startService returns null when no matching service exists, which records whether
            // AudioService is present.
            AdMobInterstitial.audioServiceExists = (f.startService (pauseIfPlaying) != null);
            new StringBuilder("Audio service exists: ").append(AdMobInterstitial.audioServiceExists);

            if (!AdMobInterstitial.audioServiceExists)
            {
                // Without an audio service no PAUSED broadcast will arrive
                Log.e ("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                // Undoes the audio setup so onAdClosed skips resuming; the ad is still shown
                // below.
                AdMobInterstitial.audioContext = null;
                AdMobInterstitial.audioPausePending = false;
                AdMobInterstitial.unregisterAudioReceiver();
            }

            // Show ad
            interstitialAd.show();
            return true;
        }
        else { // nothing to display
            return false;
        }
    }

    /** @return whether the interstitial ad is loaded and ready to show if invoked. */
    @Override
    protected final boolean isLoaded() {
        // Same loaded test as in show, so a true result here means show will display the ad.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /** Release the ad */
    @Override
    protected final void destroy() {
        // Only drops the reference; afterwards isLoaded is false and show does nothing.
        if (interstitialAd != null)
            interstitialAd = null;
    }

    /** Release the ad */
    @Override
    protected final void unload() {
        // Same effect as destroy: the reference is dropped and a later initialize is needed.
        if (interstitialAd != null)
            interstitialAd = null;
    }
}
