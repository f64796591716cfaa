/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is recorded as a PlaylistStatus in a
 * field and in private SharedPreferences, so the static queries can read it from any context
 * without a service instance. A load stores its result in the static sharedPlaylist. An expand
 * builds a larger playlist from sharedPlaylist plus four string-array resources and can then save
 * it, and a save writes sharedPlaylist to a file, so both need a load or setSharedPlaylist first.
 * Cancel intents act in onStartCommand on the main thread by flagging and cancelling the loader or
 * expander in use.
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

public class Audio551919_PlaylistManager extends IntentService {
	
	/**
	 * Serves as the preferences file name and as the prefix of every action and broadcast name;
	 * getActionPrefix returns it with a trailing dot so receivers can match on it.
	 */
	private static final String		PACKAGE_NAME = "com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager";
	private static final String		PREFS_NAME = PACKAGE_NAME;
	
	private static final String		ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	private static final String		ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	private static final String		ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	private static final String		ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	
	private static final String		BROADCAST_ACTION_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String		BROADCAST_ACTION_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_ACTION_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String		BROADCAST_ACTION_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String		BROADCAST_ACTION_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	
	private static final String		EXTRA_FILENAME = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";
	private static final String		EXTRA_MAX_AGE_MILLISECS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String		EXTRA_STATUS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
	private static final String		EXTRA_PLAYLIST_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
	private static final String		EXTRA_FILES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long		DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus		status;
	
	/**
	 * The current loader and expander are kept in fields so onStartCommand and onDestroy can
	 * cancel the job that is running.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistBuilder	expander;
	
	private static final String		PREF_STATUS = "STATUS";
	/**
	 * Set by a cancel intent; checked after a load and before an expand starts.
	 */
	private volatile boolean			cancelled;
	
	/**
	 * Static so the playlist passes from a load to later expand and save intents and to other
	 * classes through the getter and setter.
	 */
	private static Playlist			sharedPlaylist;
	
