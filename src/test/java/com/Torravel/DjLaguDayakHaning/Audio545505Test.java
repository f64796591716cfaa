/*
 * Runs the shared checks for Audio545505 titled "DJ Mix 6". It covers an asset, a tagged file and
 * a missing asset shown with only the title and description.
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
public class Audio545505Test extends ScreenJobs<Audio545505> {

    public Audio545505Test() {
        super(Audio545505.class, "DJ Mix 6");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        openInfoOfTaggedFile();
        // Like Audio545496, this screen shows "File" as the tagged file's title.
        assertEquals("File", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleOnly() throws Exception {
        // The description passed in, "Not packed", is the one the dialog shows.
        Audio545505 screen = openInfoOfMissingAsset("Not packed");
        assertEquals("Gone", dialogText(R.id.title_text));
        // No tags are read for a missing asset, so the artist view is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertEquals("Not packed", dialogText(R.id.description_text));
    }
}

