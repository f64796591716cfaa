/*
 * Runs the shared checks for Audio551919 titled "DJ Mix 12". These are the paused-time blink, a
 * tagged file's info and a missing asset's info.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio551919Test extends ScreenJobs<Audio551919> {

    public Audio551919Test() {
        super(Audio551919.class, "DJ Mix 12");
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        assertTheCurrentTimeBlinksOnlyWhilePaused();
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        openInfoOfTaggedFile();
        // No album is asserted here, unlike the other tagged-file tests; only title, artist, year
        // and description are checked.
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("On the device", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws Exception {
        // A missing asset still shows the list's title and description.
        assertMissingAssetShowsTitleAndDescription();
    }
}
