/*
 * Background IntentService that loads, expands, saves and cancels one process-wide playlist held
 * in the static currentPlaylist. Requests run one at a time on the service's worker thread through
 * onHandleIntent. That method records progress with setStatus, which also writes the status into
 * private SharedPreferences so the static isLoading, isSaving and isExpanding checks can read it
 * from any context. Outcomes are sent as local broadcasts: loaded, not loaded, expanded, saved, or
 * an error carrying the status name. A CANCEL intent is caught in onStartCommand, before queuing,
 * so it can flag the loader or expander that is already running.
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

public class Audio545494_PlaylistManager extends IntentService
{

    /**
     * Action and broadcast names extend this prefix, but the EXTRA_ keys use a shorter prefix
     * without the Audio545494 segment, so senders should use the constants rather than build names
     * from ACTION_BASE.
     */
    public static final String ACTION_BASE = "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.";
    public static final String ACTION_LOAD = "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.LOAD";
    public static final String BROADCAST_ERROR = "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives service instances; LOAD and EXPAND replace it, setPlaylist can set it
     * directly, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is never cleared in this class, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel whichever expander or loader is
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the status; setStatus also persists it, but the constructor's UNKNOWN is
     * not written, so getStatus reports the last persisted value until the first setStatus call.
     */
    private volatile PlaylistStatus status;

    public Audio545494_PlaylistManager()
    {
        super("Audio545494_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request for startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null without changing status if the loader is cancelled. Sets STALE, NOT_FOUND or
     * ERROR_LOADING for the failures.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stored in the field before loading starts so a CANCEL arriving mid-load can set its
        // state.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null)
            return playlist;
        PlaylistStatus errorStatus;
        try
        {
            // The current time is taken before load, so time spent loading is not counted; after
            // load, age becomes now minus loader.timestamp, for example 1,000,000 minus 900,000
            // gives 100,000 ms.
            long age = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without a status change; onHandleIntent then sees
            // loader.isCancelled and reports CANCELLED_LOADING.
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return playlist;
            // A negative age, from a timestamp later than the start time, also counts as stale.
            age -= loader.timestamp;
            // A non-positive max age disables the staleness check
            if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set and AudioService is told here, but currentPlaylist is only replaced
            // later by onHandleIntent.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND rather than ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when there are no preferences or no STATUS
     * key.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status;
        SharedPreferences prefs;
        status = PlaylistStatus.UNKNOWN;
        prefs = context.getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager", Context.MODE_PRIVATE);
        // A stored name that matches no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if(prefs != null && prefs.contains("STATUS"))
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
          return status;  
    }

    public static String getActionBase()
    {
        return ACTION_BASE;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, as on an IOException, it sets
     * ERROR_SAVING and broadcasts an error with the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist, and because status is
            // SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
              return;
            try{
            	loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	Intent intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory("android.intent.category.DEFAULT");
            	intent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(intent);
            	return;
            	}		
            catch(IOException e){
            		e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static status checks see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    
        return;
    }

    /**
     * EXTRA_STATUS carries the status at the time of the call, so callers set the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
        return;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, so none can be sent before onCreate has run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is cancelled by setting its state directly, except while status is
        // SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so a missing filename moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to 0x5265c00, which is 86,400,000 ms, one
                // day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins even if a playlist was returned: the FRESH status
                    // loadPlaylist set is overwritten and currentPlaylist is not replaced.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast so receivers calling
                            // getPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else
            
                if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.EXPAND".equals(action))
                {
                    // Expansion works on whatever currentPlaylist holds when the request is
                    // handled; with none, it ends in ERROR_EXPANDING with no filename or id.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlistToExpand = currentPlaylist;
                    if (playlistToExpand != null)
                    {
                        String playlistId = playlistToExpand.id;
                        // Each resource id defaults to 0, which is not a valid resource id, so
                        // senders must supply all four array ids for getStringArray to succeed.
                        int filesResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int typesResId = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String saveFilename = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME");
                        boolean saveAfterExpanding;
                        // A null filename passes this check because "".equals(null) is false;
                        // savePlaylist then rejects it and reports ERROR_SAVING.
                        if (!"".equals(saveFilename) && intent.getBooleanExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                            saveAfterExpanding = true;
                        else
                            saveAfterExpanding = false;
                        Playlist expandedPlaylist;
                        // A cancel received earlier in this instance stops expansion before any
                        // resources are read.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            expandedPlaylist = null;
                        } else
                        if (playlistToExpand != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The new builder keeps the source playlist's id and name, and
                                // copies its description, location, author and version before the
                                // tracks are added.
                                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null)
                                {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String types[] = resources.getStringArray(typesResId);
                                    expander.description = playlistToExpand.description;
                                    expander.location = playlistToExpand.location;
                                    expander.author = playlistToExpand.author;
                                    expander.version = playlistToExpand.version;
                                    // The four string arrays are passed in files, titles,
                                    // descriptions, types order.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                } else
                                {
                                    expandedPlaylist = null;
                                }
                            } else
                            {
                                expandedPlaylist = null;
                            }
                        } else
                        {
                            expandedPlaylist = null;
                        }
                        // A cancelled expander wins over a built playlist, so the result is
                        // dropped and CANCELLED_EXPANDING is reported.
                        if (expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion;
                            // currentPlaylist is switched to the expanded one just below, before
                            // the broadcast.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (expandedPlaylist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the expanded broadcast, so status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, saveFilename);
                        } else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                        {
                        	// Reached when no playlist was built and no earlier cancel already set
                        	// CANCELLED_EXPANDING, which keeps the early-cancel path from sending
                        	// a second error.
                        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	broadcastError(null, playlistId);
                        }
                    } else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else
                if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.SAVE".equals(action))
                {
                    // SAVE always writes currentPlaylist; if it is null, savePlaylist reports
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else
                // Cancelling is handled in onStartCommand
                if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs before the intent is queued for the worker thread, so a cancel reaches a load
        // or expansion that is already in progress.
        if (intent != null && "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and it does nothing when onHandleIntent
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
