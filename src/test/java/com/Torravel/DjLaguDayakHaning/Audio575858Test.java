/*
 * Drives the Audio575858 screen directly rather than through ScreenJobs. It covers the list
 * expanded from its arrays, playback through AudioService, seeking, the saved shuffle and repeat
 * modes, sharing, and saving the list on stop. It also covers stream status fetched from a local
 * HttpServer, asset tags, a lookup lost to recreation, and setting system sounds. Each test opens
 * a new screen from the launcher, and state shared across opens shows up in the preferences, the
 * playlist file and the running service.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio575858Test {

    /**
     * The null passed with the class opens a plain launch; get() hands back the running activity.
     */
    private Audio575858 open() throws Exception {
        return openFromLauncher(Audio575858.class, null).get();
    }

    @Test
    public void showsThePlaylistExpandedFromItsArrays() throws Exception {
        Audio575858 screen = open();
        assertEquals("DJ Mix 15", screen.getTitle().toString());
        // The three rows appear in array order, joined by ", ", before any list has been saved.
        assertEquals("Track one, Track two, Track three", rows(screen));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        Audio575858 screen = open();
        // Tapping row 1 starts playback of that track, and the controls below must follow the
        // service.
        tapRow(screen, 1);
        assertTrue(service(AudioService.class).isPlaying());
        assertEquals("Track two", text(screen, R.id.track_title));
        // The total is TRACK_MILLIS formatted by TimeFormat; "0:02" means the track lasts from
        // 2000 up to 2999 ms.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While playing, play is hidden and pause is shown; the pause branch below checks the
        // reverse.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 1000 ms of clock time the current time reads "0:01".
        advance(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() throws Exception {
        Audio575858 screen = open();
        AudioService service = service(AudioService.class);
        // Play with nothing selected starts the first track, "Track one".
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track one", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from track one is track two, and prev comes back, so neither wraps here.
        click(screen, R.id.next);
        assertEquals("Track two", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track one", text(screen, R.id.track_title));
        // Stop clears the title to "No track" as well as stopping the service.
        optionsItem(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio575858 screen = open();
        tapRow(screen, 0);
        // Pausing first keeps the clock from moving the position after the seek.
        click(screen, R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, the same as a drag, so the screen seeks the
        // service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertEquals(1500, service(AudioService.class).getCurrentPosition());
        // 1500 ms formats as "0:01" because TimeFormat drops the part below a second.
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedInThePreferences() throws Exception {
        Audio575858 screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first repeat tap chooses the current song; the menu item then switches to all
        // tracks.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        optionsItem(screen, R.id.repeat_mode_all);
        // A second screen and a play call read back both modes, so they must be stored, not held
        // in the first screen.
        Audio575858 again = open();
        click(again, R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getRepeatMode());
    }

    @Test
    public void sharesATrackFromItsRowAndTheNowPlayingTextFromTheMenu() throws Exception {
        Audio575858 screen = open();
        // Context item 4 on row 1 shares that row's title in a SEND intent.
        contextItem(screen, 4, 1);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track two", shared.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(screen, 0);
        // The menu share uses the track now playing, row 0, not the last shared row.
        optionsItem(screen, R.id.share);
        assertEquals("Listening to Track one", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Audio575858 screen = open();
        optionsItem(screen, R.id.refresh);
        // Refresh leaves the list in the SAVED status and the rows unchanged.
        assertEquals(PlaylistStatus.SAVED, Audio575858_PlaylistManager.readStatus(screen));
        assertEquals("Track one, Track two, Track three", rows(screen));
    }

    @Test
    public void theListIsSavedOnStopAndLoadedOnRestart() throws Exception {
        ActivityController<Audio575858> controller = openFromLauncher(Audio575858.class, null);
        // Pause and stop write the list to Audio575858_playlist.json in app storage and mark it
        // SAVED.
        controller.pause().stop();
        settle();
        assertTrue(app().getFileStreamPath("Audio575858_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio575858_PlaylistManager.readStatus(controller.get()));
        // A list saved meanwhile is the one the restarted screen loads.
        savePlaylist(Audio575858.class, new AudioItem("track2.wav", "Saved track", "", AudioItem.Type.ASSET));
        // The restart loads the list saved in between, so status reads FRESH and the single row is
        // "Saved track".
        controller.restart().start().resume();
        settle();
        assertEquals(PlaylistStatus.FRESH, Audio575858_PlaylistManager.readStatus(controller.get()));
        assertEquals("Saved track", rows(controller.get()));
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        // The status page at /7.html is a comma list. Field one, 12, and field five, 8, become
        // "Listeners: 12 (8 unique)", and the last field becomes the now-playing text.
        HttpServer server = Background.serve("/7.html", 200,
                "<html><body>12,1,45,100,8,128,Artist - Song</body></html>".getBytes("UTF-8"));
        try {
            String url = Background.url(server, "/");
            savePlaylist(Audio575858.class, new AudioItem(url, "Radio", "Live", AudioItem.Type.STREAM));
            Audio575858 screen = open();
            contextItem(screen, 6, 0);
            // The stream's title and song are joined with a blank line between them.
            assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text));
            assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (8 unique)"));
            // For a stream, the description shows the URL, not the list's "Live" text.
            assertEquals(url, dialogText(R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamWithoutStatusIsShownAloneAndNotAskedAgain() throws Exception {
        List<String> asked = new ArrayList<String>();
        // Port 0 lets the system pick a free port; every path asked for is recorded, and each
        // answer is a 404 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            savePlaylist(Audio575858.class, new AudioItem(Background.url(server, "/"), "Radio", "Live", AudioItem.Type.STREAM));
            Audio575858 screen = open();
            contextItem(screen, 6, 0);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            // A second info request for the same stream must not ask the server again; the
            // recorded list holds one "/7.html".
            contextItem(screen, 6, 0);
            assertEquals("Radio", dialogText(R.id.title_text));
            assertEquals("[/7.html]", asked.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        String track = "Audio575858/playlist_987199_245788_575858/track1.wav";
        tagAsset(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // Artist, album and genre are tagged, but no year.
        tagAsset(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        tagAsset(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        Audio575858 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Track one", dialogText(R.id.title_text));
        assertEquals("Sox", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        // With no year tag, the year field shows the genre, "Test".
        assertEquals("Test", dialogText(R.id.year_text));
        // The description shown is the asset's file name, "track1.wav".
        assertEquals("track1.wav", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsWhatTheListKnows() throws Exception {
        // The saved list names an asset that is not packed, so the dialog can only show what the
        // entry holds.
        savePlaylist(Audio575858.class, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET));
        Audio575858 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Gone", dialogText(R.id.title_text));
        // The description falls back to the entry's path, "missing.wav".
        assertEquals("missing.wav", dialogText(R.id.description_text));
    }

    @Test
    public void aLookupLostWithTheScreenToastsTheFailure() throws Exception {
        ActivityController<Audio575858> controller = openFromLauncher(Audio575858.class, null);
        // The screen is turned while the track's info is looked up.
        List<Runnable> lookups = new ArrayList<Runnable>();
        // Tasks are held in the list instead of run, so the lookup never finishes before the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        contextItem(controller.get(), 6, 1);
        controller.recreate();
        // Android shows the progress dialog again on the new screen; Robolectric does not keep
        // an activity's dialogs in its saved state, so the test shows it.
        controller.get().showDialog(3);
        settle();
        // Once the new screen settles with its progress dialog showing, it reports the lost lookup
        // as a toast.
        assertEquals("Unable to get track info. Try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        Audio575858 screen = open();
        // Rows 0, 1 and 2 are set as ringtone, notification and alarm sound through items 1, 2 and
        // 3.
        setAsSound(screen, 1, 0);
        contextItem(screen, 2, 1);
        contextItem(screen, 3, 2);
        // Only a non-null default URI is checked for each type, not which track it points to.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }
}
