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
 * Loads, expands and saves playlists in the background, one operation at a time,
 * and reports the outcome of each operation through local broadcasts.
 * The current status is also kept in shared preferences so that it can be
 * queried with {@link #isLoading(ContextWrapper)}, {@link #isExpanding(ContextWrapper)}
 * and {@link #isSavingOrExpanding(ContextWrapper)}.
 */
public class Audio545508_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with this string, so receivers must filter on the
	 * full prefixed name, not the short suffix.
	 */
	public static String getPrefix() {
		return "com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.";
	}
	/**
	 * The status is stored here rather than only in a field so the static checks can read it from
	 * any component, even while no service instance is running.
	 */
	private static final String PREFERENCES_NAME = "com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Action for service intent, to load a playlist
	 */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    
    /**
     * Action for service intent, to expand a playlist
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    
    /**
     * Action for service intent, to save a playlist
     */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    
    /**
     * Action for service intent, to cancel a service operation
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    
    private static final String EXTRA_FILENAME = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_FILES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * broadcastError copies this field into its intent, so setStatus must run before each error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Handle to the playlist file handler (loading or saving) which the service is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * A handle to the expander that the service is using.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Used to perform local broadcasts 
     */
    private LocalBroadcastManager localBroadcastManager;
    
	/**
	 * Static, so every service instance and every caller of getPlaylist and
	 * setPlaylist shares it; a load or expand replaces it, and a save reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
	 * thread. Nothing here clears it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
     * Check whether the service is expanding a playlist.
     * @param contextWrapper Used to read the stored status.
     * @return TRUE if the service is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return Audio545508_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check whether the service is loading or expanding a playlist.
     * @param contextWrapper Used to read the stored status.
     * @return TRUE if the service is loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	// Also true while expanding, as the Javadoc says.
    	PlaylistStatus status = Audio545508_PlaylistManager.readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check whether the service is saving or expanding a playlist.
     * @param contextWrapper Used to read the stored status.
     * @return TRUE if the service is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Audio545508_PlaylistManager.readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * 
	 * @param context
	 * @param filename file containing the playlist to load.
	 * @return an Intent properly set up to associate with a Service to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio545508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    public Audio545508_PlaylistManager() {
        super("Audio545508_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field holds either a loader or a saver, so the status check is the only thing
     * that tells them apart here.
     */
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of one day (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when
            	// the extra is absent; createLoadIntent always sets 0.
            	final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            	// A missing or empty name is reported as a loading error before any file is
            	// opened.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
                Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                Intent broadcastIntent;
                
                // Cancellation is checked before the result. The loader and expander fields keep
                // their objects across intents, so an expander cancelled earlier in this instance
                // also makes this load count as cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
            	} else if (playlist == null) {
            		broadcastIntent = new Intent();
    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	    		localBroadcastManager.sendBroadcast(broadcastIntent);
            	} else {
                	// Only a successful load replaces the shared playlist.
                	currentPlaylist = playlist;
                	
                	// Broadcast a message to say that the playlist has been loaded.
                	broadcastIntent = new Intent();
    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    		localBroadcastManager.sendBroadcast(broadcastIntent);
            	}
            	
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once, so a concurrent setPlaylist cannot swap the playlist partway
            	// through the expansion.
            	final Playlist playlistToExpand = currentPlaylist;
            	String playlistID = null;
            	Playlist playlist = null;
	    		if (playlistToExpand != null) {
	    			playlistID = playlistToExpand.id;
	    			// All four IDs default to 0, and getStringArray throws
	    			// Resources.NotFoundException for an ID that doesn't exist. Callers must
	    			// therefore supply every one.
	    			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		// An empty name turns saving off. A null name does not; savePlaylist then
	        		// rejects it and broadcasts ERROR_SAVING.
	        		if ("".equals(filename)) {
	        			saveAfterExpanding = false;
	        		}
	            	if (cancelled) {
	            		// Finish expansion without saving.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistToExpand.id);
	            	} else { 
	    				final Resources res = getResources();
	    				if (res != null && playlistToExpand != null) {
	    					expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
	    							playlistToExpand.name);
		    				if (expander != null) {
		    					final String[] files = res.getStringArray(filesResID);
		    					final String[] titles = res.getStringArray(titlesResID);
		    					final String[] descriptions = res.getStringArray(descriptionsResID);
		    					final String[] trackTypeStrings = res.getStringArray(trackTypesResID);
		    					// These fields are not taken by the PlaylistBuilder constructor, so they
		    					// are copied over to keep the source's date, rating and resource
		    					// label.
		    					expander.dateCreated = playlistToExpand.dateCreated;
		    					expander.rating = playlistToExpand.rating;
		    					expander.resourceID = playlistToExpand.resourceID;
		    					expander.label = playlistToExpand.resourceLabelID;
		    					playlist = expander.addTracks(files, 
		    							titles, descriptions, trackTypeStrings).build();
		    				}
	    				}
	            	}
	            	// A cancel that arrives during expand() overrides its result, and nothing is
	            	// broadcast as expanded or saved.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistID);
	            	} else {
	            		if (playlist != null) {
	            			setStatus(PlaylistStatus.EXPANDED);
		        			// AudioService receives the playlist as it was before expansion;
		        			// currentPlaylist is replaced only afterwards.
		        			AudioService.onPlaylistExpanded(playlistToExpand);
		        			if (playlist != null) {
		        				final Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				currentPlaylist = playlist;
		        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            			localBroadcastManager.sendBroadcast(broadcastIntent);
		        			}
		        			// The save runs on the same worker thread after the EXPANDED
		        			// broadcast, moving the status to SAVING and then to SAVED or
		        			// ERROR_SAVING.
		        			if (saveAfterExpanding) {
		        				savePlaylist(playlist, filename);
		        			}
	            		} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistID);
	            		}
	            	}
            	}
            	else {
            		// With no current playlist there is neither a filename nor an ID to report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
                return;
            }
            
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// If no playlist is current, savePlaylist ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	return;
            }
            
            if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	        // Handled here because onStartCommand runs on the main thread at once. IntentService
	        // handles intents one at a time, so a cancel queued behind a running load would only
	        // be seen after that load ends.
	        if (ACTION_CANCEL.equals(action)) {
		    	// Cancel the playlist expander as well as loader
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
    	// The cancel intent still goes to super, which queues it; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
    		final SharedPreferences.Editor prefEdit = pref.edit();
    		if (prefEdit != null) {
        		prefEdit.putString(PREF_STATUS, status.name()); 
        		// commit() writes synchronously, so readStatus sees the new value as soon as
        		// setStatus returns.
        		prefEdit.commit();
    		}
		}
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	final SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
    			Context.MODE_PRIVATE);
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (pref != null && pref.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for instance after one is renamed.
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    private void broadcastError(final String filename, final String playlistID) {
    	final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading the file does not add to the
                // playlist's age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the status at LOADING, a failed one sets
                // ERROR_LOADING, and both return null.
                if (!loader.isCancelled()) {
                	if (!loader.isFailed()) {
	                	long timeDiff = timeNow - loader.timestamp;
		                // A limit of 0 or less accepts any age. With a limit, a save time in the
		                // future (negative difference) counts as stale. Example: saved 2 h ago
		                // with a one-day limit gives 7,200,000 <= 86,400,000, so the playlist is
		                // fresh.
		                if (maxAgeMsecs <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMsecs)) {
		                	loadedPlaylist = loader.getPlaylist(this);
		                    setStatus(PlaylistStatus.FRESH);
		                    AudioService.onPlaylistLoaded(loadedPlaylist);
		                } else {
		                	setStatus(PlaylistStatus.STALE);
		                }
                	} else {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	if (playlistToSave != null && filename != null &&
    			!"".equals(filename)) {
        	
			setStatus(PlaylistStatus.SAVING);
			
			// From here the loader field holds the saver, so onDestroy and a cancel act on it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
								
            if (loader == null) {
            	return;
            }
            try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			// Tell the rest of the app that a saved version of the playlist now exists.
    			final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			localBroadcastManager.sendBroadcast(broadcastIntent);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
        // Reached for a null playlist, a null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
}
