/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is also written as a status name to
 * private shared preferences, so other components can poll it through readStatus and the is...
 * helpers without binding to the service. A loaded or expanded playlist goes into a static field,
 * and a later save reads it from there, so saving needs a prior successful load or expand in the
 * same process. Cancel requests arrive through onStartCommand on the main thread while a job may
 * still be running, and they flip flags on the active loader or builder.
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
 * An IntentService subclass for loading, expanding and saving playlists in the background.
 */
public class Audio545496_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String ACTION_BROADCAST_PREFIX_BASE = "broadcast.";
	static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + ACTION_BROADCAST_PREFIX_BASE;
	static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Extras use their own prefix, which lacks the Audio545496 segment that the action prefix has,
	 * so senders and receivers must use these constants rather than building keys from
	 * ACTION_PREFIX.
	 */
	static final String EXTRA_PREFIX = "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFS_NAME = "com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance (an IntentService stops once its queue drains)
	 * and lets a later SAVE or EXPAND intent reach the playlist from an earlier LOAD within the
	 * same process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio545496_PlaylistManager()
	{
		super("Audio545496_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so this intent accepts a saved file
	 * of any age; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio545496_PlaylistManager.ACTION_LOAD, null, context, Audio545496_PlaylistManager.class);
		intent.putExtra(Audio545496_PlaylistManager.EXTRA_FILENAME, filename);

		long age = 0L;
		intent.putExtra(Audio545496_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, age);

		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or in error; the status
	 * tells which, except cancel, which sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;

					// The file is accepted if the check is disabled or the age falls within
					// 0..maxAge; e.g. maxAge 86400000 with a timestamp two hours old gives age
					// 7200000, which is kept, while a timestamp in the future gives a negative age
					// and is marked STALE.
					if (maxAge <= 0L || !(age < 0L || age > maxAge))
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
				else if (loader.isFailed())
				{
					// A cancelled load falls through both branches and leaves the status at
					// LOADING; onHandleIntent then sets CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio545496_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(Audio545496_PlaylistManager.PREF_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
					prefs.getString(Audio545496_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return Audio545496_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the save and ends at ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && (filename != null && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio545496_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio545496_PlaylistManager.EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);

					// Returning here skips the shared error path below; an IOException from save
					// falls through to it instead.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError and the not-loaded broadcast read
		// status.name() from it.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio545496_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null)
			{
				ed.putString(Audio545496_PlaylistManager.PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio545496_PlaylistManager.ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names the failure (e.g. NOT_FOUND or CANCELLED_EXPANDING), so callers must
		// call setStatus before this.
		broadcastIntent.putExtra(Audio545496_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(Audio545496_PlaylistManager.EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audio545496_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These helpers read the persisted status rather than an instance field, so they work from
		// any ContextWrapper even when no service instance exists.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast path uses broadcastManager, which is only set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left alone, so a save underway is not cancelled by marking
		// the loader's state.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// LOADING is recorded before the filename is checked, so polling callers briefly
				// see LOADING even for a request that is rejected at once.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				playlist = loadPlaylist(filename, maxAge);

				// The cancel flags are set from onStartCommand during the load; cancelled stays
				// true for the rest of this service instance.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio545496_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is NOT_FOUND, STALE or ERROR_LOADING, as set in loadPlaylist,
				// which tells receivers why nothing loaded.
				broadcastIntent.putExtra(Audio545496_PlaylistManager.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Audio545496_PlaylistManager.EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;

				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;
					// Each ID defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for ID 0, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check and is rejected later in savePlaylist with
					// ERROR_SAVING.
					boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
							!("".equals(filename));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;

							// The builder keeps the old id and name, and the lines below copy
							// title, author, description and url, so the expanded playlist
							// replaces the old one under the same id.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

							if (expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = oldPlaylist.title;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.url = oldPlaylist.url;

								// The four arrays are passed together as parallel per-track lists.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the pre-expansion playlist, while the current
						// playlist becomes the expanded one just below.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save overwrites the EXPANDED status with SAVING, then SAVED or
						// ERROR_SAVING.
						if (save)
						{
							// Filename validation is done in savePlaylist().
							savePlaylist(expandedPlaylist, filename);
						}

						return;
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Reached when the builder produced nothing without being cancelled; if
						// the cancelled flag already set CANCELLED_EXPANDING above, no second
						// error broadcast is sent.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist, when nothing has been loaded or expanded yet, makes
				// savePlaylist report ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here.  Cancellation handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Cancel has to be handled here because onHandleIntent takes intents one at a time and
			// would not see this one until the running job had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// super still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
