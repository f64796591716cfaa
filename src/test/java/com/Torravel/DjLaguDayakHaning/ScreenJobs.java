/*
 * Shared test body for the playlist screens. A subclass passes its activity class and expected
 * title, inherits every @Test here, and calls the non-test helpers for checks that only some
 * screens need. Each test opens the screen as the launcher would and acts on it with clicks, row
 * taps, context and options items. It then reads back the views, the toasts, the AudioService from
 * service(), and the manager's stored status. Time moves only through advance() and settle(), so
 * assertions see just the callbacks run so far. Stream tests serve status pages from a local HTTP
 * server that is stopped in finally blocks.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs every playlist screen does in the same way, one test a job, through the screen as the
 * launcher opens it. Each screen's test class runs them on its screen and adds its own.
 */
public abstract class ScreenJobs<T extends Activity> {

    /**
     * The activity under test; its simple name also names its preferences file and its saved
     * playlist.
     */
    private final Class<T> screenClass;
    private final String title;

    ScreenJobs(Class<T> screenClass, String title) {
        this.screenClass = screenClass;
        this.title = title;
    }

    T open() throws Exception {
        // Opened without extras, as from the launcher; each call makes a new activity.
        return openFromLauncher(screenClass, null).get();
    }

    /** Shows the track info of the list's second track, an asset without tags: its title and description. */
    void assertAssetInfoShowsTitleAndDescription() throws Exception {
        T screen = open();
        // Context item of group 6 on row index 1, the second track.
        contextItem(screen, 6, 1);
        assertEquals("Track two", dialogText(R.id.title_text));
        assertEquals("Another placeholder tone", dialogText(R.id.description_text));
    }

    /** Opens the screen on a list of one asset, "Gone", that is not packed, and asks for its track info. */
    T openInfoOfMissingAsset(String description) throws Exception {
        // The saved list is the one the screen loads, so row 0 is this asset.
        savePlaylist(screenClass, new AudioItem("missing.wav", "Gone", description, AudioItem.Type.ASSET));
        T screen = open();
        contextItem(screen, 6, 0);
        return screen;
    }

    /** Opens the track info of a missing asset: its title and description show. */
    void assertMissingAssetShowsTitleAndDescription() throws Exception {
        openInfoOfMissingAsset("Not packed");
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("Not packed", dialogText(R.id.description_text));
    }

