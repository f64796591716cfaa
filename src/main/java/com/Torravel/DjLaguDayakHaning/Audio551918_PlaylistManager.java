/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest result in a static current playlist, and reports each outcome as a local
 * broadcast. Each stage records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static query helpers can read progress from another component. Expanding
 * works on whatever playlist was loaded or set earlier, so a load or setCurrentPlaylist must come
 * first. Cancel intents are acted on in onStartCommand on the main thread, before being queued,
 * and they set flags that the worker checks after each stage.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551918_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus, and the value copied into error and not-loaded broadcasts;
	 * volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The worker replaces the loader for each load or save and the builder for each expand, while
	 * onStartCommand and onDestroy cancel them from the main thread, so both fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true in the shown code, so once a cancel reaches this instance, later loads
	 * and expands queued on it also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives each service instance and can be read or replaced through
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio551918_PlaylistManager() {
		
		// The name given to IntentService names its worker thread.
		super("Audio551918_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (null != intent) {
			
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns off the staleness check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((null != playlistFilename) && !("".equals(playlistFilename))) {

					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);					

					// Checked after loading because a cancel can arrive on the main thread while
					// the load runs; the result is reported only if the service flag, the loader
					// and any builder left from an earlier expand are all uncancelled.
					if (!cancelled && ((null == playlistLoader) || (!playlistLoader.isCancelled())) && ((null == playlistExpander) || (!playlistExpander.isCancelled()))) {
						
						if (null != playlist) {

							// notify receivers that the playlist has loaded
							
					    	if (null != playlist) {
						    	Intent playlistLoadedIntent = new Intent();
						    	playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	
						    	// Set before the broadcast goes out, so a receiver calling
						    	// getCurrentPlaylist sees the new playlist.
						    	currentPlaylist = playlist;
						    	
						    	playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);						    	
						    	playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    	
						    	broadcastManager.sendBroadcast(playlistLoadedIntent);
					    	}
							
						}
						else {
					    	// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, so
					    	// receivers learn the reason from the status extra.
					    	Intent playlistNotLoadedIntent = new Intent();
					    	playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());							    	
					    	playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);						    	
						    	
					    	broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}				
						
					}
					else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding starts from the static current playlist; when there is none the error
				// broadcast carries neither a filename nor an id.
				Playlist playlistToExpand = currentPlaylist;
				if (null != playlistToExpand) {
					
					String playlistId = playlistToExpand.id;
					
					Playlist playlist = null;

					// Each resource id is 0 when its extra is missing.
					int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty filename. A null filename
					// still passes this test, for example null with the extra true gives true, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else {
						
						if (null != playlistToExpand) {
							
							Resources res = getResources();
							if (null != res) {
								
								// Stored in the field rather than a local so onStartCommand or
								// onDestroy can cancel it while addTracks runs; it keeps the id
								// and name of the playlist being expanded.
								playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
								if (null != playlistExpander) {
							
									String[] files = res.getStringArray(playlistFilesId);
									String[] titles = res.getStringArray(playlistTitlesId);
									String[] descriptions = res.getStringArray(playlistDescriptionsId);
									String[] trackTypes = res.getStringArray(playlistTrackTypesId);
								
									// carry the current playlist's details over to the expanded one
									playlistExpander.title = playlistToExpand.title;
									playlistExpander.subtitle = playlistToExpand.subtitle;
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.info = playlistToExpand.info;
										
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked after build because a cancel can land during addTracks; returning
					// here skips the expanded broadcast and any save.
					if ((null != playlistExpander) && (playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					Playlist expandedPlaylist = playlist;
					if (null != expandedPlaylist) {
						
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion, and the
						// current playlist is replaced by the expanded one just after.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (null != expandedPlaylist) {
							
					    	Intent playlistExpandedIntent = new Intent();
					    	playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	
					    	currentPlaylist = expandedPlaylist;
					    	
					    	playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    	
					    	broadcastManager.sendBroadcast(playlistExpandedIntent);
				    	}
						
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the static current playlist; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent) {
			
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the request it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;

				if (null != playlistLoader) {
					// The loader is cancelled by setting its state directly.
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels a loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		
		// Every intent, cancel included, is passed on so the superclass queues it for
		// onHandleIntent, where a cancel does nothing more.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Every broadcast uses this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader is left alone while the status is SAVING, so a save in progress is not
		// cancelled when the service stops.
		if ((status != PlaylistStatus.SAVING) && (null != playlistLoader) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if ((null != playlistExpander) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio551918_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh enough; otherwise returns null with
	 * status NOT_FOUND, STALE or ERROR_LOADING, or with status left at LOADING when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (null != playlistLoader) {
			
			try {
				
				// Taken before the load, so the playlist's age is measured from when loading
				// began.
				long timeNow = System.currentTimeMillis();
				
				playlistLoader.load(this, playlistFilename);
				
				if ((playlistLoader.isCancelled()) || (playlistLoader.isFailed())) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long ageOfPlaylist = timeNow - playlistLoader.timestamp;
				// A positive max age enables the check. With a max age of one day (86,400,000 ms)
				// and a timestamp 90,000,000 ms in the past, the age exceeds the limit and the
				// result is STALE; a timestamp in the future gives a negative age, which is also
				// STALE.
				if ((maxAgeMilliseconds > 0L) && ((ageOfPlaylist < 0L) || (ageOfPlaylist > maxAgeMilliseconds))) {

					setStatus(PlaylistStatus.STALE);					
					return playlist;
				}
				else {
					
					// The playlist is built only after the freshness check passes, and
					// AudioService is told only about a fresh one.
					playlist = playlistLoader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException filenotFoundEx) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				
				ioEx.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader means a later cancel or onDestroy targets this save loader
			// rather than an earlier load.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != playlistLoader) {
				
				try {
					
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(playlistSavedIntent);
				}
				catch (IOException ioEx) {
					
					ioEx.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
		    	
		    	prefsEditor.putString(PREFS_STATUS, newStatus.name());
		    	
		    	prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {

			if (prefs.contains(PREFS_STATUS)) {
				
				String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
		    	playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return playlistStatus;
	}
	
	/**
	 * Expanding counts as loading here, so this is true for LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		boolean isLoading = false;
		
		PlaylistStatus status = getStatus(context);
		
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			
			isLoading = true;
		}
		
		return isLoading;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus status = getStatus(context);
		
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * The status extra is read from the field when this is called, so callers set the status
	 * first; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	errorIntent.putExtra(EXTRA_STATUS, status.name());							    	
    	
    	if (null != filename) {
    		
    		errorIntent.putExtra(EXTRA_FILENAME, filename);						    	
    	}

    	if (null != playlistId) {
    		
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);						    	
    	}

    	broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match them by it.
	 */
	public static String getPackagePrefix() {
		
		return PACKAGE_PREFIX;
	}
	

	private static final String ACTION_LOAD = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PACKAGE_PREFIX = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.";
	private static final String PREFS_NAME = "com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
}
