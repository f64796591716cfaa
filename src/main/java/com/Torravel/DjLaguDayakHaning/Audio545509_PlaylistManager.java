/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any Context without a reference to the service. A
 * loaded or expanded playlist becomes the process-wide current playlist held in a static field. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which flags the worker and
 * cancels the active loader or builder while onHandleIntent is still running.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545509_PlaylistManager extends IntentService {

    /**
     * Static so it outlives any one service instance; within this class it is replaced only after
     * a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError sends whatever value it holds, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader was created last, for a load or for a save; onStartCommand and
     * onDestroy reach into it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by onStartCommand on a CANCEL intent and never set back to false, so every later
     * LOAD or EXPAND handled by this instance reports itself cancelled.
     */
    private volatile boolean isInterrupted;

    /**
     * Every broadcast goes through this manager, so outcomes are delivered only to receivers
     * registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio545509_PlaylistManager() {
        super("Audio545509_PlaylistManager");
    }

    /**
     * Reads the status last committed by setStatus, falling back to UNKNOWN when nothing is
     * stored; a stored string that is not an enum constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The shared preferences file name plus a trailing dot, which is also the start of every
     * action and broadcast string here; extra keys use a shorter prefix without the Audio545509
     * segment and do not start with it.
     */
    public static String getPrefix() {
        return "com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
        // during an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, unlike the one-day default
     * onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.LOAD", null, context, Audio545509_PlaylistManager.class);
        loadIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio545509_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Updates the playlist manager's current status, persists it to shared preferences.
     * @param status
     *            The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // Update current status.
        this.status = status;
        // Persist to shared preferences.
        final SharedPreferences prefs = this.getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager", Context.MODE_PRIVATE);
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value; setStatus is only called from the worker-thread path, so the block does not
        // stall the UI.
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
     * IOException occurs. A cancelled load sets no status here, so LOADING stays until
     * onHandleIntent reports it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before load so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Check age of file if max age is specified
                long ageInMillisecs = now - loader.timestamp;
                // Example: maxAge 86400000 and a timestamp 25 hours old give an age of 90000000,
                // so the result is STALE; a timestamp in the future gives a negative age and is
                // also STALE, while maxAge 0 skips the check.
                if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes the playlist as current and
                // before onHandleIntent's cancellation check runs.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of the broader IOException so a missing file is reported as NOT_FOUND
            // rather than as a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null name produces an ERROR broadcast with no FILENAME extra; an empty name is sent as
        // is.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // savePlaylist is also reached from EXPAND, where the status is EXPANDED at this
            // point, so SAVING is set here too; while it holds, onDestroy leaves the loader
            // running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL that arrives during the save marks this
            // saving loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Either argument may be null and is then left out of the intent; STATUS comes from the field,
     * so every caller sets the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent sends anything; the service framework calls onCreate
        // before any intent is delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish even when the service is destroyed; a pending or
        // running load or build is cancelled so the checks in onHandleIntent see it as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.LOAD".equals(action)) {
            /** Load a playlist from a file and make it the current playlist */
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME");
            // When the extra is absent the maximum age defaults to 86400000 ms, one day;
            // createLoadIntent always passes 0 instead.
            final long maxPlaylistAge = intent.getLongExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename != null && !"".equals(filename)) {
                final Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAge);
                // Cancellation wins over the result: even when loadPlaylist returned a playlist
                // and set FRESH, the status becomes CANCELLED_LOADING and the current playlist is
                // left unchanged.
                if (isInterrupted || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // A null or empty file name is reported as ERROR_LOADING without calling
                // loadPlaylist.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.EXPAND".equals(action)) {
            /** Expand current playlist with tracks from resource arrays */
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the current playlist; with none set, the final else reports
            // ERROR_EXPANDING with neither file name nor id.
            final Playlist oldPlaylist = getCurrentPlaylist();
            if (oldPlaylist != null) {
                final String oldPlaylistId = oldPlaylist.id;
                // Each array id defaults to 0 when its extra is absent, and getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must
                // supply all four.
                final int filenamesArrayResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String destinationFilename = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME");
                // A null FILENAME passes this check, so with the flag set savePlaylist receives
                // null and reports ERROR_SAVING after the expansion itself succeeds.
                final boolean save = !"".equals(destinationFilename) &&
                        intent.getBooleanExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                final Resources resources;

                Playlist newPlaylist = null;
                if (isInterrupted) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null && (resources = this.getResources()) != null) {
                    // The builder keeps the old id and name, so the expanded playlist replaces the
                    // old one under the same id.
                    playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (playlistBuilder != null) {
                        final String[] filenamesArray = resources.getStringArray(filenamesArrayResId);
                        final String[] titlesArray = resources.getStringArray(titlesArrayResId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);
                        // Retain aspects of old playlist
                        playlistBuilder.folderPath = oldPlaylist.folderPath;
                        playlistBuilder.filePath = oldPlaylist.filePath;
                        playlistBuilder.sourceUrl = oldPlaylist.sourceUrl;
                        playlistBuilder.timestamp = oldPlaylist.timestamp;
                        // Expand with new data and construct new playlist
                        newPlaylist = playlistBuilder
                                .addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                    }
                }
                // Checked after build because onStartCommand may cancel the builder from the main
                // thread while addTracks or build runs here.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before setCurrentPlaylist swaps
                        // in the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        // Announce the expanded playlist.
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers hear of the
                        // expansion before the save's own SAVED or ERROR broadcast.
                        if (save) {
                            savePlaylist(newPlaylist, destinationFilename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.SAVE".equals(action)) {
            /** Save current playlist to a file. */
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no FILENAME extra, savePlaylist turns this SAVING into
            // ERROR_SAVING and broadcasts the error.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME"));
        } else if ("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, before it is
        // queued behind the running job, which is how a cancel reaches work already in progress.
        if (intent != null && "com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            isInterrupted = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf stops the service, which runs onDestroy; the CANCEL intent is still passed
            // to super below and does nothing if it reaches onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
