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
        Audio545508 screen = open();
        contextItem(screen, 6, 1);
        assertEquals("Track two", dialogText(R.id.title_text));
        assertEquals("Another placeholder tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAlone() throws Exception {
        savePlaylist(Audio545508.class, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET));
        Audio545508 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }
}

