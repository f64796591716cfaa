/*
 * An IntentService that loads, expands and saves one playlist on its background thread and reports
 * each outcome through LocalBroadcastManager. Start intents carry an action, and onHandleIntent
 * handles them one at a time. LOAD reads a file through Playlist.PlaylistLoader and checks its
 * age. EXPAND rebuilds the static current playlist from string-array resources with
 * Playlist.PlaylistBuilder, and SAVE writes that playlist back out. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it with
 * readStatus. A CANCEL start request sets flags from onStartCommand that the background work
 * checks.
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
 * Callers build the start intents with these action and extra keys, and receivers filter the
 * broadcasts on the broadcast action names and read the same extra keys back.
 */
public class Audio575858_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";

    private static final String ACTION_PLAYLIST_LOADED = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.broadcast.ERROR";

    private static final String STORAGE = "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set by onStartCommand on the main thread and read in onHandleIntent on the service's worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status that setStatus also writes to preferences; broadcasts read this
     * field for their EXTRA_STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the load or save in progress, so that onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader worker;
    /**
     * Holds the builder for the current expansion so that it can be cancelled from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Returns the same leading text used by the action and broadcast names above.
     */
    public static String getPrefix() {
        return "com.Torravel.DjLaguDayakHaning.Audio575858.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; EXPAND and SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audio575858_PlaylistManager() {
        super("Audio575858_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops unfinished work when the service goes away, but leaves the loader alone while the
     * status is SAVING so that a write in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && worker != null && (worker.isRunning() || worker.isPending())) {
            worker.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A max age of 0 turns the age check off in loadPlaylist, so any successfully read file counts
     * as FRESH whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio575858_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return result;
    }

    /**
     * Returns the loaded playlist only when the read succeeds and passes the age check, and null
     * otherwise; the reason for a null result is left in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;

        worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            try {
                // The time is taken before the read, so the time spent loading does not count
                // towards the playlist's age.
                final long now = System.currentTimeMillis();

                worker.load(this, filename);
                if (!worker.isCancelled() && !worker.isFailed()) {
                    final long ageMillis = now - worker.timestamp;

                    // Example: maxAgeMillis 86400000 and a timestamp 1000 ms before now give an
                    // age of 1000, so the playlist is FRESH. A timestamp after now gives a
                    // negative age and counts as STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = worker.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (worker.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // The status is set to LOADING first, so readStatus reports the work while it runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra fall back to a one-day limit, while createLoadIntent
                // always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel request from onStartCommand, or a cancelled loader or builder,
                    // sends the error broadcast in place of a result.
                    if (!cancelled && (worker == null || !worker.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist == null) {
                            // The status carried here tells receivers why nothing was loaded, for
                            // example STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (loadedPlaylist != null) {
                                final Intent broadcast = new Intent();

                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new one.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(Audio575858_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcast.putExtra(Audio575858_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on a playlist that an earlier LOAD or setCurrentPlaylist must have
                // stored; if none is there it fails with ERROR_EXPANDING.
                final Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // The resource IDs default to 0 when absent, and getStringArray is then asked
                    // for ID 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
                    final Playlist expandedPlaylist;

                    if (cancelled) {
                        expandedPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The builder takes over the id, name and metadata of the loaded
                            // playlist and adds tracks built from the four parallel string arrays.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.artwork = playlistToExpand.artwork;
                                expander.album = playlistToExpand.album;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation can arrive while addTracks runs, so the builder is checked
                    // again after building and the result is dropped if it was cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();

                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before receivers
                                // are told, as in the LOAD branch.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(Audio575858_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds at the moment this intent is
                // handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename and an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new loader is put in the shared field so that a cancel request can mark the save
            // cancelled.
            worker = new Playlist.PlaylistLoader(playlistToSave);
            if (worker == null) {
                return;
            }
            try {
                worker.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();

                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio575858_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (worker != null) {
                // Stop any running load or save.
                worker.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent then does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences storage = getSharedPreferences(STORAGE, MODE_PRIVATE);

        if (storage != null) {
            final SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status, plus the filename or playlist id when given, so receivers can
     * tell which step failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(final Playlist playlistToBeCurrent) {
        currentPlaylist = playlistToBeCurrent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not the field, so they work from any component without
     * a reference to the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. Stored values are enum names, because
     * setStatus is the only method here that writes the key.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences storage = ctx.getSharedPreferences(STORAGE, MODE_PRIVATE);

        if (storage != null && storage.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(storage.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

}
