package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio545496Test extends ScreenJobs<Audio545496> {

    public Audio545496Test() {
        super(Audio545496.class, "DJ Mix 3");
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        DataSource song = DataSource.toDataSource("/music/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        savePlaylist(Audio545496.class, new AudioItem("/music/song.mp3", "Song", "A file", AudioItem.Type.FILE));
        Audio545496 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("Sox", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A file", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws Exception {
        Audio545496 screen = openInfoOfMissingAsset("Not there");
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("Not there", dialogText(R.id.description_text));
    }
}

