package com.Torravel.DjLaguDayakHaning;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Results go
 * out through LocalBroadcastManager, so only receivers in this process get them. The last status
 * is kept in shared preferences.
 */
public class Audio545494_PlaylistManager extends IntentService
{

    /**
     * Extra keys use a "…PlaylistManager.extra." prefix without the Audio545494 segment, so they
     * cannot be built from ACTION_BASE.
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
     * Static, so it is shared by every instance of this service and outlives stopSelf while the
     * process lives.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread; it stays set for
     * the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio545494_PlaylistManager()
    {
        super("Audio545494_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the staleness check, so any saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio545494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null without changing status if the loader is cancelled. Sets STALE, NOT_FOUND or
     * ERROR_LOADING for the failures.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null)
            return playlist;
        PlaylistStatus playliststatus;
        try
        {
            long l1 = System.currentTimeMillis();
            loader.load(this, s);
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return playlist;
            // Age is the time now minus the saved timestamp. With max age 60000 and a timestamp
            // 90000 ms old, the playlist is STALE. A timestamp in the future also counts as stale.
            l1 -= loader.timestamp;
            // A non-positive max age disables the staleness check
            if (l > 0L && (l1 < 0L || l1 > l))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            playliststatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            playliststatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playliststatus);
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any context can query it without binding. A
     * missing prefs file or key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus;
        SharedPreferences sharedpreferences;
        playliststatus = PlaylistStatus.UNKNOWN;
        sharedpreferences = contextwrapper.getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
        	playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
          return playliststatus;  
    }

    public static String getActionBase()
    {
        return ACTION_BASE;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
              return;
            try{
            	loader.save(this, s);
            	setStatus(PlaylistStatus.SAVED);
            	Intent intent = new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory("android.intent.category.DEFAULT");
            	intent.putExtra(EXTRA_FILENAME, s);
            	broadcastManager.sendBroadcast(intent);
            	return;
            	}		
            catch(IOException ioexception){
            		ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    
        return;
    }

    /**
     * Carries the current status name, so call it after setStatus. Filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (s != null)
            intent.putExtra(EXTRA_FILENAME, s);
        if (s1 != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, s1);
        broadcastManager.sendBroadcast(intent);
        return;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here too.
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while status is SAVING, so a write in progress is left to finish.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time. CANCEL does nothing here; onStartCommand acts on it
     * before it is queued.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if (ACTION_LOAD.equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra(EXTRA_FILENAME);
                // The default 0x5265c00 is 86,400,000 ms (24 hours); it applies only when the
                // extra is absent.
                long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
                if (s1 == null || "".equals(s1))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                } else
                {
                    Playlist playlist = loadPlaylist(s1, l);
                    // The cancel flag and a cancelled worker both win over any result, even a
                    // non-null playlist.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    } else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only on a successful load.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_FILENAME, s1);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, s1);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else
            
                if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.EXPAND".equals(s))
                {
                    // Expands currentPlaylist from four string-array resources; it fails with
                    // ERROR_EXPANDING when no playlist is loaded.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist1 = currentPlaylist;
                    if (playlist1 != null)
                    {
                        String s2 = playlist1.id;
                        // Each id must name a string-array resource, since all four are passed to
                        // getStringArray.
                        int i = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", 0);
                        int j = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int k = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int i1 = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String s3 = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME");
                        boolean flag;
                        // Saving after expanding requires the flag and a filename that is not the
                        // empty string.
                        if (!"".equals(s3) && intent.getBooleanExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                            flag = true;
                        else
                            flag = false;
                        String s4 = null;
                        Playlist playlist2;
                        // A cancel that arrived earlier in this instance stops the expansion
                        // before any resources are read.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist1.id);
                            playlist2 = null;
                        } else
                        if (playlist1 != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // Metadata is copied from the loaded playlist so the expanded one
                                // keeps its description, location, author and version.
                                expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.name);
                                if (expander != null)
                                {
                                    String as[] = resources.getStringArray(i);
                                    String as1[] = resources.getStringArray(j);
                                    String as2[] = resources.getStringArray(k);
                                    String as3[] = resources.getStringArray(i1);
                                    expander.description = playlist1.description;
                                    expander.location = playlist1.location;
                                    expander.author = playlist1.author;
                                    expander.version = playlist1.version;
                                    playlist2 = expander.addTracks(as, as1, as2, as3).build();
                                } else
                                {
                                    playlist2 = null;
                                }
                            } else
                            {
                                playlist2 = null;
                            }
                        } else
                        {
                            playlist2 = null;
                        }
                        if (expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, s2);
                        } else
                        if (playlist2 != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist1);
                            if (playlist2 != null)
                            {
                                Intent intent4 = new Intent();
                                intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent4.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is switched to the expanded playlist before the
                                // broadcast, so receivers that read it get the new one.
                                currentPlaylist = playlist2;
                                intent4.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                                broadcastManager.sendBroadcast(intent4);
                            }
                            // The save runs only after EXPANDED has been broadcast, and it moves
                            // the status on to SAVING.
                            if (flag)
                                savePlaylist(playlist2, s3);
                        } else if (status != PlaylistStatus.CANCELLED_EXPANDING)
                        {
                        	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	broadcastError(s4, s2);
                        }
                    } else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else
                if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.SAVE".equals(s))
                {
                    // Saves whatever currentPlaylist holds at the time this intent is handled.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                } else
                // Cancelling is handled in onStartCommand
                if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.CANCEL".equals(s));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null && "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stops the service, which then runs onDestroy; the CANCEL intent is still passed to
            // super and queued.
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
