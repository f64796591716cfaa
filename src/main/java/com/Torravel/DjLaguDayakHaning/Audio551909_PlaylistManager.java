/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks its work
 * from the intent action: loadPlaylist, the inline expansion code, or savePlaylist. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, where
 * readStatus and its helpers can query it. The static currentPlaylist is the hand-off between
 * steps: a load sets it, an expansion reads and replaces it, and a save writes it out. Cancel
 * intents are caught in onStartCommand on the main thread so they can interrupt work already
 * running.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Client service to load and expand playlists asynchronously.
 * 
 * The client sends instructions to the service via intents to load, expand and
 * save playlists. Intents for each of those actions should be sent via
 * {@link Context#startService(Intent)} specifying this class as the destination
 * and including an extra whose key is {@link #FILENAME}, containing the path to
 * the playlist file to load or save.
 * 
 * The service notifies the client of the success or failure of each of those
 * actions by sending local broadcast intents, the action of which will be
 * {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED},
 * {@link #BROADCAST_PLAYLIST_SAVED}, {@link #BROADCAST_PLAYLIST_EXPANDED} or
 * {@link #BROADCAST_ERROR}, the last of which will also have an extra whose key
 * is {@link #STATUS} and whose value is the name of one of the
 * {@link PlaylistStatus} values.
 */
public class Audio551909_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; every broadcast, errors included, is sent through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, which run on the main
     * thread, can cancel the worker thread's current load or build; volatile makes those writes
     * visible across threads. savePlaylist also replaces loader with a saving instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance and both load and expand see it.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance between intents and can be read or
     * replaced through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio551909_PlaylistManager() {
        super("Audio551909_PlaylistManager");
    }

    /**
     * Shared start of the action and broadcast names; the extra keys below use a separate prefix
     * string of their own.
     */
    private static final String PREFIX = "com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String FILENAME = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";

    private static final String MAX_AGE_MILLISECS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String FILES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";

    private static final String TITLES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";

    private static final String DESCRIPTIONS_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String STATUS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";

    /**
     * Sends a maximum age of 0, which loadPlaylist treats as no age limit, so a load started this
     * way never ends STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio551909_PlaylistManager.class);
        i.putExtra(Audio551909_PlaylistManager.FILENAME, filename);
        i.putExtra(Audio551909_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio551909_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Written before anything else so isLoading reports true to other components while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio551909_PlaylistManager.FILENAME);
                // if MAX_AGE_MILLISECS is greater than zero and the playlist
                // file is older than that number of milliseconds, send a
                // notification and don't actually load the playlist
                final long maxAgeMillisecs = intent.getLongExtra(Audio551909_PlaylistManager.MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;
                // A null or empty filename is rejected before any loader is created, and the error
                // broadcast then carries no PLAYLIST_ID.
                if (filename != null && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    playlist = null;
                    // setStatus must come before broadcastError because the broadcast copies the
                    // status field into its STATUS extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel may arrive during loadPlaylist by any of three routes: the service
                // flag, the loader's own state, or a cancelled expander. Any of them turns the
                // result into a CANCELLED_LOADING error even if a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(Audio551909_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(Audio551909_PlaylistManager.FILENAME, filename);
                            playlistLoadedIntent.putExtra(Audio551909_PlaylistManager.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // A null result here means loadPlaylist set STALE, NOT_FOUND or
                        // ERROR_LOADING; that status name goes out in the STATUS extra so
                        // receivers can tell why.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(Audio551909_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(Audio551909_PlaylistManager.STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(Audio551909_PlaylistManager.FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio551909_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever currentPlaylist holds; with none it fails with
                // ERROR_EXPANDING before reading any extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String originalPlaylistId;
                if (playlist != null) {
                    originalPlaylistId = playlist.id;
                } else {
                    originalPlaylistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                // All four resource IDs default to 0 when missing, so callers must supply each
                // string array resource; the arrays are handed together to addTracks.
                final int filesResId = intent.getIntExtra(Audio551909_PlaylistManager.FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio551909_PlaylistManager.TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio551909_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio551909_PlaylistManager.TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio551909_PlaylistManager.FILENAME);
                // A missing FILENAME gives null, and "".equals(null) is false, so shouldSave can
                // still be true; savePlaylist then rejects the null name with ERROR_SAVING. Only
                // an explicitly empty name turns the save off.
                final boolean shouldSave =
                        !("".equals(filename))
                        && intent.getBooleanExtra(Audio551909_PlaylistManager.SAVE_AFTER_EXPANDING, false);

                final Playlist expanded;
                // A cancel that arrived before this point ends the expansion here without reading
                // any resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before building so a cancel intent can call
                        // expander.cancel() while addTracks and build run. The new builder keeps
                        // the original id and name, and the metadata fields are copied over below.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.website = playlist.website;
                            expander.author = playlist.author;
                            expander.copyright = playlist.copyright;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // Checked before the result because a builder cancelled mid-build must report
                // cancellation even if build still returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced and the expanded
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(Audio551909_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        playlistExpandedIntent.putExtra(Audio551909_PlaylistManager.PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // Runs after the expanded broadcast, so receivers hear of the expansion before
                    // SAVING and then SAVED or an error.
                    if (shouldSave) {
                        savePlaylist(expanded, filename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (Audio551909_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio551909_PlaylistManager.FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (Audio551909_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio551909_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// Don't cancel in the middle of writing the playlist file...
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without a running
     * service instance. Returns UNKNOWN when nothing has been stored yet; a stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result =
                        PlaylistStatus.valueOf(sharedPreferences.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Updates the field and persists the name synchronously with commit, so readStatus sees the
     * new value as soon as this returns; outgoing broadcasts report the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status is current, so callers set the failure status first. FILENAME and
     * PLAYLIST_ID are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio551909_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio551909_PlaylistManager.STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio551909_PlaylistManager.FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            errorIntent.putExtra(Audio551909_PlaylistManager.PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Cancelled
     * loads leave the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillisecs = loadStartTime - loader.timestamp;
                    if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        // FRESH is recorded and AudioService is told before the caller broadcasts
                        // PLAYLIST_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else {
                	if (loader.isFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return playlist;
                }
            } catch (FileNotFoundException fnfe) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, which also replaces the loader field; that is why
     * onDestroy avoids cancelling the loader while SAVING. Success sends PLAYLIST_SAVED and
     * returns early. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(Audio551909_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(Audio551909_PlaylistManager.FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
