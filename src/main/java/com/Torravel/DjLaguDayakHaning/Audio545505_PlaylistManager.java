/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. setStatus writes progress both to a volatile
 * field and to SharedPreferences, so other components can poll it through the static getStatus,
 * isLoading, isSaving and isExpanding helpers. The static currentPlaylist passes results between
 * steps: a load or expand replaces it, and expand and save read it, so they need a prior
 * successful load or setCurrentPlaylist. A cancel arrives through onStartCommand on the main
 * thread and flags the running job while the cancel intent itself waits in the queue.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Torravel.DjLaguDayakHaning.Playlist.PlaylistBuilder;
import com.Torravel.DjLaguDayakHaning.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545505_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below starts with this prefix, so the requests and results
     * of this service share one namespace.
     */
    public static String getActionPrefix()
    {
        return "com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.";
    }

    /**
     * Private SharedPreferences file that keeps the status under the STATUS_STRING key, so the
     * status outlives the service instance.
     */
    private static final String PREFS_NAME = "com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager";
    private static final String FILENAME = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String LOAD_PLAYLIST_ACTION = getActionPrefix() + "action.LOAD";

    private static final String FILE_RESOURCE_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLE_RESOURCE_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RESOURCE_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESOURCE_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
    private static final String EXPAND_PLAYLIST_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION = getActionPrefix() + "action.SAVE";
    private static final String CANCEL_PLAYLIST_ACTION = getActionPrefix() + "action.CANCEL";
    private static final String STATUS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
    private static final String STATUS_STRING = "STATUS";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; the shown code only sets it to true, so it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts and onDestroy read this
     * field rather than the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Gives UNKNOWN when no status was ever stored; a stored string that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_STRING)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_STRING, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Loading and saving each assign a new loader here, so cancel and onDestroy act on whichever
     * one ran last.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Static, so the playlist persists across service instances and callers of getCurrentPlaylist
     * can read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio545505_PlaylistManager()
    {
        super("Audio545505_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader is cancelled or
     * failed after open. A max age of 0 or less skips the age check. A timestamp in the future
     * (negative age) counts as stale. Example: max age 86,400,000 ms with a file stamped 25 hours
     * ago gives STALE.
     */
    private Playlist loadPlaylist(final String playlistName, long playlistMaxAge)
    {
        loader = new PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            long timeStamp, age;
            try {
                // The time is read before the load starts, so the age is measured from the start
                // of loading.
                timeStamp = System.currentTimeMillis();
                loader.load(this, playlistName);
                // If the loader is cancelled right after open, this returns null and leaves the status
                // at LOADING. If it failed, the status becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age in milliseconds between that time and the stamp the loader read for the
                    // stored playlist.
                    age = timeStamp - loader.timestamp;
                    if (playlistMaxAge > 0) {
                        if (age < 0 || age > playlistMaxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notify audio service
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistName)
    {
        boolean saved = false;
        if (playlist != null && playlistName != null && !"".equals(playlistName)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save-mode loader in the shared field exposes it to onDestroy, which
            // leaves the loader running while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME, playlistName);
                broadcastManager.sendBroadcast(i);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        // Both bad arguments and an IOException from save end here, so every failed save reports
        // ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistName,null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from any component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_STRING, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which step failed; filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS, status.name());
        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so an existing file loads
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String playlistName)
    {
        Intent i = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio545505_PlaylistManager.class);
        i.putExtra(FILENAME, playlistName);
        i.putExtra(MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The expander is cancelled in any status, but the loader only outside SAVING, so a write that
     * has started can finish.
     */
    @Override
    public void onDestroy()
    {
        // Stop loader unless it is saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.State.CANCELLED;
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
     * Runs on the worker thread for one queued intent at a time; the action picks load, expand or
     * save, and a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD_PLAYLIST_ACTION.equals(action)) {
            // LOADING is stored before the name is checked, so isLoading is true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            final String playlistName = intent.getStringExtra(FILENAME);
            // When the extra is missing, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000
            // ms (one day); createLoadIntent always sends 0 instead.
            long playlistMaxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (playlistName == null || "".equals(playlistName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistName,null);
                return;
            }

            final Playlist playlist = loadPlaylist(playlistName,playlistMaxAge);
            // A cancel flag, a cancelled loader, or a cancelled expander all report
            // CANCELLED_LOADING, even if a playlist was returned.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistName,null);
                return;
            }
            // currentPlaylist is replaced before the broadcast, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_LOADED_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    i.putExtra(FILENAME, playlistName);
                    i.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else {
                // With no playlist and no cancel, the status extra gives the reason, for example
                // STALE, NOT_FOUND or ERROR_LOADING.
                Intent i = new Intent();
                i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(STATUS, status.name());
                i.putExtra(FILENAME, playlistName);
                broadcastManager.sendBroadcast(i);
            }
            return;
        }

        if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the base fixed even if setCurrentPlaylist is called during the
            // expansion.
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String baseId =  basePlaylist.id;

            // files, titles, descriptions, type
            int filesResourceId = intent.getIntExtra(FILE_RESOURCE_ID, 0);
            int titlesResourceId = intent.getIntExtra(TITLE_RESOURCE_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID, 0);
            int trackTypeResourceId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID, 0);
            final String filename = intent.getStringExtra(FILENAME);
            // Saving needs the flag and a filename that is not empty; a null filename still passes
            // this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING,false));

            Playlist expandedPlaylist = null;

            // A cancel that arrives before the build skips the build; because the status is then
            // CANCELLED_EXPANDING, the final else-if sends no second error.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
            }
            else if (basePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder starts from the base id and name, copies its folder, location,
                    // theme and category, then appends the four parallel arrays as tracks.
                    expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descriptionsResourceId);
                        String[] types = res.getStringArray(trackTypeResourceId);
                        expander.folderId = basePlaylist.folderId;
                        expander.location = basePlaylist.location;
                        expander.theme = basePlaylist.theme;
                        expander.category = basePlaylist.category;
                        expandedPlaylist = expander.addTracks(files,titles,descriptions,types).build();
                    }
                }
            }

            // A cancel during the build takes priority even if build returned a playlist, so
            // nothing is published or saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService is then given the base playlist, not the expanded one, and
                // afterwards currentPlaylist becomes the expanded playlist, so a later SAVE writes
                // the expanded version.
                setStatus(PlaylistStatus.EXPANDED);

                // Notify audio service
                AudioService.onPlaylistExpanded(basePlaylist);

                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_EXPANDED_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // Only save now if requested to.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseId);
            }

            return;
        }

        if (SAVE_PLAYLIST_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME);
            // Saves whatever currentPlaylist holds; if it is null the result is ERROR_SAVING.
            savePlaylist(currentPlaylist,filename);
            return;
        }

        if (CANCEL_PLAYLIST_ACTION.equals(action)) {
            // Handled in onStartCommand
            return;
        }
    }

    /**
     * Called on the main thread for every start, before IntentService queues the intent, so a
     * cancel reaches the running job at once. The cancel marks the loader and expander, then calls
     * stopSelf, which leads to onDestroy; the intent is still queued, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
