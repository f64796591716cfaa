package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio545509Test {

    private Audio545509 open() throws Exception {
        return openFromLauncher(Audio545509.class, null).get();
    }

    @Test
    public void showsThePlaylistExpandedFromItsArrays() throws Exception {
        Audio545509 screen = open();
        assertEquals("DJ Mix 8", screen.getTitle().toString());
        assertEquals("Track one, Track two, Track three", rows(screen));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        Audio545509 screen = open();
        tapRow(screen, 1);
        AudioService service = service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Track two", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        advance(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndStop() throws Exception {
        Audio545509 screen = open();
        AudioService service = service(AudioService.class);
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Track one", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        assertEquals("Track two", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track one", text(screen, R.id.track_title));
        optionsItem(screen, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio545509 screen = open();
        tapRow(screen, 0);
        click(screen, R.id.pause);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertEquals(1500, service(AudioService.class).getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreRememberedInThePreferences() throws Exception {
        Audio545509 screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        optionsItem(screen, R.id.repeat_mode_all);
        Audio545509 again = open();
        click(again, R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getRepeatMode());
    }

    @Test
    public void goToCurrentTrackTellsThatThereIsNone() throws Exception {
        Audio545509 screen = open();
        optionsItem(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackFromItsRowAndTheNowPlayingTextFromTheMenu() throws Exception {
        Audio545509 screen = open();
        contextItem(screen, 4, 1);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track two", shared.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(screen, 0);
        optionsItem(screen, R.id.share);
        assertEquals("Listening to Track one", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Audio545509 screen = open();
        optionsItem(screen, R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio545509_PlaylistManager.getStatus(screen));
        assertEquals("Track one, Track two, Track three", rows(screen));
    }

    @Test
    public void theListIsSavedOnStopAndLoadedOnRestart() throws Exception {
        ActivityController<Audio545509> controller = openFromLauncher(Audio545509.class, null);
        controller.pause().stop();
        settle();
        assertTrue(app().getFileStreamPath("Audio545509_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio545509_PlaylistManager.getStatus(controller.get()));
        // A list saved meanwhile is the one the restarted screen loads.
        savePlaylist(Audio545509.class, new AudioItem("track2.wav", "Saved track", "", AudioItem.Type.ASSET));
        controller.restart().start().resume();
        settle();
        assertEquals(PlaylistStatus.SAVED, Audio545509_PlaylistManager.getStatus(controller.get()));
        assertEquals("Saved track", rows(controller.get()));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        Intent extras = new Intent().putExtra("AutoPlayTrack", 2);
        Audio545509 screen = openFromLauncher(Audio545509.class, extras).get();
        assertTrue(service(AudioService.class).isPlaying());
        assertEquals("Track three", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStreamStatus() throws Exception {
        HttpServer server = Background.serve("/7.html", 200,
                "<html><body>12,1,45,100,8,128,Artist - Song</body></html>".getBytes("UTF-8"));
        try {
            savePlaylist(Audio545509.class, new AudioItem(Background.url(server, "/"), "Radio", "Live", AudioItem.Type.STREAM));
            Audio545509 screen = open();
            contextItem(screen, 6, 0);
            assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text));
            assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (8 unique)"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        String file = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        savePlaylist(Audio545509.class, new AudioItem(file, "A song", "On the card", AudioItem.Type.FILE));
        Audio545509 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("On the card", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAlone() throws Exception {
        savePlaylist(Audio545509.class, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET));
        Audio545509 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        Audio545509 screen = open();
        setAsSound(screen, 1, 0);
        contextItem(screen, 2, 1);
        contextItem(screen, 3, 2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void theDelayedAdLoadShowsTheInterstitialAroundThePlayback() throws Exception {
        Audio545509 screen = open();
        tapRow(screen, 0);
        List<String> states = new ArrayList<String>();
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE"));
            }
        }, new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED"));
        advance(AndromoActivity.AD_DELAY_MILLIS);
        assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());
    }
}

