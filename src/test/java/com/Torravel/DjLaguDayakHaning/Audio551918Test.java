/*
 * Runs the shared checks for Audio551918 titled "DJ Mix 11". These are the paused-time blink,
 * asset info with its title and description, and the same for a missing asset.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio551918Test extends ScreenJobs<Audio551918> {

    public Audio551918Test() {
        super(Audio551918.class, "DJ Mix 11");
    }

    @Test
    public void theCurrentTimeBlinksOnlyWhilePaused() throws Exception {
        // The current time should blink only while playback is paused, not while it plays.
        assertTheCurrentTimeBlinksOnlyWhilePaused();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws Exception {
        // A missing asset still shows the title and description the list holds.
        assertMissingAssetShowsTitleAndDescription();
    }
}
