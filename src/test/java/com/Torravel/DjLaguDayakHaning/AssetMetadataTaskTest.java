/*
 * Runs AssetMetadataTask on a packed WAV asset and checks the TrackInfo it reports. The shadow
 * retriever is given tags for the asset's descriptor, offset and length. The test then waits on a
 * flag that the callback sets from the background run.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AssetMetadataTaskTest {
    /**
     * One-element array so the lambda can store the result it receives; the field beside it tells
     * the wait loop that the callback ran.
     */
    private final TrackInfo[] result = new TrackInfo[1];
    private boolean reported;

    @Test
    public void tagsOfAnAssetAreRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio545493/playlist_987199_245788_545493/track1.wav");
        // What a device's retriever would read from this file.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        new AssetMetadataTask((TrackInfoCallback) info -> {
            result[0] = info;
            reported = true;
        }).execute(asset);
        // Waits until the callback has set the flag; the result is read only after that.
        Background.await(() -> reported);

        assertEquals("Tone", result[0].title);
        assertEquals("Sox", result[0].artist);
        // No album tag was added, so the task leaves album null rather than an empty string.
        assertNull(result[0].album);
        assertEquals("2024", result[0].year);
    }
}
