/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * keeps one static current playlist and a status value that is written to private shared
 * preferences on each change, so other components can read it through the static helpers. A LOAD
 * reads a file through a PlaylistLoader and may reject it as stale. An EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and may then
 * save it. A SAVE writes the current playlist. Results go out as local broadcasts, and CANCEL is
 * handled on the main thread in onStartCommand so it can stop a running job.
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
 * Loads, expands and saves playlists in the background and keeps
 * the current status in the shared preferences.
 */

public class Audio545493_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by the static accessors. The service replaces it only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it and cancel it on the main thread while
	 * the worker thread assigns it. savePlaylist also reuses this field for the save job.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true in this class, so once a cancel arrives, later jobs in the same
	 * service instance count as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;	
	/**
	 * In-memory copy of the status; setStatus keeps the stored preference in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio545493_PlaylistManager.class);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preference file name and the STATUS key must match the ones setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Enum valueOf throws IllegalArgumentException if the stored string is not a constant
			// name.
			status = PlaylistStatus.valueOf(value);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}	

	public static String getActionPrefix() {
		return "com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
    public Audio545493_PlaylistManager() {
		super("Audio545493_PlaylistManager");
	}	

    @Override
	public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);    	
    	return;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread while onHandleIntent may be busy on the worker thread.
    	// Marking the loader and expander cancelled lets a running job see the cancel. The intent
    	// still goes to super and is queued, but onHandleIntent does nothing for it.
    	if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistLoader != null)
    			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    		if (playlistExpander != null) 
    			playlistExpander.cancel();
    		stopSelf();
    		return super.onStartCommand(intent, flags, startId);
    	} else {    		
	    	return super.onStartCommand(intent, flags, startId);
    	}
	}    
    
    @Override
	public void onDestroy() {
        // During a save the loader holds the save job, so it is left running; any pending or
        // running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
	        	playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        	playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {    	
		if (intent == null)
			return;
		
		final String action = intent.getAction();
    	if ((getActionPrefix() + "action.LOAD").equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME");
			// When the extra is absent the default is 24 hours; createLoadIntent always passes 0.
			final long maxAgeMs = intent.getLongExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMs);
			// This is checked after loading. The cancel flag, a cancelled loader
			// or a cancelled expander each count as cancelled.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result that was not cancelled means stale, not found or a load error. The
			// status name is sent so receivers can tell which one happened.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast, so receivers calling
				// getCurrentPlaylist see the loaded playlist.
				Audio545493_PlaylistManager.setCurrentPlaylist(playlist);
				broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
    	} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = Audio545493_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured here for the error broadcasts that follow.
			final String playlistId = currentPlaylist.id;
			Playlist expandedPlaylist = null;

    		// Each of the four string-array resource ids comes from its own extra, with a default
    		// of 0.
    		int filesArrayResId = intent.getIntExtra(
    			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID",
    			0);

    		int titlesArrayResId = intent.getIntExtra(
    			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID",
    			0);

    		int descriptionsArrayResId = intent.getIntExtra(
    			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			0);

    		int typesArrayResId = intent.getIntExtra(
    			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    			0);

    		String filename = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME");
    		boolean saveAfterExpanding = false;
    		// The flag is read only when the filename is not the empty string. A null filename
    		// still reads it, and savePlaylist then reports ERROR_SAVING.
    		if (!"".equals(filename)) {
	    		saveAfterExpanding = intent.getBooleanExtra(
	    			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	    			false);
    		}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
				broadcastError(null, currentPlaylist.id);
			} else if (currentPlaylist != null) {
    			Resources res = getResources();
    			if (res != null) {    	    		
	        		// The builder copies the id and name, and then the icon, category, sort order
	        		// and version, from the current playlist, so the expanded playlist keeps that
	        		// metadata.
	        		playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
	        		if (playlistExpander != null) {
	                	String[] tracks = res.getStringArray(filesArrayResId);
	                	String[] titles = res.getStringArray(titlesArrayResId);
	                	String[] descriptions = res.getStringArray(descriptionsArrayResId);
	                	String[] types = res.getStringArray(typesArrayResId);	
	                	Playlist.PlaylistBuilder builder = playlistExpander;
	                	builder.imageUrl = currentPlaylist.iconUrl;
	                	builder.category = currentPlaylist.category;
	                	builder.sortOrder = currentPlaylist.sortOrder;
	                	builder.version = currentPlaylist.version;
        				expandedPlaylist = builder.addTracks(tracks, titles, descriptions, types).build();
    				}
    			}
    		}
			// Checked after building, because a cancel can arrive while the tracks are being
			// added.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
				broadcastError(null, playlistId);
				return;
			}

			// The expanded playlist replaces the current one and is broadcast before the optional
			// save, so a failed save leaves it in place. The status then moves from EXPANDED to
			// SAVING, and then to SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);			
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio545493_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);				
				broadcastError(null, playlistId);
			}
    	} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
			// savePlaylist rejects a null playlist or a missing filename with ERROR_SAVING.
			savePlaylist(Audio545493_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME"));
    	} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    		// Cancellation is handled in onStartCommand
    	}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)	 {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					// Do nothing, handled elsewhere.
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, a max age of 86,400,000 and a timestamp 90,000,000 ms old give
					// STALE and null. A timestamp later than now makes the age negative, which is
					// also treated as stale.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist is built only after the freshness check passes, and
					// AudioService is told about it before the caller broadcasts.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
    	// A loader wrapping the given playlist replaces the field, and onDestroy leaves it alone
    	// while the status is SAVING.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null)
    		return;
    	try {
	    	playlistLoader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
	    	Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is updated before any
				// broadcast that follows.
				edit.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name. The filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
