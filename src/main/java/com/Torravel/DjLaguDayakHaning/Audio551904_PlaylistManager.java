/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. It loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves it. Each
 * step records a PlaylistStatus in a field and in shared preferences, so other components can poll
 * it through the static helpers. Results go out as local broadcasts. The playlist lives in a
 * static field that load and expand write and that expand and save read, so a load or
 * setCurrentPlaylist must come before either of them. A cancel intent is caught in onStartCommand
 * on the main thread and flags the running loader or builder.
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

public class Audio551904_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for both loading and saving, so onStartCommand and onDestroy can mark
	 * whichever job is running as cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so the playlist outlives each service instance and stays reachable through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent; each new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio551904_PlaylistManager() {
		super("Audio551904_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		
		// ******************************************************************
		// * Load a playlist
		// ******************************************************************
		if (Audio551904_PlaylistManager.ACTION_PLAYLIST_LOAD.equals(action)) {
			Playlist playlist;
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAXAGEMILLISECS, 86400000L);
			
			// For an empty name the error broadcast still carries "" as the filename, because
			// broadcastError omits only null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Returns null when the load was cancelled or failed; a failed load sets ERROR_LOADING,
			// and a cancelled one is reported below.
			playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Quit if the manager was cancelled in the mean time
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
			        || (playlistExpander != null && playlistExpander.isCancelled())) {
				// This runs after loadPlaylist returns, so a cancel wins even over a playlist that
				// finished loading, and that playlist is dropped.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If the playlist is loaded...
			if (playlist != null) {

				if (playlist != null) {
					// ...broadcast PLAYLIST_LOADED and set the current playlist
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so that receivers calling getCurrentPlaylist already see
					// the new playlist.
					Audio551904_PlaylistManager.currentPlaylist = playlist;
					loadedIntent.putExtra(Audio551904_PlaylistManager.EXTRA_FILENAME, filename);
					loadedIntent.putExtra(Audio551904_PlaylistManager.EXTRA_PLAYLISTID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

				// ... or if the playlist wasn't loaded...
			} else {
				// ...broadcast PLAYLIST_NOT_LOADED with the status
				Intent notLoadedIntent = new Intent();

				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				notLoadedIntent.putExtra(Audio551904_PlaylistManager.EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(Audio551904_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}

			return;
		}

		// ******************************************************************
		// * Expand a playlist
		// ******************************************************************
		if (Audio551904_PlaylistManager.ACTION_PLAYLIST_EXPAND.equals(action)) {
			// Indicate we're expanding a playlist
			setStatus(PlaylistStatus.EXPANDING);

			// Retrieve the playlist
			final Playlist playlist = getCurrentPlaylist();

			// If no playlist is available...
			if (playlist == null) {
				// ...show an error message and quit
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			Playlist expanded_playlist;
			// Each of the four ids must name a string-array resource. A missing extra gives 0, and
			// getStringArray throws Resources.NotFoundException for that.
			final int files = intent.getIntExtra(EXTRA_FILES_RESID, 0);
			final int titles = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
			final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);

			final int trackTypes = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A save is requested only with a non-empty filename. A null filename still lets the
			// flag through, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// If the manager has been cancelled...
			if (cancelled) {
				// ...quit
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expanded_playlist = null;

				// Or else expand the playlist
			} else if (playlist == null) {
				expanded_playlist = null;
			} else {

				final Resources resources = getResources();

				if (resources == null) {
					expanded_playlist = null;
				}

				else {
					// The builder is stored in the field so a cancel arriving during addTracks can
					// reach it. The arrays are passed in the order files, titles, descriptions,
					// track types.
					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					
					if (this.playlistExpander == null)
						expanded_playlist = null;
										
					else {
						playlistExpander.description = playlist.description;
						playlistExpander.coverUrl = playlist.coverUrl;
						playlistExpander.genre = playlist.genre;
						playlistExpander.source = playlist.source;
						expanded_playlist = playlistExpander.addTracks(resources.getStringArray(files),
								resources.getStringArray(titles), resources.getStringArray(descriptions),
								resources.getStringArray(trackTypes)).build();
					}
				}
			}
			
			// Quit if the user asked for cancellation
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				// Catches a cancel that arrived while addTracks was running on the builder and
				// reports it with the playlist id captured before expanding.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
						
			if (expanded_playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Indicate the loaded playlist is now expanded...
				AudioService.onPlaylistExpanded(playlist);
				// Notify the listeners the playlist has been expanded
				if (expanded_playlist != null) {
					Intent expandedIntent = new Intent();

					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static current one before the broadcast,
					// so later expand or save intents use it.
					currentPlaylist = expanded_playlist;

					expandedIntent.putExtra(EXTRA_PLAYLISTID, expanded_playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Save the playlist if needed
				if (saveAfterExpanding) {
					savePlaylist(expanded_playlist, filename);
				}
			}
			else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
				//  otherwise, broadcast an error broadcast
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Skipped when the cancelled branch above already set CANCELLED_EXPANDING and sent
				// its error, so only one error broadcast goes out.
				broadcastError(null, playlistId);
			}
			
			return;
		}

		// ******************************************************************
		// * Save the current playlist
		// ******************************************************************
		if (Audio551904_PlaylistManager.ACTION_PLAYLIST_SAVE.equals(action)) {
			// Indicate we're saving a playlist
			setStatus(PlaylistStatus.SAVING);
			// Retrieve the playlist
			final Playlist playlist = getCurrentPlaylist();
			// Retrieve the file name
			final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
			// Process...
			savePlaylist(playlist, filename);
		} else if (Audio551904_PlaylistManager.ACTION_PLAYLIST_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy. The cancel intent is still queued afterwards and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio551904_PlaylistManager.ACTION_PLAYLIST_LOAD, null, context, Audio551904_PlaylistManager.class);
				
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(Audio551904_PlaylistManager.EXTRA_MAXAGEMILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Takes the clock before loading and compares it with the loader's timestamp. It returns null
	 * for a cancelled, failed, stale, missing or unreadable file, each with its own status except
	 * cancel. On success it sets FRESH and tells AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		final Context context = this;
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(context, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Example: maxAge is 86400000 and the timestamp is 90000000 ms before now, so age
				// is 90000000, which exceeds the limit and gives STALE. A timestamp in the future
				// gives a negative age and is also stale.
				long age = now - playlistLoader.timestamp;

				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(context);

				setStatus(PlaylistStatus.FRESH);
				// Notify the player a playlist is loaded
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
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

		if (playlist != null) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping the playlist. Because status is SAVING,
			// onDestroy leaves this loader alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) return;
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// Notify the manager the playlist was saved
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows. The parameter shadows the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so setStatus must run first or receivers get the previous state.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLISTID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override 
	public void onCreate() { 
		super.onCreate(); 
		// Every broadcast in this class goes through this instance, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running load when the service is destroyed, but not while a save is
		// in progress, so a save can finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Action names use this prefix; extras use the separate EXTRA_PREFIX, so senders must use the
	 * constants rather than build keys themselves.
	 */
	public static String getActionPrefix() {
		return "com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager" + ".";
	}

	public final static String ACTION_PLAYLIST_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_PLAYLIST_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_PLAYLIST_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_PLAYLIST_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public final static String BROADCAST_PREFIX = getActionPrefix() + "broadcast" + ".";
	public final static String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public final static String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public final static String EXTRA_PREFIX = "com.Torravel.DjLaguDayakHaning.PlaylistManager" + "." + "extra" + ".";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLISTID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_MAXAGEMILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACKTYPES_RESID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public final static String PREFS_GROUP = "com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager";
	public final static String PREFS_STATUS = "STATUS";
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
		// setStatus stores enum names, which valueOf maps back. Any other stored string would make
		// valueOf throw IllegalArgumentException.
		if (preferences != null && preferences.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as saving too, so isLoading and isSaving can both be true at once.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio551904_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that expand and save use without going through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio551904_PlaylistManager.currentPlaylist = playlist;
	}
}
