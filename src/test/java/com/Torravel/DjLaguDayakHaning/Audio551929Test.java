/*
 * Runs the shared checks for Audio551929 titled "DJ Mix 13". On this screen a missing asset opens
 * no info dialog at all.
 */
package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio551929Test extends ScreenJobs<Audio551929> {

    public Audio551929Test() {
        super(Audio551929.class, "DJ Mix 13");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetOnlyRemovesTheProgressDialog() throws Exception {
        // "Not packed" is passed, but it appears nowhere, because no info dialog is built.
        Audio551929 screen = openInfoOfMissingAsset("Not packed");
        // The progress dialog is still the latest one shown, since no later dialog replaced it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Dialog 3 is the one Audio575858Test re-shows as the progress dialog; both 3 and 2 must
        // be gone from the activity's managed dialogs.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
