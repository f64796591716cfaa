package com.Torravel.DjLaguDayakHaning;

import static com.Torravel.DjLaguDayakHaning.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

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
        Audio551918 screen = open();
        tapRow(screen, 0);
        advance(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.pause);
        advance(BlinkTimer.PERIOD_MILLIS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        advance(BlinkTimer.PERIOD_MILLIS * 3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        assertAssetInfoShowsTitleAndDescription();
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAndDescription() throws Exception {
        Audio551918 screen = openInfoOfMissingAsset("Not packed");
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("Not packed", dialogText(R.id.description_text));
    }
}
