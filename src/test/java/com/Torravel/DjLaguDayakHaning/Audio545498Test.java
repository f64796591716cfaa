/*
 * Runs the shared checks for Audio545498 titled "DJ Mix 4". It also opens info for a device file
 * whose only tags are title, artist and year, set on the shadow retriever.
 */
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio545498Test extends ScreenJobs<Audio545498> {

    public Audio545498Test() {
        super(Audio545498.class, "DJ Mix 4");
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // The shadow's tags are keyed by this path, so the AudioItem saved below must use the same
        // string.
        DataSource song = DataSource.toDataSource("/music/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The list title "Song" differs from the tag "Tone", which shows which one the dialog
        // prefers.
        savePlaylist(Audio545498.class, new AudioItem("/music/song.mp3", "Song", "A file", AudioItem.Type.FILE));
        Audio545498 screen = open();
        // Context item 6 on row 0 opens the track-info dialog that the asserts below read.
        contextItem(screen, 6, 0);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("Sox", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // No album tag was added, so the album view is hidden rather than left empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoWithoutTagsShowsTheTrackTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws Exception {
        assertMissingAssetShowsTitleAndDescription();
    }
}

