/*
 * Exercises AudioService directly. Each test hands it the three-track playlist built from
 * resources in setUp, drives it with start intents, and reads back its state getters and the local
 * broadcasts the recorder collects. The media player shadow prepares ordinary sources at once with
 * a one-second duration, so advancing the paused main looper by 1000 ms plays a track to its end.
 * Order matters: states() keeps the STATE extras in arrival order and lastBroadcast() reads the
 * newest one. The recorder is registered before the service is built and removed after each test.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.Torravel.DjLaguDayakHaning.";
    /**
     * Class name of the screen the playlist belongs to; the notification's content intent must
     * point at it.
     */
    private static final String SCREEN = P + "Audio545493";
    /** A file the device cannot decode: it never prepares, the player reports an error. */
    private static final String BROKEN = "/sdcard/broken.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // One-second tones; the broken file never finishes preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BROKEN))
                ? new ShadowMediaPlayer.MediaInfo(1000, -1) : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of the newest player so a test can fire its error listener by hand.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created but not started; each test delivers its own start intents.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Track one, track two, and track three from the list's playlist link.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.fileKey = "Audio545493/playlist_987199_245788_545493";
        expander.id = SCREEN;
        playlist = expander.fromResources(app, R.array.Audio545493_track_files, R.array.Audio545493_track_titles,
                R.array.Audio545493_track_descriptions, R.array.Audio545493_track_types).build();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private void command(String action, int trackIndex) {
        // Always flags 0 and start id 1; idling afterwards lets the preparation and state
        // callbacks posted to the main looper run before the test asserts.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToTheEnd() {
        // 1000 ms equals the tone length set in setUp, so the completion callback fires and the
        // service acts on its repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** Hands the intents started since the last call to the service, as Android would. */
    private void deliverStartedServices() {
        Intent intent;
        // Drains every pending start, including those sent through pending intents or by the ad,
        // then idles once so their effects land.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Broadcasts without a STATE extra are skipped, so the list holds only state changes
            // in order.
            if (intent.hasExtra(P + "extra.STATE")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void playsTheIntentsTrackWithANotificationAndMovesOnAtCompletion() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertEquals("Track one", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // The foreground notification's content intent opens the playlist's screen with
        // AutoPlayTrack set to the playing index, 0 here.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertEquals(0, screen.getIntExtra("AutoPlayTrack", -1));

        playToTheEnd();
        assertEquals("Track two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Each track yields Preparing then Playing; the end of track one starts track two with no
        // Stopped in between.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void pausesSeeksAndResumesWhereItWas() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        // Seeking while paused broadcasts the new position without changing the state.
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, lastBroadcast().getIntExtra(P + "extra.SEEK_POSITION", -1));

        assertEquals(600, service.getCurrentPosition());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // At least 600 because the resumed player may already have moved on; the states show that
        // resuming needs no new Preparing.
        assertTrue(service.getCurrentPosition() >= 600);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void repeatsOneTrackWrapsAllTracksAndStopsAfterTheLastOtherwise() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 2);
        // With ONE_TRACK the end of track three replays track three.
        playToTheEnd();
        assertEquals("Track three", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index, 2, to index 0.
        playToTheEnd();
        assertEquals("Track one", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 2);
        // With OFF the end of the last track stops the service, and the final state broadcast is
        // Stopped.
        playToTheEnd();
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void anItemThatFailsToPrepareStopsWithAnError() {
        // The setUp list holds indices 0 to 2, so the appended broken item is index 3.
        playlist.items.add(new AudioItem(BROKEN, "Broken", "", AudioItem.Type.FILE));
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 3);
        // The broken source never prepares, so the service waits in Preparing until an error
        // arrives.
        assertTrue(service.isPreparing());

        // Fires the error callback a real player would raise; the service stops and broadcasts an
        // error naming the item's title in quotes.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play \"Broken\"", lastBroadcast().getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playsAnotherListOnceItsManagerHasLoadedIt() {
        Intent load = new Intent("load").setClassName(app, SCREEN + "_PlaylistManager");
        // No playlist was set, so the service sends the manager's load pending intent instead of
        // playing and stays stopped.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing the loaded list to the static callback makes the service adopt it and play the
        // index from the earlier intent, 1, which is Track two.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals("Track two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anInterstitialPausesPlayingAudioAndResumesItWhenClosed() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMobInterstitial ad = new AdMobInterstitial("unit");
        assertTrue(ad.initialize(activity));
        assertTrue(ad.show(activity));

        // The first batch pauses the playing track; the resume arrives as a later start, which the
        // second drain delivers.
        deliverStartedServices();
        assertTrue(service.isPaused());
        deliverStartedServices();
        assertTrue(service.isPlaying());
    }

    @Test
    public void anInterstitialLeavesStoppedAudioAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMobInterstitial ad = new AdMobInterstitial("unit");
        assertTrue(ad.initialize(activity));
        assertTrue(ad.show(activity));

        deliverStartedServices();
        assertTrue(service.isStopped());
        // Nothing was playing, so no further intent is started and no state is broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(states().isEmpty());
    }
}
