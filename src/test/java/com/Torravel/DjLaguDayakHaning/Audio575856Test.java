/*
 * Runs the shared checks for Audio575856 titled "DJ Mix 14". These are asset info and a missing
 * asset's title and description.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio575856Test extends ScreenJobs<Audio575856> {

    public Audio575856Test() {
        super(Audio575856.class, "DJ Mix 14");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleOnly() throws Exception {
        Audio575856 screen = openInfoOfMissingAsset("Not packed");
        assertEquals("Gone", dialogText(R.id.title_text));
        // The description passed in, "Not packed", is what the dialog shows.
        assertEquals("Not packed", dialogText(R.id.description_text));
    }
}