	private LocalBroadcastManager		broadcastManager;
	

	
	/**
	 * Builds an explicit load intent with a max age of 0, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551919_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio551919_PlaylistManager() {
		super("Audio551919_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the loaded playlist only if the loader neither failed nor was cancelled and the age
	 * check passes; otherwise it returns null with status set to STALE, ERROR_LOADING or
	 * NOT_FOUND, or left at LOADING after a cancel. Example: with a max age of 86400000 and a file
	 * timestamp 90000000 ms before now, actualAge exceeds the max, so the result is STALE and
	 * null. A timestamp in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist							result;
		
		result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) { 
			try {
				long			now;
				
				// The time is taken before loading, so the load's duration does not count toward
				// the file's age.
				now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if(!(loader.isCancelled() || loader.isFailed())) {
					long actualAge;
					
					actualAge = now - loader.timestamp;
					if(maxAgeMilliseconds > 0
							&&
							(actualAge < 0 || actualAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		
		return result;
	}

	
	/**
	 * Reads the persisted status and falls back to UNKNOWN when no value has been stored; valueOf
	 * throws IllegalArgumentException if the stored name matches no enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus		result;
		
		result = PlaylistStatus.UNKNOWN;
		
		{
			SharedPreferences		preferences;
			
			preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if(preferences != null) {
				if(preferences.contains(PREF_STATUS)) {
					String		statusName;
		
					statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
					result = PlaylistStatus.valueOf(statusName);
				}
			}
		}
		
		return result;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean					result;
		PlaylistStatus			status;
		
		result = false;
		
		status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return result;
	}

	
	/**
	 * EXPANDING counts as loading as well as LOADING itself.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result;
		PlaylistStatus			playlistStatus;
		
		result = false;
		
		playlistStatus = getStatus(contextWrapper);
		
		result = (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}

	
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}

	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a fresh loader to write it, then broadcasts SAVED with the file name, or
	 * reports ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			{
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					{
						Intent		intent;
						
						intent = new Intent();
						intent.setAction(BROADCAST_ACTION_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Every broadcast goes through this manager, so it has to be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone so its write is not marked as
		// cancelled; otherwise a pending or running loader is flagged CANCELLED.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		
		if(expander != null) {
			// Stop the expander
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				{
					final String fileName;	
					final long maxAge;
					
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// The one-day default applies only when the extra is absent; createLoadIntent
					// always passes 0.
					maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

					if(fileName == null || "".equals(fileName)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
					} else {
						Playlist	playlist;

						playlist = loadPlaylist(fileName, maxAge);
						
						// A cancel is checked after loading and reported as CANCELLED_LOADING even
						// if a playlist was read.
						if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						} else {

							// Broadcast the outcome
							if(playlist == null) {
								Intent		intentResult;
								
								intentResult = new Intent();
								intentResult.setAction(BROADCAST_ACTION_NOT_LOADED);
								intentResult.addCategory(Intent.CATEGORY_DEFAULT);
								// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
								intentResult.putExtra(EXTRA_STATUS, status.name());
								intentResult.putExtra(EXTRA_FILENAME, fileName);
								broadcastManager.sendBroadcast(intentResult);
							} else {
						        if(playlist != null) {
									Intent				intentResult;
						
									intentResult = new Intent();
									intentResult.setAction(BROADCAST_ACTION_LOADED);
									intentResult.addCategory(Intent.CATEGORY_DEFAULT);
									// sharedPlaylist is replaced before the broadcast, so
									// receivers calling getSharedPlaylist see the new playlist.
									sharedPlaylist = playlist;
									intentResult.putExtra(EXTRA_FILENAME, fileName);
									intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						            broadcastManager.sendBroadcast(intentResult);
						        }
						        
							}
						}
					}
				}
			} else if(	ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				{
					Playlist	result;
					final Playlist	original;
					
					result = null;
					// Expanding starts from whatever sharedPlaylist holds; if it is null, the
					// outcome is ERROR_EXPANDING with no file name or id extras.
					original = sharedPlaylist;
	
					if(original != null) {
						final String	playlistId;
						int				filesResId;
						int				titlesResId;
						int				descriptionsResId;
						int				trackTypesResId;
						String			outputFileName;
						boolean			saveAfterExpand;
						
						playlistId = original.id;
						
						// All four array IDs must be supplied: the 0 default names no resource,
						// and getStringArray throws Resources.NotFoundException for it.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						outputFileName = intent.getStringExtra(EXTRA_FILENAME);
						saveAfterExpand = false;
						// Saving is only considered when the output name is not empty. A null name
						// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
						if(!"".equals(outputFileName)) {
							saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
			
						if(cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, original.id);
						} else if(original != null) {
							{
								Resources 	resources;
								
								resources = getResources();
								if(resources != null) {
									// The builder takes the original's id and name, copies title,
									// description, author and artwork, then adds tracks from the
									// four parallel arrays before build.
									expander = new Playlist.PlaylistBuilder(original.id, original.name);
									if(expander != null) {
										String[]	filesArray;
										String[]	titlesArray;
										String[]	descriptionsArray;
										String[]	trackTypesArray;
										
										filesArray = resources.getStringArray(filesResId);
										titlesArray = resources.getStringArray(titlesResId);
										descriptionsArray = resources.getStringArray(descriptionsResId);
										trackTypesArray = resources.getStringArray(trackTypesResId);
										
										expander.title = original.title;
										expander.description = original.description;
										expander.author = original.author;
										expander.artwork = original.artwork;
										
										result = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
									}
								}
							} 
						}

					    // Report the outcome unless the expander was cancelled
						if(expander == null || !expander.isCancelled()) {
							if(result != null) {
								setStatus(PlaylistStatus.EXPANDED);
						        // AudioService is told about the original playlist, and then
						        // sharedPlaylist is swapped for the expanded one before the
						        // broadcast.
						        AudioService.onPlaylistExpanded(original);
								if(result != null) {
									Intent				intentResult;
					
									intentResult = new Intent();
									intentResult.setAction(BROADCAST_ACTION_EXPANDED);
									intentResult.addCategory(Intent.CATEGORY_DEFAULT);
									sharedPlaylist = result;
									intentResult.putExtra(EXTRA_PLAYLIST_ID, result.id);
									broadcastManager.sendBroadcast(intentResult);
								}
								
								// If required, save the playlist
								if(saveAfterExpand) {
									savePlaylist(result, outputFileName);
								}
							} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever sharedPlaylist holds; a null playlist ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				;
			}
		}
    }

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
	
	
	/**
	 * Uses commit, which writes synchronously, so static status readers see the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		final SharedPreferences preferences;

		preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor;

			editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status name, so callers set the failure status before calling this; the
	 * file name and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent				intentResult;
		
		intentResult = new Intent();
		intentResult.setAction(BROADCAST_ACTION_ERROR);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			intentResult.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			intentResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentResult);
	}
	
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result;
		PlaylistStatus			playlistStatus;
		
		result = false;
		
		playlistStatus = getStatus(contextWrapper);
		
		result = (playlistStatus == PlaylistStatus.EXPANDING);
		
		return result;
	}

}
