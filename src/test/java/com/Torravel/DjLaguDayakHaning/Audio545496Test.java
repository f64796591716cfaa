/*
 * Runs the shared checks for Audio545496 titled "DJ Mix 3". It covers a tagged file and a missing
 * asset in the info dialog.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio545496Test extends ScreenJobs<Audio545496> {

    public Audio545496Test() {
        super(Audio545496.class, "DJ Mix 3");
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        openInfoOfTaggedFile();
        // This screen titles the tagged file "File", while Audio545500Test expects "Song" from the
        // same helper, so the title's source differs between screens.
        assertEquals("File", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // The description is the list's text "On the device", not a tag.
        assertEquals("On the device", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws Exception {
        assertMissingAssetShowsTitleAndDescription();
    }
}

