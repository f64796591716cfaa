/*
 * Runs the shared checks for Audio551909 titled "DJ Mix 10". These are the paused-time blink,
 * asset info with tags, and a missing asset. Tags are added to a packed asset's path before the
 * screen opens.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio551909Test extends ScreenJobs<Audio551909> {

    public Audio551909Test() {
        super(Audio551909.class, "DJ Mix 10");
    }

    @Test
    public void theCurrentTimeBlinksOnlyWhilePaused() throws Exception {
        assertTheCurrentTimeBlinksOnlyWhilePaused();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Only artist and year are tagged; no title tag is set, so the title must come from the
        // list entry.
        tagAsset("Audio551909/playlist_987199_245788_551909/track2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        tagAsset("Audio551909/playlist_987199_245788_551909/track2.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The screen opens after tagging, so the lookup reads the shadow's tags for this asset.
        Audio551909 screen = open();
        // Context item 6 on row 1 opens info for the second track, the one tagged above.
        contextItem(screen, 6, 1);
        // "Track two" and "Another placeholder tone" are the list's own title and description,
        // shown beside the tag values.
        assertEquals("Track two", dialogText(R.id.title_text));
        assertEquals("Sox", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("Another placeholder tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws Exception {
        assertMissingAssetShowsTitleAndDescription();
    }
}
