/*
 * Runs the shared screen checks for Audio545493 titled "DJ Mix 1". This screen reports a missing
 * asset with a toast that names the track.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio545493Test extends ScreenJobs<Audio545493> {

    public Audio545493Test() {
        super(Audio545493.class, "DJ Mix 1");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetToastsTheFailure() throws Exception {
        // The missing track is titled "Gone" and has an empty description, and the toast quotes
        // that title.
        Audio545493 screen = openInfoOfMissingAsset("");
        assertEquals("Unable to open the audio track \"Gone\".", ShadowToast.getTextOfLatestToast());
    }
}

