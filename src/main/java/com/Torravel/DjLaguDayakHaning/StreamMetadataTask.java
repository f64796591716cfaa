/*
 * Runs one status request per task. doInBackground derives the 7.html address from the stream uri
 * and reads a bounded amount of the page. It returns either a StreamMetadata or an Integer error
 * code. onPostExecute turns that Object into listener calls.
 */
package com.Torravel.DjLaguDayakHaning;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, http://host:port/7.html, and reports the
 * parsed StreamMetadata to its DialogListener on the main thread.
 * <p>
 * When there is no status, the listener gets onError(uri, code) and then
 * onResult(StreamMetadata.empty()), so the screen still shows the track. The string passed to
 * onError is the stream uri that was asked about: the screens keep it (as "last bad 7.html") and
 * compare it with a track's uri to skip asking that stream again.
 */
final class StreamMetadataTask extends MetadataTask<String> {
    /** Error code: the server answered, but not with a status page. */
    static final int BAD_PAGE = -1;
    /** Error code: the request failed (bad address, no connection, or an HTTP error). */
    static final int REQUEST_FAILED = -3;
    /** A status page is a line; more than this is not one (a server may send audio instead). */
    private static final int MAX_PAGE = 8192;

    /** What a StreamMetadataTask reports to. */
    interface DialogListener {

        /** The status, or StreamMetadata.empty() when there is none. */
        void onResult(StreamMetadata metadata);

        /** There is no status for this uri; code is BAD_PAGE or REQUEST_FAILED. */
        default void onError(String uri, int code) {
        }

        /** The task was cancelled; onResult will not come. */
        default void onCancelled() {
        }
    }

    private final DialogListener listener;
    /**
     * Remembered from the execute argument so that onError can name the uri that failed.
     */
    private String uri;

    StreamMetadataTask(DialogListener listener) {
        this.listener = listener;
    }

    /** Gives the StreamMetadata, or the error code as an Integer. */
    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTCAST servers send the page only to browsers, audio to everyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any answer other than 200 counts as REQUEST_FAILED, not BAD_PAGE.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return REQUEST_FAILED;
                }
                StreamMetadata metadata = StreamMetadata.parse(read(connection));
                // The cast boxes BAD_PAGE so that both branches are Objects; onPostExecute unboxes
                // the Integer again.
                return metadata != null ? metadata : (Object) BAD_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Malformed uris end here too, since MalformedURLException is an IOException.
            return REQUEST_FAILED;
        }
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            char[] buffer = new char[1024];
            // The length is checked before each read, so the text can pass MAX_PAGE by up to one
            // buffer of 1024 chars. A server that streams audio is cut off rather than read
            // forever.
            for (int n; page.length() < MAX_PAGE && (n = in.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamMetadata) {
            listener.onResult((StreamMetadata) result);
        } else {
            // onError always comes before onResult(empty()), so a listener can record the failing
            // uri before it receives the empty status.
            listener.onError(uri, (Integer) result);
            listener.onResult(StreamMetadata.empty());
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
