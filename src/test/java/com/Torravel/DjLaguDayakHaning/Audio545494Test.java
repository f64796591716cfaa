/*
 * Runs the shared screen checks for Audio545494 titled "DJ Mix 2". A missing asset opens the info
 * dialog with its title and an offline notice in the stream-status field.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio545494Test extends ScreenJobs<Audio545494> {

    public Audio545494Test() {
        super(Audio545494.class, "DJ Mix 2");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAsOffline() throws Exception {
        Audio545494 screen = openInfoOfMissingAsset("");
        // The title comes from the list entry "Gone", and the stream-status view holds the offline
        // text even though the track is an asset.
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("The station is offline.", dialogText(R.id.shoutcast_text));
    }
}

