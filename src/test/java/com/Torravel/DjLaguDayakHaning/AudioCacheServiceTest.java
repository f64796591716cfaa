/*
 * Starts the cache service with a download intent for a track served by a local HTTP server. It
 * then runs the main looper until the service marks the item DOWNLOADED, and checks the cached
 * file's size and that the autoplay pending intent was sent. The server is stopped in the finally
 * block so a failed assertion does not leave the port bound.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioCacheServiceTest {

    @Test
    public void downloadIntentCachesTheTrackThenSendsItsAutoplayIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 20000-byte body of zeros; the cached file must have exactly this length.
        HttpServer server = Background.serve("/song.mp3", 200, new byte[20000]);
        try {
            String uri = Background.url(server, "/song.mp3");
            Intent play = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, app, AudioService.class);
            Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
            download.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
            download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
            download.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
            // After create, startCommand(0, 1) delivers the download intent with no flags and
            // start id 1.
            final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, download)
                    .create().startCommand(0, 1).get();
            Background.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);

            CacheItem item = cache.getCacheItem(uri);
            assertTrue(item.downloaded);
            assertEquals(20000, new File(cache.getCachePath(item.fileName)).length());
            // Sending the autoplay pending intent registers a start of AudioService, so the next
            // started service carries the PLAY action.
            assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        } finally {
            server.stop(0);
        }
    }
}
