/*
 * Parses a stream server's status page into an immutable value. parse takes the text between the
 * body tags and splits it into seven comma-separated fields. The first six become integers in page
 * order, and the rest is kept as the song title. A page with no body, fewer than seven fields or a
 * non-numeric count gives null. The shared EMPTY instance stands for no status.
 */
package com.Torravel.DjLaguDayakHaning;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream server's status, as its SHOUTCAST-style page 7.html gives it:
 * {@code <body>current listeners,status,peak,max,unique,bitrate,song title</body>}.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** 0 = the server has no source (offline), otherwise online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The arguments come in page order, not field order: listeners, status, peak, max, unique,
     * bitrate, title.
     */
    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no status" value, compared with ==: the screens then show the track alone. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, or "". */
    String getSongTitle() {
        return songTitle;
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    static StreamMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the song title: "3,1,9,100,5,128,Hello, World" gives
        // the title "Hello, World".
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(number(values[0]), number(values[1]), number(values[2]),
                    number(values[3]), number(values[4]), number(values[5]), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }
}
