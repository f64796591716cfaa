/*
 * Holds a playlist's ordered tracks and selected index, with navigation that follows the repeat
 * mode, plus three helpers around it. PlaylistExpander turns a screen's parallel string arrays
 * into a list and reads M3U links through addTracks. PlaylistBuilder does the same on a worker
 * thread and can be cancelled. PlaylistLoader writes a list to a private JSON file and reads it
 * back. AudioService moves currentIndex through advance, previous and setCurrentIndex and writes
 * playerState, so a screen sharing the object sees playback state directly.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the selected index and the repeat and shuffle modes.
 * Built by a screen from its resource arrays (PlaylistExpander), expanded by its playlist manager
 * (PlaylistBuilder), and saved to and loaded from the manager's JSON file (PlaylistLoader).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistMode { AUTOMATIC }

    /** The owning screen's class name. */
    public String id;
    /** The list's key, "AudioNNNNNN/playlist_...": also the asset folder of its tracks. */
    public String name;
    /**
     * Equal to name unless a loaded file stored another value; asset tracks and asset links are
     * opened under it.
     */
    public String folder;
    public PlaylistMode source = PlaylistMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by AudioService.setState for the list it holds; starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** List metadata that the playlist managers carry from the seed list to the expanded one. */
    public String title, description, author, artwork, category, iconUrl, sortOrder, version,
            location, url, fileName, type, folderId, theme, dateCreated, rating, resourceID,
            resourceLabelID, folderPath, filePath, sourceUrl, timestamp, coverUrl, genre, website,
            copyright, subtitle, info, creator, annotation, image, album;

    /**
     * Package-visible so the helpers and the loader fill it directly; list order is play order.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means nothing is selected; advance from -1 goes to 0.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        this.folder = name;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        // Example: with 3 tracks, index 3 or -1 gives null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * null for an out-of-range index or a track without a uri.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: AudioService stores any index here and relies on getItem returning null
        // to stop.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // An out-of-range index, -1 included, never counts as current.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Compares with AudioItem.matches, so among duplicates the first matching track wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match; a null uri finds nothing and gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Only reorders the same objects, so the current one is still there for indexOf to find.
        Collections.shuffle(items);
        // With nothing selected, the index stays -1.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves the selection to the next track; past the end only with ALL_TRACKS, to the first. */
    public boolean advance(AdvanceReason reason) {
        // Example with 5 tracks at index 4: ALL_TRACKS wraps to 0 and returns true; otherwise it
        // returns false and the index stays 4.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves the selection to the previous track; before the first only with ALL_TRACKS, to the last. */
    public boolean previous() {
        if (currentIndex > 0) {
            // min clamps an index past the end: with 3 tracks, index 7 gives 2, the last track,
            // while index 2 gives 1.
            currentIndex = Math.min(currentIndex, items.size()) - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** The same list: the same owner and key. */
    public boolean isSameAs(Playlist other) {
        // Compares identity, not tracks: an expanded list built with the seed's id and name counts
        // as the same list.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** This very object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, then each position with AudioItem.matches.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called by the screens before they hand a list to the service; nothing to prepare. */
    public static void prepare() {
    }

    /**
     * Whether a screen's list holds a playlist link, so that its tracks are fetched by the
     * playlist manager (EXPAND) instead of being read from the arrays directly.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only scans up to the shorter array: with 4 types and 3 files, the fourth type is not
        // checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe: two nulls are equal.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Where playlist links that name an asset are read from; set by the screens' expanders. */
    static Context appContext;

    /**
     * Adds one track per entry of the parallel arrays. A playlist link (M3U text: one uri a line,
     * "#EXTINF:seconds,title" before it) is read, from the web or the list's asset folder, and its
     * tracks are added in its place.
     */
    static void addTracks(List<AudioItem> list, String folder, String[] files, String[] titles,
            String[] descriptions, String[] types, PlaylistBuilder builder) throws IOException {
        // Cancellation is checked before every entry and every link line; tracks added before it
        // stay in the list.
        for (int i = 0; i < files.length && (builder == null || !builder.isCancelled()); i++) {
            // Arrays shorter than files are allowed: a missing type passes null to Type.of, and a
            // missing title or description becomes "".
            AudioItem.Type type = AudioItem.Type.of(i < types.length ? types[i] : null);
            String title = i < titles.length ? titles[i] : "";
            String description = i < descriptions.length ? descriptions[i] : "";
            if (type != AudioItem.Type.PLAYLIST) {
                list.add(new AudioItem(files[i], title, description, type));
                continue;
            }
            // A link with an http or https scheme is fetched from the web; any other link is an
            // asset under the list's folder, read through appContext.
            InputStream in = files[i].startsWith("http://") || files[i].startsWith("https://")
                    ? new URL(files[i]).openStream()
                    : appContext.getAssets().open(folder + "/" + files[i]);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null && (builder == null || !builder.isCancelled())) {
                    line = line.trim();
                    // Example: "#EXTINF:245,Song A" gives the title "Song A", and the seconds are
                    // not used; with no comma, indexOf gives -1 and the whole line becomes the
                    // title.
                    if (line.startsWith("#EXTINF:")) {
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // http and https entries become URL tracks, paths starting with / become
                        // FILE tracks, and anything else becomes an ASSET relative to the folder.
                        AudioItem.Type entryType = line.startsWith("http://") || line.startsWith("https://")
                                ? AudioItem.Type.URL : line.startsWith("/") ? AudioItem.Type.FILE : AudioItem.Type.ASSET;
                        // An entry with no EXTINF line is titled by its uri, and every entry takes
                        // the link's description; the title is reset so it applies to one entry
                        // only.
                        list.add(new AudioItem(line, entryTitle != null ? entryTitle : line, description, entryType));
                        entryTitle = null;
                    }
                }
            } finally {
                // Closing the reader also closes the network or asset stream under it.
                reader.close();
            }
        }
    }

    /** A screen's own builder: the list made from its resource arrays, or the empty seed for EXPAND. */
    public static class PlaylistExpander {
        /** The list's key, which becomes its name and asset folder. */
        public String fileKey;
        /** The owning screen's class name. */
        public String id;
        public PlaylistMode source = PlaylistMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private String[][] arrays;

        /**
         * Sets the shared appContext that addTracks uses for asset links; the application context
         * is kept so that no screen is held.
         */
        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // Stored in addTracks' order: files, titles, descriptions, types.
            arrays = new String[][] {res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes)};
            return this;
        }

        public Playlist build() {
            // fileKey becomes both the name and the asset folder.
            Playlist playlist = new Playlist(id, fileKey);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Without fromResources the list stays empty, which is the seed used for EXPAND.
            if (arrays != null) {
                try {
                    // A null builder means no cancellation checks. An IOException from a link
                    // keeps the tracks added before it, and the list is still returned.
                    addTracks(playlist.items, fileKey, arrays[0], arrays[1], arrays[2], arrays[3], null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Shuffled after filling, while currentIndex is still -1, so no selection has to be
            // kept.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The playlist manager's builder for EXPAND: the list named by the seed's id and name, with the
     * tracks of the arrays and their links. It runs on the manager's worker thread and can be
     * cancelled from the main thread.
     */
    public static class PlaylistBuilder extends Playlist {
        public String imageUrl;
        public String label;
        /**
         * Volatile because cancel and the getters run on the main thread while addTracks runs on
         * the worker.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistBuilder(String id, String name) {
            super(id, name);
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set at the start, so isPending is false from the first entry on.
            started = true;
            running = true;
            try {
                // Passes this builder, so cancel stops the read; tracks go into this object's own
                // items under its folder.
                Playlist.addTracks(items, folder, files, titles, descriptions, types, this);
            } catch (IOException e) {
                e.printStackTrace();
                // A link that fails makes build return null, even though earlier tracks were
                // added.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The expanded list, or null when a link could not be read or the build was cancelled. */
        public Playlist build() {
            // Copies the builder's own fields into the metadata fields inherited from Playlist
            // before handing itself out.
            iconUrl = imageUrl;
            resourceLabelID = label;
            // Returns this same object, not a copy.
            return cancelled || failed ? null : this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may set CANCELLED while load or save runs; they
         * stop at their next check.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. A file that does not parse fails the load. */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            FileInputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked between 8 KB reads; a cancelled load returns with no
                // JSON and state CANCELLED.
                while ((n = in.read(buffer)) > 0 && state != State.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
                if (state == State.CANCELLED) {
                    return;
                }
                // Decoded only after the whole file is read, so multi-byte UTF-8 characters split
                // across reads stay whole.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp throws JSONException and fails the load.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                // I/O errors other than JSON ones propagate to the caller.
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        /** The list read by load. */
        public Playlist getPlaylist(Context context) {
            try {
                // Needs a finished load, which is what sets json; optString with a null default
                // keeps absent keys null.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                // A file without a folder falls back to the name, as the constructor does.
                result.folder = json.optString("folder", result.name);
                // source and each track's type must be enum names, in the form save writes them
                // with name().
                result.source = PlaylistMode.valueOf(json.getString("source"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // -1 when the key is absent, meaning nothing selected.
                result.currentIndex = json.optInt("currentIndex", -1);
                return result;
            } catch (JSONException e) {
                state = State.FAILED;
                return null;
            }
        }

        /** Writes the list given to the constructor, stamped with the time of saving. */
        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The wall-clock time of this save; load reads it back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("source", playlist.source.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null fields are absent
                    // from the file and come back as null through optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.put("tracks", tracks);
                // Checked once, after the JSON is built and before the file is opened, so a
                // cancelled save leaves the old file untouched.
                if (state == State.CANCELLED) {
                    return;
                }
                // MODE_PRIVATE replaces the whole file.
                OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                // Marked FAILED and rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
