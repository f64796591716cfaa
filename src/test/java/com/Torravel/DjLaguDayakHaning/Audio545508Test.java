/*
 * Runs the shared checks for Audio545508 titled "DJ Mix 7". A missing asset's dialog shows only
 * its title.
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
public class Audio545508Test extends ScreenJobs<Audio545508> {

    public Audio545508Test() {
        super(Audio545508.class, "DJ Mix 7");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAlone() throws Exception {
        // An empty description is passed, and the stream-status view is hidden because the track
        // is not a stream.
        Audio545508 screen = openInfoOfMissingAsset("");
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }
}