    /**
     * Opens the screen on a list of one file, "File", "On the device", whose tags a device's
     * retriever would read as title "Song", artist "Band", album "Album" and year "1999", and asks
     * for its track info.
     */
    T openInfoOfTaggedFile() throws Exception {
        // The retriever shadow answers only for this exact source, so the item's path must match
        // it.
        DataSource song = DataSource.toDataSource("/music/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        savePlaylist(screenClass, new AudioItem("/music/song.mp3", "File", "On the device", AudioItem.Type.FILE));
        T screen = open();
        contextItem(screen, 6, 0);
        return screen;
    }

    /** For the screens with a blink timer: the current time shows while playing and blinks while paused. */
    void assertTheCurrentTimeBlinksOnlyWhilePaused() throws Exception {
        T screen = open();
        tapRow(screen, 0);
        advance(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.pause);
        // One blink period after pausing, the time is hidden.
        advance(BlinkTimer.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        // Three periods after resuming, it must be shown, so blinking has stopped while playing.
        advance(BlinkTimer.PERIOD_MILLIS * 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** The status the screen's playlist manager keeps in its preferences. */
    private PlaylistStatus status() {
        // Enum.valueOf throws on a missing STATUS, so this fails when the manager never stored
        // one.
        return PlaylistStatus.valueOf(app().getSharedPreferences(
                "com.Torravel.DjLaguDayakHaning." + screenClass.getSimpleName() + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    @Test
    public void showsThePlaylistExpandedFromItsArrays() throws Exception {
        T screen = open();
        assertEquals(title, screen.getTitle().toString());
        // On first open, the rows come from the screen's resource arrays.
        assertEquals("Track one, Track two, Track three", rows(screen));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        T screen = open();
        // Row index 1 is the second track.
        tapRow(screen, 1);
        AudioService service = service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Track two", text(screen, R.id.track_title));
        // The total shows whole seconds of TRACK_MILLIS, which the seek bar also uses as its
        // maximum.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While playing, the play button is gone and pause is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        advance(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() throws Exception {
        T screen = open();
        AudioService service = service(AudioService.class);
        // Play with no track chosen starts the first one.
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track one", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals("Track two", text(screen, R.id.track_title));
        // Next and previous each move one row.
        click(screen, R.id.prev);
        assertEquals("Track one", text(screen, R.id.track_title));
        optionsItem(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        T screen = open();
        tapRow(screen, 0);
        click(screen, R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertEquals(1500, service(AudioService.class).getCurrentPosition());
        // 1500 ms shows as 0:01, so the display drops the partial second.
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedInThePreferences() throws Exception {
        T screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat indicator turns on repeating one song; the options item then switches to all
        // tracks.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        optionsItem(screen, R.id.repeat_mode_all);
        // A new screen followed by play must carry both modes into the service, read back from the
        // preferences.
        T again = open();
        click(again, R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getRepeatMode());
    }

    @Test
    public void goToCurrentTrackTellsThatThereIsNone() throws Exception {
        T screen = open();
        // Nothing has played yet, so there is no current track.
        optionsItem(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackFromItsRowAndTheNowPlayingTextFromTheMenu() throws Exception {
        T screen = open();
        // Group 4 on row 1 sends the second track as plain text.
        contextItem(screen, 4, 1);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track two", shared.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(screen, 0);
        // Once a row is playing, the menu's share uses the now-playing text.
        optionsItem(screen, R.id.share);
        assertEquals("Listening to Track one", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        T screen = open();
        // Refresh expands the arrays again and saves, leaving status SAVED and the same three
        // rows.
        optionsItem(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("Track one, Track two, Track three", rows(screen));
    }

    @Test
    public void theListIsSavedOnStopAndLoadedOnRestart() throws Exception {
        ActivityController<T> controller = openFromLauncher(screenClass, null);
        // Stopping the screen saves its list to <screen>_playlist.json in the app's files and
        // records SAVED.
        controller.pause().stop();
        settle();
        assertTrue(app().getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
        // A list saved meanwhile is the one the restarted screen loads.
        savePlaylist(screenClass, new AudioItem("track2.wav", "Saved track", "", AudioItem.Type.ASSET));
        // The restart reloads from the file instead of keeping the list it had in memory.
        controller.restart().start().resume();
        settle();
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("Saved track", rows(controller.get()));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack 2 opens on the third track and starts it.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 2);
        T screen = openFromLauncher(screenClass, extras).get();
        assertTrue(service(AudioService.class).isPlaying());
        assertEquals("Track three", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        HttpServer server = Background.serve("/7.html", 200,
                "<html><body>12,1,45,100,8,128,Artist - Song</body></html>".getBytes("UTF-8"));
        try {
            // The stream URL is the server root; the screen requests /7.html under it, the only
            // path served.
            savePlaylist(screenClass, new AudioItem(Background.url(server, "/"), "Radio", "Live", AudioItem.Type.STREAM));
            T screen = open();
            contextItem(screen, 6, 0);
            // The dialog title is the item title, a blank line, then the song.
            assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text));
            assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (8 unique)"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamWithoutStatusIsAskedOnceThoughTheScreenIsRecreated() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            savePlaylist(screenClass, new AudioItem(Background.url(server, "/"), "Radio", "Live", AudioItem.Type.STREAM));
            ActivityController<T> controller = openFromLauncher(screenClass, null);
            contextItem(controller.get(), 6, 0);
            assertEquals("Radio", dialogText(R.id.title_text));
            // Robolectric prepares a managed dialog only when it creates it, so the second look-up needs a new screen.
            controller.recreate();
            settle();
            contextItem(controller.get(), 6, 0);
            assertEquals("Radio", dialogText(R.id.title_text));
            // The failed lookup is remembered across the recreated screen, so the server was asked
            // only once.
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aScreenTurnedWhileAnAssetsInfoIsFetchedKeepsItsList() throws Exception {
        ActivityController<T> controller = openFromLauncher(screenClass, null);
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        // Selected directly, without settling, so the info fetch is still pending when the screen
        // turns.
        controller.get().onContextItemSelected(info);
        // The screen turns before the fetch is done, and Android shows the restored progress
        // dialog again before the new screen's list is loaded.
        controller.recreate();
        controller.get().showDialog(3);
        settle();
        // After the fetch and the dialog finish, the new screen still shows the full list.
        assertEquals("Track one, Track two, Track three", rows(controller.get()));
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        T screen = open();
        // Three context actions on different rows; afterwards each of the three default sound URIs
        // must be set.
        setAsSound(screen, 1, 0);
        contextItem(screen, 2, 1);
        contextItem(screen, 3, 2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void theDelayedAdLoadShowsTheInterstitialAroundThePlayback() throws Exception {
        T screen = open();
        tapRow(screen, 0);
        List<String> states = new ArrayList<String>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE"));
            }
        }, new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED"));
        // Advancing by the ad delay shows the interstitial, which pauses playback and then resumes
        // it.
        advance(AndromoActivity.AD_DELAY_MILLIS);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
    }
}
