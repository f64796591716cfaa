/*
 * Runs the shared checks for Audio545509 titled "DJ Mix 8". It covers a tagged file, where title
 * "Song" and description "On the device" appear with the tags, and a missing asset reduced to its
 * title.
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
public class Audio545509Test extends ScreenJobs<Audio545509> {

    public Audio545509Test() {
        super(Audio545509.class, "DJ Mix 8");
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        openInfoOfTaggedFile();
        // The same four tags and the list description appear together; Audio545496 shows "File"
        // for this title instead.
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("On the device", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAlone() throws Exception {
        // An empty description is passed, so only the title "Gone" remains.
        Audio545509 screen = openInfoOfMissingAsset("");
        assertEquals("Gone", dialogText(R.id.title_text));
        // The stream-status view is hidden for a non-stream track.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }
}

