/*
 * Points StreamMetadataTask at a local HTTP server whose only page is /7.html, while the task is
 * given a /stream address on that server, so every report depends on the task fetching that status
 * page. The listener appends each callback to reports in order. A failure yields an error entry
 * followed by the shared empty metadata.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StreamMetadataTaskTest {
    private HttpServer server;
    private final List<Object> reports = new ArrayList<Object>();

    /** Records onError as "uri code", then the result. */
    private final StreamMetadataTask.DialogListener listener = new StreamMetadataTask.DialogListener() {
        @Override
        public void onResult(StreamMetadata metadata) {
            reports.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            reports.add(uri + " " + code);
        }
    };

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void ask(String uri) throws InterruptedException {
        new StreamMetadataTask(listener).execute(uri);
        // Waits until the last report is metadata, which ends every run: success gives only that
        // entry, and failure gives the error entry first.
        Background.await(() -> reports.size() > 0 && reports.get(reports.size() - 1) instanceof StreamMetadata);
    }

    @Test
    public void statusPageBecomesStreamMetadata() throws Exception {
        server = Background.serve("/7.html", 200,
                "<html><body>12,1,45,100,8,128,Artist - Song, live</body></html>".getBytes("UTF-8"));
        ask(Background.url(server, "/stream"));

        assertEquals(1, reports.size());
        StreamMetadata metadata = (StreamMetadata) reports.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(45, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(8, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
    }

    @Test
    public void pageWithoutStatusIsReportedAsBadPage() throws Exception {
        server = Background.serve("/7.html", 200, "<html><body>not a status</body></html>".getBytes("UTF-8"));
        String uri = Background.url(server, "/stream");
        ask(uri);

        // A page that is not a status line gives code -1.
        assertEquals(uri + " -1", reports.get(0));
        assertSame(StreamMetadata.empty(), reports.get(1));
    }

    @Test
    public void failedRequestIsReportedAsFailed() throws Exception {
        server = Background.serve("/7.html", 404, new byte[0]);
        String uri = Background.url(server, "/stream");
        ask(uri);

        // A 404 answer gives code -3, and again the same empty metadata instance follows.
        assertEquals(uri + " -3", reports.get(0));
        assertSame(StreamMetadata.empty(), reports.get(1));
    }
}
