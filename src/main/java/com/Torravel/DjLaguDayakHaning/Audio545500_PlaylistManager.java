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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio545500_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance while the process lives. It is
	 * replaced after a successful load or expand and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the handler thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	// Actions
	public static final String ACTION_LOAD = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.action.CANCEL";
	// Broadcast Actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.ERROR";
	// Extras
	public static final String EXTRA_FILENAME =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.PLAYLIST_ID";
	// Preferences
	private static final String PREFS =
			"com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86,400,000 ms fits in an int before being widened to long. It is used only when
	 * EXTRA_MAX_AGE_MILLISECS is absent.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Set on the main thread by ACTION_CANCEL. Nothing resets it, so it stays true until this
	 * instance is destroyed.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Status of this [PlaylistManager]
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio545500_PlaylistManager() {
		super("Audio545500_PlaylistManager");
	}

	/**
	 * Helper to create load-playlist  [Intent]. It allows the default maximum age
	 * to be set in this module.
	 * @param ctx   Required [Context]
	 * @param filename  Name of file, if any, used to load and save the [Playlist]
	 * @return Properly constructed [Intent] to load the current playlist
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				ctx, Audio545500_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of
		// any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a [Playlist] from the named file.
	 * 
	 * @param filename Name of the file that contains the playlist
	 * @param maxAgeMillisecs If the age of a file from which a [Playlist] is loaded
	 * is greater than this maximum number of milliseconds, the [Playlist]
	 * will NOT be returned
	 * @return The loaded [Playlist], or null if one is not found
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first. It
			// maps to NOT_FOUND rather than ERROR_LOADING.
			try {
				// Record when we start to load it
				long now = System.currentTimeMillis();

				// load playlist file
				playlistLoader.load(this, filename);

				// On cancel the result stays null and the status is left as the caller set it,
				// normally LOADING. On failure it is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// If the file load was not cancelled or failed, maybe we got something.
					// Check when the file was last modified to see if the
					// playlist is too old
					long lastModified = playlistLoader.timestamp;
					long ageMillisecs = now - lastModified;
					// Example: max 86,400,000 and a file written 25 hours ago gives an age of
					// 90,000,000, so it is STALE. A negative age, meaning a modification time in
					// the future, is also STALE. A max of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// convert this to a playlist
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// file containing playlist was not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// problem reading the file that might contain the Playlist
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves this service's [status]
	 * @return This service's [status]
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status lives in preferences so other components can read it without a reference to
		// the service.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusDescription = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusDescription);
		}
		return status;
	}

	/**
	 * @return Prefix for PlaylistManager preferences
	 */
	public static String getPrefix() {
		// Returns PREFS followed by a single dot.
		StringBuilder buf = new StringBuilder();
		buf.append(PREFS);
		buf.append('.');
		return(buf.toString());
	}

	/**
	 * Provide a playlist for which we've discovered information
	 * @param pl New contents of currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Save a [Playlist] under the specified filename
	 * @param pl A [Playlist]
	 * @param filename Filename for the written playlist information
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with a BROADCAST_ERROR.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader, so a cancel arriving now sets the state of the saving
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify the user interface that the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// broadcastManager is assigned in onCreate, which runs before any intent is
				// handled.
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				// couldn't write file
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets this service's status, both locally and in the shared preferences
	 * @param status This service's new status value
	 */
	private void setStatus(PlaylistStatus status) {
		// Only called from the handler thread, so the synchronous commit() does not block the UI.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * Broadcast information about an error to the user interface
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so callers must call setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return [currentPlaylist] (or null if it hasn't been set)
	 */
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	/**
	 * Returns true if we are currently expanding the [Playlist]
	 * @return True if we're expanding the [Playlist]
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return(getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if we are currently loading a [Playlist]
	 * @return True if we're loading a [Playlist]
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
		// a save.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if we are currently saving the [Playlist]
	 * @return True if we're writing the [Playlist]
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// If the playlist manager gets stopped while loading (not saving) the
		// [Playlist], then cancel it
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() ||
					playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// Stop any expansion still in progress
		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so that ERROR_LOADING replaces it on a bad name.
				setStatus(PlaylistStatus.LOADING);

				// Load [Playlist] entries from the named file
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// ONE_DAY applies only when the extra is missing. createLoadIntent always puts 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING through BROADCAST_ERROR and not through NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					// We were cancelled before we finished
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					// It is a 'normal' error, not an exception
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status can be STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// Notify the user interface that the playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null) {
					final String playlistId = pl.id;
					// A missing extra gives 0, which is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
					// Expand the file names in the playlist to full names
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(pl.id,
									pl.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// for now, use same state as existing track
								playlistExpander.setCurrentIndex(pl.getCurrentIndex());
								playlistExpander.playerState = pl.playerState;
								playlistExpander.repeatMode = pl.repeatMode;
								expanded = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a result that was already built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);

						// Notify the user interface that the playlist has been expanded
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// If a filename has been provided, save the expanded playlist
							savePlaylist(expanded, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist to a file determined at run-time
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself, and reports ERROR_SAVING when
				// currentPlaylist is null.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so cancel can reach a load or expand that is busy on the
		// handler thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

			cancelled = true;

			// Try to stop loading or expanding
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		// Every intent, including CANCEL, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
