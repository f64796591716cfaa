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
        Audio545494 screen = open();
        contextItem(screen, 6, 1);
        assertEquals("Track two", dialogText(R.id.title_text));
        assertEquals("Another placeholder tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsItsTitleAsOffline() throws Exception {
        savePlaylist(Audio545494.class, new AudioItem("missing.wav", "Gone", "", AudioItem.Type.ASSET));
        Audio545494 screen = open();
        contextItem(screen, 6, 0);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("The station is offline.", dialogText(R.id.shoutcast_text));
    }
}

