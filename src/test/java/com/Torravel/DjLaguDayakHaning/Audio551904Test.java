package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio551904Test extends ScreenJobs<Audio551904> {

    public Audio551904Test() {
        super(Audio551904.class, "DJ Mix 9");
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        String file = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        savePlaylist(Audio551904.class, new AudioItem(file, "A song", "On the card", AudioItem.Type.FILE));
        Audio551904 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("On the card", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAlone() throws Exception {
        Audio551904 screen = openInfoOfMissingAsset("");
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }
}

