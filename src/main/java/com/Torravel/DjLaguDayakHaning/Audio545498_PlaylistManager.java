/*
 * Runs playlist work on the IntentService's single worker thread. ACTION_LOAD reads a serialized
 * playlist through Playlist.PlaylistLoader, ACTION_EXPAND builds a full playlist from string-array
 * resources with Playlist.PlaylistBuilder, and ACTION_SAVE writes the shared playlist to a file.
 * Results go out as local broadcasts, and setStatus writes each phase to SharedPreferences so the
 * static query methods can read it from any context. The static currentPlaylist carries a playlist
 * between requests: a load or expansion stores its result there, and a later expand or save reads
 * it. ACTION_CANCEL is handled in onStartCommand on the main thread, which flags and cancels
 * whichever loader or builder is active.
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

public class Audio545498_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
			"com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.Torravel.DjLaguDayakHaning.PlaylistManager.";

	/**
	 * Public accessor for the prefix shared by every action and broadcast name below, which stay
	 * private.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * SharedPreferences file and key where setStatus stores the status enum name and readStatus
	 * reads it back.
	 */
	private static final String PREF_NAME = "com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by all instances and the static helpers. It is set by a successful load or expansion
	 * or by setPendingPlaylist, and read by expansion, saving and takePlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are written from onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread, so they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio545498_PlaylistManager()
	{
		super("Audio545498_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist from a serialized file.
	 * @param filename	The name of the file from which to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio545498_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}

	/**
	 * Returns the loaded playlist, or null when the file is stale, missing, unreadable or the load
	 * was cancelled. Every case except cancellation records its own status, which onHandleIntent
	 * then reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;

		// Load the persisted playlist, if available
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// The clock is read before loading, so the time spent reading the file does not
				// add to its measured age.
				long currentMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())  // Not cancelled or failed?
				{
					// Example: with maxAgeMilliSecs 86400000 (24 hours) and a file stamped
					// 90000000 ms before now, the age exceeds the limit and the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE.
					long fileMilliSecs = currentMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (fileMilliSecs < 0 || fileMilliSecs > maxAgeMilliSecs))
					{	// The file is older than the budget, or its age is negative,
						// so set status to stale and return null:
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					newStatus = PlaylistStatus.FRESH;
					setStatus(newStatus);
					// AudioService is told about the playlist here, before the PLAYLIST_LOADED
					// broadcast that onHandleIntent sends.
					AudioService.onPlaylistLoaded(result);
				}
				else if (!loader.isCancelled())  // Failed without an exception?
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// If the loader was cancelled, this returns null without changing the status; if it
				// failed, the status is ERROR_LOADING.
				return result;
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);  // Write error status
		}
		return result;
	}

	/**
	 * The current status of this component, as persisted.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS))
		{
			String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * Replaces the shared playlist that a following ACTION_EXPAND or ACTION_SAVE request will use.
	 */
	static void setPendingPlaylist(Playlist currentPlaylist)
	{
		Audio545498_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * On success, broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException each end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field rather than a local so onDestroy and onStartCommand
			// can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Persists the status so that updates can be made available to future
	 * instances.
	 * @param status	The status to be persisted
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status first. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the shared playlist without clearing it. Repeated calls give the same object until a
	 * load, expansion or setPendingPlaylist replaces it.
	 */
	static Playlist takePlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they answer from any context even when no
	 * instance of the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus sds = readStatus(context);
		return sds == PlaylistStatus.LOADING || sds == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus sds = readStatus(context);
		return sds == PlaylistStatus.SAVING || sds == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{	// Ensure running work is asked to stop
		// While saving, the loader's state is left as it is; otherwise a pending or running loader
		// is marked CANCELLED. An active builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))  // Load a playlist
			{
				// LOADING is persisted before any check, so isLoadingOrExpanding reports true
				// while the request runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit defaults to 86400000 ms (24 hours).
				// createLoadIntent always sets 0, which turns the check off.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Do not broadcast results if operation was cancelled:
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (builder == null || !builder.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers that call takePlaylist
								// get this playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// A null result without cancellation is reported as not loaded and
							// carries the status loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// A cancelled load overwrites whatever status loadPlaylist left and is
						// sent as an error, not as a load result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				// Snapshot of the static field, which setPendingPlaylist or another request can
				// replace while the expansion runs.
				Playlist thisPlaylist = currentPlaylist;	// Local copy
				Playlist playlist = null;	// Default playlist is null in case of error
				if (thisPlaylist != null)
				{
					playlistId = thisPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; in that case savePlaylist
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpansion =		// The default is false
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					// A cancel that arrived before this point skips building entirely, and the
					// CANCELLED_EXPANDING check further down keeps ERROR_EXPANDING from replacing
					// this status.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
					}
					else
					{
						if (thisPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The builder copies the snapshot's id, name and metadata, then
								// adds tracks from four parallel string arrays loaded from the
								// resource ids in the intent.
								builder = new Playlist.PlaylistBuilder(thisPlaylist.id,
										thisPlaylist.name);
								if (builder != null)
								{

									files = resources
											.getStringArray(filesResId);
									titles = resources
											.getStringArray(titlesResId);
									descriptions = resources
											.getStringArray(descriptionsResId);
									trackTypes = resources
											.getStringArray(trackTypesResId);
									builder.description = thisPlaylist.description;
									builder.fileName = thisPlaylist.fileName;
									builder.type = thisPlaylist.type;
									builder.artwork = thisPlaylist.artwork;
									playlist = builder.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// If onStartCommand cancelled the builder during the build, the method returns
					// here, so no EXPANDED broadcast or save follows.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Work has been cancelled ==> do not broadcast results
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the snapshot taken before expansion, while
						// currentPlaylist is replaced by the expanded playlist just below.
						AudioService.onPlaylistExpanded(thisPlaylist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Updated before the broadcast so receivers that call takePlaylist see
							// the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs last, so the status moves from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpansion)
						{
							savePlaylist(playlist, filename);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{	// Could not expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{	// No current playlist ==> ERROR
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; with no current playlist or filename it
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{	// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are acted on here because onHandleIntent takes intents one at a time on
		// the worker thread and would reach this one only after the running request finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// Must allow for the fact that loader may not have been initialised yet
			if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (builder != null) builder.cancel();
			stopSelf();
		}
		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
