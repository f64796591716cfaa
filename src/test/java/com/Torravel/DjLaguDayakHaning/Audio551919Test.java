package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio551919Test extends ScreenJobs<Audio551919> {

    public Audio551919Test() {
        super(Audio551919.class, "DJ Mix 12");
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        Audio551919 screen = open();
        tapRow(screen, 0);
        click(screen, R.id.pause);
        advance(BlinkTimer.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        advance(BlinkTimer.PERIOD_MILLIS * 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        DataSource source = DataSource.toDataSource("/music/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        savePlaylist(Audio551919.class, new AudioItem("/music/song.mp3", "A song", "On the device", AudioItem.Type.FILE));
        Audio551919 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("On the device", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleOnly() throws Exception {
        Audio551919 screen = openInfoOfMissingAsset("Not packed");
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("Not packed", dialogText(R.id.description_text));
    }
}
