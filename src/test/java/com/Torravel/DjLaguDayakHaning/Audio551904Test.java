/*
 * Runs the shared checks for Audio551904 titled "DJ Mix 9". It covers a tagged file with all four
 * tags plus its description, and a missing asset shown by title alone.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio551904Test extends ScreenJobs<Audio551904> {

    public Audio551904Test() {
        super(Audio551904.class, "DJ Mix 9");
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        openInfoOfTaggedFile();
        // The title is "Song", as on Audio545509, rather than "File".
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // The list's description is shown beside the tags, not replaced by them.
        assertEquals("On the device", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAlone() throws Exception {
        // Empty description; only the title "Gone" is expected.
        Audio551904 screen = openInfoOfMissingAsset("");
        assertEquals("Gone", dialogText(R.id.title_text));
        // With no stream, the stream-status view is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }
}

