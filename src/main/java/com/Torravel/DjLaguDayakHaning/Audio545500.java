package com.Torravel.DjLaguDayakHaning;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so the adapter built in refreshList passes this activity in all three
 * roles.
 */
public class Audio545500 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; only isParentReachable uses it, to ask whether the parent screen
	 * can be reached under the "material" theme.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	private static boolean defaultEnabled = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Background cache reconciliation task; onStop cancels it with interruption and clears the
	 * field, so a task never outlives the started state.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * True when the track resource arrays need expanding by the playlist manager rather than a
	 * direct build; it decides in onCreate and onRestart whether a load or expand is requested,
	 * and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the activity is being kept for a configuration change and cleared again on the next
	 * onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested while the menu item did not exist yet;
	 * onCreateOptionsMenu shows the spinner when it finds this set.
	 */
	private boolean progressStarted;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; several
	 * handlers compare it with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	/**
	 * True while the track info dialog is meant to be on screen; both dialog buttons and cancel
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the dialog's scroll view, captured on save and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null means the loading dialog is pending, and it
	 * is stored as a Parcelable on save so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled in onDestroy and when the loading dialog is cancelled.
	 */
	MetadataTask metadataTask;
	/**
	 * URI of the last stream whose metadata request failed or returned a bad page; isNewBadHtml
	 * uses it to skip a repeat request. Marked volatile so a write from any thread is visible to
	 * the next read.
	 */
	volatile String lastBadHtml;
	private PendingCacheRequest connectedService;
	/**
	 * Bundle keys for onSaveInstanceState and onCreate; the two methods must use the same key for
	 * each value.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Ids for the managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * File name given to the playlist manager in every load, save and expand intent, so all three
	 * act on one stored list.
	 */
	private static final String PLAYLIST_FILENAME = "Audio545500_playlist.json";
	/**
	 * -1 means not yet looked up; onCreate fills it from StationNames, and sharing uses it to name
	 * the station when no track text exists.
	 */
	int themeId = -1;
	/**
	 * Ringtone request remembered across the permission screens: the type is the context menu
	 * group (1 to 3), the index is the track row, and -1 in either means no request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private int toolbarColor;
	private boolean audioCacheBound;
	private Toast toast = null;
	/**
	 * Both colors are overwritten in onCreate by applyToolbarColors: activeColor tints play,
	 * pause, previous, next and the text views, while inactiveColor tints the shuffle and repeat
	 * indicators in their off state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set once the connection reports the service and serviceStarting as soon as a
	 * bind is issued; onStart checks both so a pending bind is not issued twice, and onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Gate the entries added to the context menu and the actions taken in onContextItemSelected;
	 * ringtone also requires a phone, see isPhoneAvailable.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Visibility the blink timer applies to the current-time view on its next tick, then flips.
	 */
	private boolean blinkVisible = false;
	/**
	 * Text shown for both current and total time when no position or duration is known.
	 */
	private static final String TOTAL_TIME_DEFAULT = "0:00";
	/**
	 * Created with the activity, so it posts to the thread that built the activity; metadata
	 * callbacks use it to reach the dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
	 * once both the service and the playlist are ready, either in onServiceConnected or in
	 * refreshList, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played under the same conditions as autoPlayTrack; onCreate sets it
	 * false.
	 */
	private boolean autoPlayFirst;

	/**
	 * Receives the playlist manager's results and replaces the playlist field with the manager's
	 * current list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			if ("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the new list is pushed to the
				// service only if a service is bound and it either has no list or plays the same
				// list as the old field. Example: the service plays another screen's list, so
				// restartService is false and that playback is left untouched.
				boolean restartService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					restartService = false;
				}
				// The persisted modes are applied onto the freshly loaded list so a reload does
				// not reset the user's shuffle and repeat choice.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager hands the list over through its static current playlist; null means
				// there is nothing to show and the broadcast changes nothing.
				Playlist loadedPlaylist = Audio545500_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Passes the new list to the service, carrying the current track index over
					// when the service plays the same list.
					refreshAfterLoad(playlist);
					refreshList();
					updateModeIndicators();
					// Writes the loaded list back through the manager with the modes applied.
					savePlaylist();
					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldRefreshOnPlay();
					updateControls();
					isProgressLoggingEnabled();
					// A paused service keeps the current time blinking after the list is swapped.
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheStatusEnabled();
				}
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the resource arrays through
				// the manager; the reply arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same decision as for PLAYLIST_LOADED, made before the field changes.
				boolean restartService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					restartService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist expandedList = Audio545500_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					refreshAfterLoad(playlist);
					refreshList();
					updateModeIndicators();
					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheStatusEnabled();
				}
				// Expansion is the step that shows the refresh spinner, so its end hides it even
				// when no list came back.
				hideRefreshAction();
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must hold a PlaylistStatus name; valueOf throws on a name that
				// is not a constant, while a missing extra is skipped by the null check.
				String statusCode = intent
						.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusCode);
					switch (status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					// Only a failed expansion needs an action here, to stop the spinner that
					// expandPlaylist started.
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's two result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheStatusEnabled();
		}
	}

	/**
	 * Mirrors the playback service's broadcasts onto the controls bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless a service is bound and plays this screen's list, so
			// playback from another list never moves these controls.
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
				intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE",
						0);
				// The state extra must name a PlaybackState; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked, but a title already showing the no_track
					// placeholder is kept.
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing refreshes the whole bar, which also restarts the one-second position
				// polling.
				case Playing:
					shouldRefreshOnPlay();
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Preparing a new track shows its now-playing text and resets the seek bar and
				// current time to zero while loading.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime(TOTAL_TIME_DEFAULT);
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Any state change redraws the rows so per-row playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recycler
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position extra is in the units the seek bar uses, whose max is set from
				// getDuration in updateControls; a missing extra reads as 0.
				if (seekBar != null) {
					int pos = intent
							.getIntExtra(
									"com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				} else {
					isProgressLoggingEnabled();
				}
			} else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				shouldShowNowPlayingText();
				String text = intent
						.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A real text is replaced by an
				// empty one while the service is stopped and the title is not the placeholder.
				// Example: stopped service, title "Song A", new text "Song B", so the title
				// becomes empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
				// An error message takes the title slot; a missing message leaves the title as it
				// was.
				String msg = intent
						.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Connection for the playback service; the service comes through a binder holding a reference
	 * to it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			Playlist servicePlaylist;
			// The binder must be a ServiceBinder; the reference's get() result is null-checked
			// before each use below.
			ServiceBinder myBinder = (ServiceBinder) binder;
			audioService = (AudioService) myBinder
					.serviceReference.get();
			serviceBound = true;
			// The bar is refreshed first, before any playlist reconciliation, so it shows the
			// service's current state right away.
			updateControls();
			isProgressLoggingEnabled();
			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Three cases: a service with no list or an empty one gets this list; a service
			// playing the same list wins, and its object replaces ours because it carries the live
			// index and state; a service playing another list is left alone.
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// isCacheStatusEnabled returns false, so auto-resume is switched off here.
					audioService.setAutoResume(isCacheStatusEnabled());
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(isCacheStatusEnabled());
					isCacheStatusEnabled();
					// The adapter must point at the adopted object, or rows would read indexes
					// from the discarded copy.
					PlaylistAdapter adapter = (PlaylistAdapter) recycler
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				isCacheStatusEnabled();
				// Auto-play is consumed here at most once, and the explicit index takes precedence
				// over playing track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on each connect it calls switchFile and then
	 * mergeAndDelete in that order, before any cache status is read.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			ServiceBinder myBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) myBinder
					.serviceReference.get();
			audioCacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio545500_cache.dat");
			isCacheStatusEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Dropping the pending cache request with the binding keeps a stale request from
			// outliving the service.
			audioCacheBound = false;
			connectedService = null;
			isCacheStatusEnabled();
		}
	};

	/**
	 * While playback is paused, each tick flips the current-time view between visible and
	 * invisible; stopBlinking restores it to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(blinkVisible ? View.VISIBLE
										: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Polls the service position every 1000 ms and reschedules itself only while the service
	 * reports playing, so a pause ends the polling until updateControls posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then shows the default time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime(TOTAL_TIME_DEFAULT);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isProgressLoggingEnabled();
			}
		}
	};

	private static boolean shouldRefreshOnPlay() {
		return true;
	}

	private static boolean shouldShowNowPlayingText() {
		return true;
	}

	private static boolean isProgressLoggingEnabled() {
		return false;
	}

	/**
	 * Returns false, so every call that passes its result to setAutoResume turns auto-resume off.
	 */
	private static boolean isCacheStatusEnabled() {
		return false;
	}

	/**
	 * Builds the event name by lower-casing and appending: "Audio" becomes "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no color came back, so the controls bar keeps its own; the text
	 * color is passed on, where -1 makes applyToolbarColors resolve colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBackground != null) {
				controlsBackground.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Loads the banner into the content ad layout once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Coming back from stopped only matters for an expandable list: if the manager last expanded,
	 * the list is expanded again; if it last saved, the saved file is loaded, accepting one up to
	 * 86,400,000 ms old, that is 24 hours.
	 */
	@Override
	protected void onRestart() {
		PlaylistStatus status;
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			status = Audio545500_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Rebinds the playback service unless bound or a bind is pending, then registers the three
	 * receivers; onStop sets each receiver field to null, so each start registers fresh ones.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent bindIntent = new Intent(
					"com.Torravel.DjLaguDayakHaning.audio.action.START",
					null, this, AudioService.class);
			// The player type 0 is sent with the start action, as in the play intents below.
			bindIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
			// The bind creates the service if it is not running.
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter receiverFilter;
		if (audioServiceReceiver == null) {
			receiverFilter = new IntentFilter(
					"com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
			receiverFilter
					.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter
					.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
			// The default category is added to each filter alongside the actions.
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						receiverFilter);
			}
		}
		if (ringtoneReceiver == null) {
			receiverFilter = new IntentFilter(
					"com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						receiverFilter);
			}
		}
		if (playlistReceiver == null) {
			receiverFilter = new IntentFilter(
					"com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						receiverFilter);
			}
		}
		// Until the connection arrives audioService may be null, so this first refresh shows the
		// no-track state.
		updateControls();
	}

	/**
	 * Teardown order: save the expandable list unless the manager is already saving, cancel the
	 * cache task, unbind, unregister the receivers, drop cached views, collapse the refresh
	 * spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio545500_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			// Unbinding stops connection callbacks; clearing serviceStarting lets the next onStart
			// bind again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these views makes setTrackTitle look the title up again, and makes the progress
		// updater and position broadcasts skip seek bar updates until updateControls looks the
		// seek bar up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels an unfinished metadata fetch and drops the service reference before the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Besides the track info fields, saves the pending fetch item so onCreate reopens the loading
	 * dialog after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO,
					pendingTrackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		/* Save info for the track info dialog. */
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS, progressStarted);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each time the menu opens, the shuffle and repeat submenus check the entry that matches the
	 * persisted modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem selectedItem;
				selectedItem = shuffleModeMenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId;
				// OFF and any unlisted mode check the off entry; only ONE_TRACK and ALL_TRACKS
				// pick another id.
				selectedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					selectedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					selectedId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem selectedItem;
				selectedItem = repeatModeMenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is pinned to the toolbar when shareVisible is set, otherwise removed. The refresh item
	 * is kept only when a refresh is needed, and a spinner requested before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * handled starts true; branches that leave it false pass the item on to the superclass, and a
	 * consumed item then returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.refresh:
			// A refresh stores the scroll position and player state, then rebuilds the list
			// through the manager.
			savePlaybackState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// The shuffle entries change the mode yet still fall through to the superclass, since
		// handled is set false after acting.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// Repeat entries act only when a playlist exists; without one the item goes to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;

		// Share text: with no service track, the playlist's current item through buildTrackTitle;
		// otherwise listening_to with the now-playing text, plus the URI for a stream. Example: a
		// stream whose now-playing text is "Song A" shares the listening_to text for "Song A", a
		// space, then the stream URI.
		case R.id.share:
			String shareMsg = "";
			if (audioService == null || !audioService.hasTrack()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMsg = buildTrackTitle(playlist.getCurrentItem());
				}
			} else {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					shareMsg = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (shareMsg.length() > 0) {
						shareMsg += " ";
					}
					shareMsg += currentItem.uri;
				}
			}
			// With nothing to share, the station name is used so the intent always carries some
			// text.
			if (shareMsg.length() == 0) {
				shareMsg = getString(R.string.listening_to,
						StationNames.getName(this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
			startActivity(shareIntent);
			break;

		default:
			handled = false;
		}
		if (!handled) {
			boolean consumed = super.onOptionsItemSelected(item);
			if (consumed) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * The track info dialog inflates its view once and keeps it in trackInfoView, which
	 * onPrepareDialog and onSaveInstanceState read; OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling the loading dialog cancels the fetch and removes the dialog, so the next
			// showDialog builds it anew and onPrepareDialog starts a new fetch.
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			return loadingDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs before each display of a managed dialog. For track info it fills each section and hides
	 * its heading, rule and text when the value is empty. For the loading dialog it starts the
	 * metadata fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					String titleText = trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}

				View artistTitle = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumTitle = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastTitle = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionTitle = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posting defers the scroll until after the new description is laid
							// out; scrolling at once would be limited by the old content height.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live items fetch stream metadata, unless the URI equals the last failing one, in
			// which case the dialog opens at once with empty metadata. Other items read their own
			// metadata from an asset or a file.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				String uri;
				if (item.type.isLive()) {
					uri = item.uri;
					if (isNewBadHtml(uri)) {
						pendingTrackInfoItem = item;
						StreamMetadataTask task = new StreamMetadataTask(
								new StreamMetadataTask.DialogListener() {
									@Override
									public void onResult(StreamMetadata result) {
										showTrackInfo(item, result);
									}

									@Override
									public void onError(String uri, int code) {
										// Only REQUEST_FAILED and BAD_PAGE record the URI, which
										// makes the next info request for the same stream skip the
										// network.
										if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
											lastBadHtml = uri;
										}
									}
								});
						metadataTask = task;
						task.execute(new String[] {
								uri
						});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// The callback clears the fetch state and posts the dialog update through the
					// handler so the dialogs are touched on the handler's thread. A missing or
					// empty title falls back to the item's title, and the stream status section
					// stays empty.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
										trackInfoAlbum = info != null ? info.album : null;
										trackInfoArtist = info != null ? info.artist : null;
										trackInfoYear = info != null ? info.year : null;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset paths are relative to the playlist folder when it is set. Example:
					// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
					// opens "a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(
								callback);
						metadataTask = task;
						try {
							uri = item.uri;
							if (playlist != null && playlist
									.folder != null
									&& !""
									.equals(playlist
											.folder)) {
								uri = playlist.folder
										+ "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[] {
									afd
							});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(
								callback);
						metadataTask = task;
						task.execute(new String[] {
								item.uri
						});
					}
				}
			} else {
				// No pending item, as when a restored loading dialog has nothing to fetch, so the
				// dialog is removed on the next handler turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved list file, passing the maximum age in milliseconds; the
	 * reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMs) {
		Intent loadIntent = new Intent(
				"com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.action.LOAD", null, this,
				Audio545500_PlaylistManager.class);
		loadIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * The save intent carries only the file name; the list itself is handed over through the
	 * manager's static current playlist, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.action.SAVE", null, this,
				Audio545500_PlaylistManager.class);
		saveIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio545500_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True only for a non-null URI that differs from the last failing one. Example: lastBadHtml
	 * "u1" gives true for "u2", false for "u1", and false for null.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's cache path exists.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Seeds the manager's current playlist with a builder carrying the file key, modes and this
	 * class name as id, then sends the four resource array ids for expansion with saving
	 * afterwards. The spinner started here is hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent(
				"com.Torravel.DjLaguDayakHaning.Audio545500.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio545500_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.fileKey = "Audio545500/playlist_987199_245788_545500";
		builder.source = Playlist.PlaylistMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio545500_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
				"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio545500_track_files);
		expandIntent.putExtra(
				"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio545500_track_titles);
		expandIntent.putExtra(
				"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio545500_track_descriptions);
		expandIntent.putExtra(
				"com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio545500_track_types);
		expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and the manager returns
	 * -1, together with the playlist's state name and current index, in this activity's own
	 * preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later swaps its list, then scrolls to the saved row.
	 * Pending auto-play starts only if the service is stopped, or paused on a different list; an
	 * explicit track index is cleared whether it played or not.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545500));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean sameList = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// Nothing to auto-play, so autoPlayFirst is left unchanged.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The test used across the screen for "the service is playing this screen's list", comparing
	 * lists with isSameAs rather than by identity.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null
				&& playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * With the refresh item present its action view is expanded at once; without it
	 * progressStarted stays true so onCreateOptionsMenu can show the spinner later.
	 */
	private void showRefreshAction() {
		boolean startProgress = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		progressStarted = startProgress;
	}

	/**
	 * progressStarted is cleared in every case, even when there is no menu item to collapse.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio545500_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The broadcast manager is fetched first because onStart registers receivers with it. The
	 * controls stub is inflated before the button lookups, since those buttons live in the
	 * inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545500_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id it declares.
			stub.setInflatedId(View.NO_ID);
			View inflatedLayout = stub.inflate();
			if (inflatedLayout == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);

		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recycler.setLayoutManager(layoutManager);

		// Looked up once; a value other than -1 is kept.
		if (themeId == -1) {
			themeId = StationNames.getStationId(this);
		}

		boolean showingInfo = false;

		// Restores the dialog and refresh state saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState
					.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(KEY_GETTING_TRACK_INFO);
			// A pending fetch counts as showing info, which below forces a fresh playlist load
			// with a max age of 0.
			if (pendingTrackInfoItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState
					.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

			// Puts the last title back before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState
					.getBoolean(KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState
					.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle the list is either requested from it or built here. An
		// expandable list loads with a 24-hour limit, or 0 when a track info dialog is being
		// restored; a plain list is built from the four arrays and shown at once.
		if (!Audio545500_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio545500_track_types,
							R.array.Audio545500_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || showingInfo) {
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.fileKey = "Audio545500/playlist_987199_245788_545500";
				builder = builder
						.fromResources(
								this,
								R.array.Audio545500_track_files,
								R.array.Audio545500_track_titles,
								R.array.Audio545500_track_descriptions,
								R.array.Audio545500_track_types);
				builder.source = Playlist.PlaylistMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is already loading, so no second request is made; the flags are
			// recomputed only on a fresh start, and the spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Audio545500_track_types,
								R.array.Audio545500_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio545500_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);

		// Records the display rotation at creation time.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes the controls take theme colors until the toolbar color swatch arrives.
		applyToolbarColors(-1);
	}

	private int rotation = -1;

	/**
	 * Title with optional details in parentheses, then the URI for streams, wrapped in
	 * listening_to. Example: title "T", album "A", year "Y" gives "T (A, Y)"; title "T" with only
	 * artist "R" gives "T (R)". Without a title the text is the URI, or empty when there is none.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String separator = " (";
					String terminator = ")";

					title = title + separator;
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += terminator;
				}

				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackInfo = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index first, then starts playback only when the adapter has an
	 * item at that index and a service is bound. Without a live binding it also binds with the
	 * same intent, and the connection callback then refreshes the bar.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Dropping the cached title view makes updateControls replace the title with the new
			// track's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/* Hands a newly loaded playlist to the service, keeping the current track if the service plays the same list. */
	private void refreshAfterLoad(Playlist newList) {
		// A service list that equals the current field is only updated with state; a service list
		// that is not the same list as the new one returns without touching the service. Otherwise
		// the playing track is found in the new list and made current.
		if (audioService != null && newList != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				Playlist.prepare();
				if (!playingList.isEqualTo((Object) playlist)) {
					if (!playingList.isSameAs(newList)) {
						return;
					}
					// The service's own index is kept when it still points at the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item, then by URI. Example: the item was at 3, the new list has it at 5, so
					// 5 becomes current. An invalid index leaves the new list's index as it was.
					int index = playingList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playingList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state before it replaces the
				// service's list.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Looks the seek bar up again when onStop dropped it, then zeroes it and the time label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime(TOTAL_TIME_DEFAULT);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Needs the time view; without one the timer is left running.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The group id encodes the action and the item id carries the track row. Group 6 is track
	 * info, 1 ringtone (only on a device with a phone), 2 notification sound, 3 alarm sound and 4
	 * share.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 carries no track and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
		// Groups 1 to 3 first need write-settings access and then the storage permission; the
		// group number rides along as the request type.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(1, trackIndex);
				} else {
					checkWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(2, trackIndex);
				} else {
					checkWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(3, trackIndex);
				} else {
					checkWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		// Shares the selected row's built title, or toasts why no row or playlist was available.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				int msgId = -1;
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String title = buildTrackTitle(item);
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
									StationNames.getName(this, themeId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						msgId = R.string.error_could_not_get_selected_item;
					}
				} else {
					msgId = R.string.error_no_playlist;
				}
				if (intent != null) {
					startActivity(intent);
				} else if (msgId != -1) {
					Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				}
			}
			break;

		// The dialog's prepare step reads pendingTrackInfoItem, so it is set before showDialog.
		case 6:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					item.type.isLive();
					pendingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Download then play: the pending intent targets the play action with track index,
		// playlist id, manager prefix, title and a nested intent to reload the saved list. Each
		// pending intent takes its own request code from RequestCodes.next. A bound cache service
		// gets the call directly; otherwise an intent starts it.
		case 11:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					int requestCode = RequestCodes.next();
					PendingIntent playbackIntent = null;
					String title;
					Playlist currentPlaylist = playlist;
					title = item.title;
					Intent pendingIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null,
							this, AudioService.class);
					pendingIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
					pendingIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						pendingIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					pendingIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX",
							Audio545500_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						pendingIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
					}

					Intent loadIntent = Audio545500_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					pendingIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					playbackIntent = PendingIntent.getService(this, requestCode, pendingIntent, 0);
					if (playbackIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								1).show();
						return true;
					}
					if (audioCacheService != null) {
						audioCacheService.download(item.uri,
								false, true, playbackIntent);
					} else {
						Intent downloadIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT",
								playbackIntent);
						startService(downloadIntent);
					}
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Queues a download without playback; live and non-downloadable items are skipped.
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(item.uri);
					} else {
						Intent downloadIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;

		// Both groups play the row, like a row click.
		case 14:
		case 15:
			playTrack(trackIndex);
			eventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only on the row the service is playing from this list; startPosition
		// and auto-resume are reset first.
		case 16:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		// Restart from zero: the current track is seeked to 0 and its stored progress reset; any
		// other row only has its stored progress reset, which needs the cache service.
		case 18:
			if (audioService != null && playlist != null) {
				boolean needsUpdate = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					}
					needsUpdate = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
					needsUpdate = true;
				}
				if (needsUpdate) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Removes the cached file through the bound service or, when unbound, through a delete
		// intent.
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(item.uri);
					} else {
						Intent deleteIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * API 23 and later need an explicit grant to change system settings; earlier versions return
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Remembers the request, then asks the user; OK opens the system screen for this package and
	 * the answer comes back in onActivityResult.
	 */
	private void checkWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestType = ringtoneType;
		pendingRequestIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Any answer but the positive button drops the request.
						case DialogInterface.BUTTON_POSITIVE:
							Intent permIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							permIntent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
							startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;

						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				}
				);
	}

	/**
	 * The permission request code is the menu group, 1 to 3, which onRequestPermissionsResult maps
	 * back. When already granted, group 1 becomes type 1, group 2 type 2 and group 3 type 4, the
	 * values getRingtoneTypeLabel accepts.
	 */
	private void checkStoragePermission(int ringtoneType, int trackIndex) {
		pendingRequestType = ringtoneType;
		pendingRequestIndex = trackIndex;
		int granted = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE");
		if (granted != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio545500.this,
											new String[] {
												"android.permission.WRITE_EXTERNAL_STORAGE"
											}, pendingRequestType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;

								default:
									pendingRequestType = -1;
									pendingRequestIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						}
						);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {
							"android.permission.WRITE_EXTERNAL_STORAGE"
						}, ringtoneType);
			}
		} else {
			int type;
			switch (ringtoneType) {
			case 1:
				type = 1;
				setRingtone(trackIndex, type);
				break;

			case 2:
				type = 2;
				setRingtone(trackIndex, type);
				break;

			case 3:
				type = 4;
				setRingtone(trackIndex, type);
				break;

			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Returns true when no telephony manager is available; only a phone type of PHONE_TYPE_NONE
	 * makes it false.
	 */
	private boolean isPhoneAvailable() {
		boolean available = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				available = false;
			}
		}
		return available;
	}

	/**
	 * Maps type 1, 2 or 4 to its label; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String label;
		switch (ringtoneType) {
		case 1:
			label = getString(R.string.ringtone);
			break;

		case 2:
			label = getString(R.string.notification_sound);
			break;

		case 4:
			label = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and a phone for type 1. Only then the item, playlist folder and type go to
	 * SetRingtoneService; each failed check shows its own toast.
	 */
	private void setRingtone(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();

		if ("mounted".equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
								1).show();
					} else if (!isPhoneAvailable() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, 1)
								.show();
					} else {
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM",
								item);
						setRingtoneIntent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, 1)
							.show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, 1)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
					1).show();
		}
	}

	/**
	 * The request code is the menu group set in checkStoragePermission; an empty grant array, as
	 * when the request is interrupted, sets nothing. The pending request is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * After the settings screen the grant is checked again; if granted and a request is pending,
	 * the storage step follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					checkStoragePermission(pendingRequestType, pendingRequestIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands this list to the service with its current index, or 0 without a list. Previous
	 * and next move only the local selection when the service is not on this list. Repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// With no playlist the service is asked for track 0 and receives a null list.
				int selectedItem = playlist != null
						? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", selectedItem);
				playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService
						.getPauseAction(), null, this, audioService.getClass());

				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (!isServicePlayingPlaylist()) {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, 1)
							.show();
				}
			} else {
				Intent prevIntent = new Intent(audioService
						.getPreviousAction(), null, this, audioService.getClass());

				startService(prevIntent);
			}
		} else if (id == R.id.next) {
			if (!isServicePlayingPlaylist()) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist, 1)
							.show();
				}
			} else {
				Intent nextIntent = new Intent(audioService
						.getNextAction(), null, this, audioService.getClass());

				startService(nextIntent);
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Pause shows only when asked to and the service plays this list; in every other case play
	 * shows. The buttons are looked up again if missing.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean serviceIsPlaying = false;
		if (show && isServicePlayingPlaylist()) {
			serviceIsPlaying = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (serviceIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (serviceIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 means resolve the active color from the toolbar theme's primary color; the inactive color
	 * is the theme's secondary color, falling back to the active one. Transport buttons and text
	 * take the active color, and the mode indicators the inactive one.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor != -1) {
			activeColor = toolbarTextColor;
		} else {
			toolbarTextColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTextColor != 0) {
				activeColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, toolbarTextColor));
			}
		}

		inactiveColor = activeColor;

		toolbarTextColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTextColor != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarTextColor), activeColor);
		}
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Looks up the seek bar again each call. Without our list in the service the bar is reset to
	 * the no-track state. Otherwise the max, position, times and title come from the service, and
	 * polling starts while playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime(TOTAL_TIME_DEFAULT);
				setTotalTime(TOTAL_TIME_DEFAULT);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recycler
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when no view is cached or it shows the
					// placeholder, so a custom status or error text survives a refresh.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeString = TOTAL_TIME_DEFAULT;
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);

					int total = audioService.getDuration();
					String totalString = TOTAL_TIME_DEFAULT;
					if (total != -1) {
						totalString = TimeFormat.format(total);
					}
					setTotalTime(totalString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this list, but the time label
				// follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isServicePlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormat
											.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar sb) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar sb) {
							}
						}
						);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Stores the text even when the view is absent, so a later restore or comparison still sees
	 * it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Shuffles this list, then the service's list only if its order differs from ours. When both
	 * are the same object, the order matches and it is not shuffled twice. The mode name is
	 * persisted and an optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playingList = null;
		if (audioService != null) {
			playingList = audioService.getPlaylist();
		}
		if (playingList != null) {
			playingList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean listShuffled = true;
				if (playlist != null) {
					listShuffled = !playingList.hasSameOrder(playlist);
				}
				if (listShuffled) {
					playingList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service is told first, then this list; the mode name is persisted under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A named file, unlike getPreferences, whose file belongs to this activity class; the shuffle
	 * and repeat modes live here.
	 */
	private SharedPreferences getPreferences2() {
		SharedPreferences prefs = getSharedPreferences(
				"com.Torravel.DjLaguDayakHaning.AudioActivity",
				MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Clears the fetch state, then on the handler builds the title, with the stream's song title
	 * after a blank line, and the status lines, then shows the dialog. Example: item "Radio" and
	 * song "Tune" give "Radio", a blank line, then "Tune".
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String status = "";
					// An empty result is recognised by identity with StreamMetadata.empty(). Such
					// a result shows only the item's own title.
					if (result != null && result != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ separator + separator
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status shows the online string, zero the offline one.
						int statusResId = result.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						String statusFormat = getString(statusResId) + separator;
						statusFormat += getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + separator;
						statusFormat += getString(R.string.metadata_peak_listeners,
								result.peakListeners) + separator;
						statusFormat += getString(R.string.metadata_max_listeners,
								result.maxListeners) + separator;
						statusFormat += getString(R.string.metadata_bitrate,
								result.bitrate);
						status = statusFormat;
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors and keeps the current drawable; SEQUENTIAL and any other mode set the
	 * plain shuffle icon and inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the active
	 * tint, OFF and any other mode with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatButton.setColorFilter(accentColor);
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads the mode stored by setShuffleMode, defaulting to SEQUENTIAL; a stored name that is not
	 * a constant makes valueOf throw. The playlist and service are consulted only when no
	 * preferences were returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup for repeat, defaulting to OFF under "REPEAT_MODE".
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace the text instead of queueing toasts; 0 as
	 * duration is Toast.LENGTH_SHORT.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", 0);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/* Reconciles the cache entries of the playlist with the files on disk and the player state. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads the playlist and both
		 * services through it.
		 */
		Audio545500 activity;

		/**
		 * With a player: each known cache entry has its downloaded flag matched to the file on
		 * disk, queued downloads are requested when allowed, and non-current PLAYING or STREAMING
		 * entries become STOPPED. The current entry then gets STREAMING, PLAYING or PAUSED.
		 * Without a player only the flags are matched.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheEnabled();
				boolean canDownload = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded entry whose file is gone, or whose storage is
									// off, loses its flag.
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// stored state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Reports whether any entry changed so onPostExecute can skip a needless redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
