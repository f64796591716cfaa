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
 * The activity passes itself as click, item-click and context-menu listener when
 * updatePlaylistView creates the PlaylistAdapter, so row taps arrive in onItemClick and row
 * long-presses in onCreateContextMenu.
 */
public class Audio545505	extends AndromoActivity
	implements	View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; they keep the
	 * track-info dialog, the refresh action state and the status line across recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	
	/**
	 * Intent extra holding a track index to start automatically; onCreate copies it into
	 * mAutoPlayTrack, and -1 (the default) means nothing is started.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	
	/**
	 * Preferences file for shuffle and repeat modes only; the list position, player state and
	 * current track go to the activity's own getPreferences file instead, written by
	 * saveListState.
	 */
	private static final String	PREFS_NAME = "com.Torravel.DjLaguDayakHaning.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String	PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
	/**
	 * On connecting to AudioCacheService the service is switched to AUDIO_CACHE_FILENAME first,
	 * then CACHE_FILENAME is merged into it and deleted, so records from the per-activity file end
	 * up in the shared file.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio545505_playlist.json";
	private static final String CACHE_FILENAME = "Audio545505_cache.dat";
	
	/**
	 * Permission request codes equal the context menu group ids 1, 2 and 3, because
	 * requestSetRingtone passes its group id straight through as the request code and
	 * onRequestPermissionsResult switches on these values.
	 */
	private static final int ON_REQUEST_PERMISSIONS_RESULT_SET_RINGTONE = 1;
	private static final int ON_REQUEST_PERMISSIONS_RESULT_SET_NOTIFICATION_SOUND = 2;
	private static final int ON_REQUEST_PERMISSIONS_RESULT_SET_ALARM_SOUND = 3;
	
	/**
	 * Ringtone type values sent to SetRingtoneService; the alarm type is 4, not 3, so menu group 3
	 * is translated to 4 in requestSetRingtone and onRequestPermissionsResult.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;
	
	/**
	 * Request code for the system write-settings screen started by requestWriteSettings and
	 * matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	
	private static boolean sEnabled = true;
	
	private static AndromoActivity.ThemeHelper sThemeHelper = new AndromoActivity.ThemeHelper();
	
	/**
	 * Receives the audio service's local broadcasts, registered in onStart and unregistered in
	 * onStop, and maps each playback event onto the seek bar, time labels, status line and
	 * play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			
			// Every broadcast is dropped while the service is playing some other playlist (or is
			// not bound), so another screen's playback never changes this screen's controls.
			if (!Audio545505.this.isPlaylistCurrent())
				return;
			
			if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(intentAction) == true)
			{
				String stateParam = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
				intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
				
				// Enum valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant, and NullPointerException when the STATE extra is absent.
				final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateParam);
				switch (playerState)
				{
					// A new track is starting: show its text, show the pause button and rewind the
					// seek bar and time label to 0:00 before the first POSITION_CHANGED arrives.
					case Preparing:
					{
						if (null != Audio545505.this.mAudioService)
						{
							Audio545505.this.setStatusText(Audio545505.this.mAudioService.getNowPlayingText());
						}
						
						Audio545505.this.updatePlayPauseButtons(true);
						
						Audio545505.this.stopBlinking();
						
						if (null != Audio545505.this.mSeekBar)
						{
							Audio545505.this.mSeekBar.setProgress(0);
						}
						
						Audio545505.this.setTimeCurrent("0:00");
						break;
					}
					case Stopped:
					{
						// mSeekBar is set to null in onStop, so it is looked up again here in case
						// a broadcast arrives before updateControls has run.
						if (null == Audio545505.this.mSeekBar)
						{
							Audio545505.this.mSeekBar = (SeekBar) Audio545505.this.findViewById(R.id.seekbar);
						}
						if (null != Audio545505.this.mSeekBar)
						{
							Audio545505.this.mSeekBar.setProgress(0);
						}
						
						Audio545505.this.setTimeCurrent("0:00");
						
						Audio545505.this.updatePlayPauseButtons(false);
						
						Audio545505.this.stopBlinking();
						
						// The status line is cleared on stop unless it already shows the no_track
						// text, which is kept as it is.
						if (null != Audio545505.this.mStatusText)
						{
							if (Audio545505.this.mStatusText.equals(Audio545505.this.getString(R.string.no_track)) != true)
								Audio545505.this.setStatusText("");
						}
						break;
					}
					case Playing:
					{
						// updateControls reloads duration and position and posts
						// mUpdateSeekBarRunnable, which keeps polling once per second while the
						// service reports playing.
						Audio545505.this.updateControls();
						Audio545505.this.updatePlayPauseButtons(true);
						Audio545505.this.stopBlinking();
						break;
					}
					case Paused:
					{
						// Paused playback makes the current-time label blink through
						// mBlinkController until stopBlinking is called by a later Preparing,
						// Stopped or Playing event.
						Audio545505.this.updatePlayPauseButtons(false);
						if (Audio545505.this.mBlinkController != null)
							Audio545505.this.mBlinkController.start();
						break;
					}
				}
				
				// After any state change every row is redrawn so the rows reflect the service's
				// new state.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(intentAction) == true)
			{
				if (null != Audio545505.this.mSeekBar)
				{
					// The seek bar's max was set to the track duration by updateControls, so the
					// position extra uses the same unit as that duration.
					int seekPosParam = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
					Audio545505.this.mSeekBar.setProgress(seekPosParam);
					
					Audio545505.this.setTimeCurrent(TimeFormat.format(seekPosParam));
				}
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction) == true)
			{
				String nowPlayingTextParam = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
				String trackTitle;
				// Empty or missing text shows the no_track string. While the service is stopped
				// the new text is shown only if the status line is null or already shows no_track;
				// any other current text is replaced by an empty line. Example: stopped, status
				// "Song A", new text "Song B" gives "".
				if (nowPlayingTextParam != null && nowPlayingTextParam.length() != 0)
				{
					if (Audio545505.this.mAudioService != null && Audio545505.this.mAudioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (Audio545505.this.mStatusText != null && Audio545505.this.mStatusText.equals(Audio545505.this.getString(R.string.no_track)) != true)
							trackTitle = "";
						else
							trackTitle = nowPlayingTextParam;
					}
					else
						trackTitle = nowPlayingTextParam;
				}
				else
					trackTitle = Audio545505.this.getString(R.string.no_track);
				Audio545505.this.setStatusText(trackTitle);
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(intentAction) == true)
			{
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(intentAction) == true)
			{
				// Error broadcasts without a message leave the status line unchanged.
				String errorMessageParam = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
				if (null != errorMessageParam)
					Audio545505.this.setStatusText(errorMessageParam);
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(intentAction) == true)
			{
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(intentAction) == true)
			{
				return;
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Receives the playlist manager's results for LOAD, EXPAND, SAVE and errors; this is the only
	 * place where a loaded or expanded playlist replaces mPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			
			if ("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction) == true)
			{
				// isNewPlayList starts true and becomes false when no service is bound or the
				// service holds a different non-null playlist. It therefore stays true when the
				// service holds no playlist or the same list, and only then is the service given
				// the fresh object; being false when the service is null also keeps the later
				// setPlaylist call from running on null.
				boolean isNewPlayList = true;
				if (	Audio545505.this.mAudioService == null ||
						(Audio545505.this.mAudioService.getPlaylist() != null &&
						Audio545505.this.mAudioService.getPlaylist().isSameAs(Audio545505.this.mPlaylist) != true)
					)
					isNewPlayList = false;
				// Modes are read from preferences and written onto the incoming playlist, so the
				// stored shuffle and repeat choices override whatever modes the loaded file
				// carried.
				Playlist.RepeatMode repeathMode = Audio545505.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio545505.this.getShuffleMode();
				
				Playlist playlist = Audio545505_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio545505.this.mPlaylist = playlist;
					Audio545505.this.mPlaylist.repeatMode = repeathMode;
					Audio545505.this.mPlaylist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist carries the service's current position into the new
					// object before the view is rebuilt, so the highlighted row matches the track
					// actually playing.
					Audio545505.this.syncServicePlaylist(Audio545505.this.mPlaylist);
					
					Audio545505.this.updatePlaylistView();
					Audio545505.this.updateShuffleIndicator(Audio545505.this.getShuffleMode());
					Audio545505.this.updateRepeatIndicator(Audio545505.this.getRepeatMode());
					// A freshly loaded playlist is written back through the manager; the expand
					// path does not call this because expandPlaylist asks the manager to save
					// after expanding.
					Audio545505.this.savePlaylist();
					if (isNewPlayList == true)
					{
						Audio545505.this.mAudioService.setPlaylist(Audio545505.this.mPlaylist);
						Audio545505.this.mAudioService.startPosition = 0;
					}
					Audio545505.this.updateControls();
					if (	Audio545505.this.mAudioService != null &&
							Audio545505.this.isPlaylistCurrent() &&
							Audio545505.this.mAudioService.getState() == AudioService.PlaybackState.Paused
						)
					{
						if (Audio545505.this.mBlinkController != null)
							Audio545505.this.mBlinkController.start();
					}
				}
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction) == true)
			{
				// No saved playlist could be loaded, so the list is rebuilt from the resource
				// arrays instead.
				Audio545505.this.expandPlaylist();
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction) == true)
			{
				// Same handling as PLAYLIST_LOADED except that nothing is saved here, and the
				// refresh spinner started by expandPlaylist is stopped even when no playlist came
				// back.
				boolean isNewPlayList = true;
				if (	Audio545505.this.mAudioService == null ||
						(Audio545505.this.mAudioService.getPlaylist() != null &&
						Audio545505.this.mAudioService.getPlaylist().isSameAs(Audio545505.this.mPlaylist) != true)
					)
					isNewPlayList = false;
				Playlist.RepeatMode repeathMode = Audio545505.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio545505.this.getShuffleMode();
				
				Playlist playlist = Audio545505_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio545505.this.mPlaylist = playlist;
					Audio545505.this.mPlaylist.repeatMode = repeathMode;
					Audio545505.this.mPlaylist.shuffleMode = shuffleMode;
					
					Audio545505.this.syncServicePlaylist(Audio545505.this.mPlaylist);
					
					Audio545505.this.updatePlaylistView();
					Audio545505.this.updateShuffleIndicator(Audio545505.this.getShuffleMode());
					Audio545505.this.updateRepeatIndicator(Audio545505.this.getRepeatMode());
					if (isNewPlayList == true)
					{
						Audio545505.this.mAudioService.setPlaylist(Audio545505.this.mPlaylist);
						Audio545505.this.mAudioService.startPosition = 0;
					}
				}
				Audio545505.this.stopRefreshProgress();
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction) == true)
			{
				return;
			}

			if ("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.ERROR".equals(intentAction) == true)
			{
				String statusParam = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
				if (null != statusParam)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING needs action, because it is the only failure that follows a
					// refresh spinner started by expandPlaylist.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusParam);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						{
							return;
						}
						case ERROR_EXPANDING:
						{
							Audio545505.this.stopRefreshProgress();
							return;
						}
						case ERROR_SAVING:
						{
							return;
						}
						default:
						{
							return;
						}
					}
				}
				
				return;
			}
		}
	}

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from StationNames, and the share actions use it
	 * for the fallback "listening to" text.
	 */
	int mStationId = -1;
	
	private MenuItem mRefreshItem;
	private boolean mStartProgressWhenActionReady;
	private boolean mNeedRefreshAction;
	boolean mShowingTrackInfo;
	private Playlist mPlaylist;
	private PendingCacheRequest mPendingCacheRequest;
	
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	
	private SeekBar mSeekBar;
	
	private TextView mTimeCurrentView;
	private TextView mTimeTotalView;
	private TextView mTrackTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	
	private Toast mToast = null;
	
	/**
	 * Default control and indicator colours are ARGB white with alpha 0xdf; applyControlColors
	 * replaces them from the toolbar theme or from the toolbar swatch.
	 */
	private int mControlColor = 0xdfffffff;
	private int mIndicatorColor = 0xdfffffff;
	private int mControlsBackgroundColor;
	
	/**
	 * Mirrors the text last given to setStatusText even when the view is missing, because
	 * receivers and updateControls compare it with the no_track string and onSaveInstanceState
	 * stores it.
	 */
	private String mStatusText;
	
	/**
	 * mAudioServiceBinding marks a bind request still waiting for onServiceConnected, so onStart
	 * does not issue a second bindService; both flags are cleared in onStop.
	 */
	private boolean mAudioServiceBound = false;
	private boolean mAudioServiceBinding = false;
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	
	private boolean mAudioCacheServiceBound;
	private AudioCacheService mAudioCacheService;
	
	private SetRingtoneReceiver mSetRingtoneReceiver;
	
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	
	private LocalBroadcastManager mLocalBroadcastManager;
	
	private boolean mAllowRingtone = true;
	private boolean mAllowNotificationSound = true;
	private boolean mAllowAlarmSound = true;
	private boolean mAllowShare = true;
	private boolean mShowShareAction = true;
	private boolean mRetainingInstance;
	
	private CacheSyncTask mCacheSyncTask;
	private View mTrackInfoView;
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Track whose metadata is being fetched for dialog 3; it is parcelled in onSaveInstanceState,
	 * and when restored in onCreate it makes onCreate load the playlist with a zero max age.
	 */
	AudioItem mGettingTrackInfo;
	MetadataTask mMetadataLoader;
	volatile String mLastBad7Html;
	
	private boolean mPlaylistIsExpandable;
	private boolean mAutoPlayFirstTrack;
	private int mRotation = -1;
	/**
	 * Pending auto-play request: mAutoPlayTrack holds an index or -1, and mAutoPlayFirstTrack asks
	 * for track 0; each is consumed once, either on service connect or in updatePlaylistView,
	 * whichever runs with both a playlist and a service.
	 */
	private int mAutoPlayTrack = -1;
	
	// pending permission request: menu group of the ringtone type and item position
	private int mPendingPermissionType = -1;
	private int mPendingPermissionPosition = -1;
	
	private ServiceConnection mAudioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// The binder carries a reference to the service; get() can yield null, and the code
			// below checks mAudioService before using it.
			Audio545505.this.mAudioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			Audio545505.this.mAudioServiceBound = true;
			
			Audio545505.this.updateControls();
			
			if (Audio545505.this.mAudioService != null)
			{
				if (Audio545505.this.isPlaylistCurrent() == true)
				{
					if (Audio545505.this.mAudioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (Audio545505.this.mBlinkController != null)
							Audio545505.this.mBlinkController.start();
					}
				}
			}
			
			// If the service already has a non-empty playlist that is the same list as ours, the
			// activity adopts the service's instance so both work on one object with one current
			// index. A different non-empty service playlist is left untouched, and an empty or
			// missing one is replaced by ours.
			if (Audio545505.this.mPlaylist != null)
			{
				if (Audio545505.this.mAudioService != null)
				{
					Playlist servicesList = Audio545505.this.mAudioService.getPlaylist();
					if (servicesList != null && servicesList.size() != 0)
					{
						if (Audio545505.this.mPlaylist.isSameAs(servicesList) == true)
						{
							Audio545505.this.mPlaylist = servicesList;
							Audio545505.this.mAudioService.startPosition = 0;
							Audio545505.this.mAudioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Audio545505.this.mRecyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicesList);
							}
						}
					}
					else
					{
						Audio545505.this.mAudioService.setPlaylist(Audio545505.this.mPlaylist);
						Audio545505.this.mAudioService.startPosition = 0;
						Audio545505.this.mAudioService.setAutoResume(false);
					}
					
					// An explicit auto-play index wins over auto-playing the first track; both
					// requests are cleared so reconnecting later does not restart playback.
					if (Audio545505.this.mAutoPlayTrack >= 0)
					{
						Audio545505.this.playTrack(Audio545505.this.mAutoPlayTrack);
						Audio545505.this.mAutoPlayTrack = -1;
						Audio545505.this.mAutoPlayFirstTrack = false;
					}
					else
					{
						if (Audio545505.this.mAutoPlayFirstTrack == true)
						{
							Audio545505.this.playTrack(0);
							Audio545505.this.mAutoPlayFirstTrack = false;
						}
					}
				}
			}
			
			// Indicators are refreshed from preferences after connecting because they are not
			// redrawn when mPlaylist is swapped above.
			Playlist.ShuffleMode shuffleMode = Audio545505.this.getShuffleMode();
			Audio545505.this.updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = Audio545505.this.getRepeatMode();
			Audio545505.this.updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			Audio545505.this.mAudioServiceBound = false;
		}
	};
	
	private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			Audio545505.this.mAudioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			Audio545505.this.mAudioCacheServiceBound = true;
			
			// The order matters: the service must be on the shared cache file before the
			// per-activity file is merged into it and removed.
			Audio545505.this.mAudioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			Audio545505.this.mAudioCacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			Audio545505.this.mAudioCacheServiceBound = false;
			// A pending cache request cannot be served without the service, so it is discarded on
			// disconnect.
			Audio545505.this.mPendingCacheRequest = null;
		}
	};
	
	/**
	 * Each tick alternates the current-time label between visible and invisible by flipping
	 * mBlinkVisible; stopBlinking stops the timer and forces the label visible again.
	 */
	private BlinkTimer mBlinkController = new BlinkTimer(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (Audio545505.this.mTimeCurrentView != null)
				{
					if (Audio545505.this.mBlinkVisible == true)
						Audio545505.this.mTimeCurrentView.setVisibility(View.VISIBLE);
					else
						Audio545505.this.mTimeCurrentView.setVisibility(View.INVISIBLE);
					Audio545505.this.mBlinkVisible = !Audio545505.this.mBlinkVisible;
				}
			}
		}
	);
	
	private boolean mBlinkVisible = false;
	private final Handler mHandler = new Handler();
	/**
	 * Polls the service position once per second while it reports playing and stops rescheduling
	 * itself as soon as it does not; a position of -1 shows 0:00. It does nothing when the service
	 * or the seek bar is missing.
	 */
	private Runnable mUpdateSeekBarRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				if (Audio545505.this.mAudioService != null)
				{
					if (Audio545505.this.mSeekBar != null)
					{
						int seekPos = Audio545505.this.mAudioService.getCurrentPosition();
						if (seekPos != -1)
						{
							Audio545505.this.mSeekBar.setProgress(seekPos);
							
							Audio545505.this.setTimeCurrent(TimeFormat.format(seekPos));
						}
						else
						{
							Audio545505.this.mSeekBar.setProgress(seekPos);
							
							Audio545505.this.setTimeCurrent("0:00");
						}
						
						if (Audio545505.this.mAudioService.isPlaying() == true)
						{
							Audio545505.this.mSeekBar.postDelayed(
									Audio545505.this.mUpdateSeekBarRunnable, 1000);
						}
						return;
					}
				}
			}
		};
	
	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio545505_activity_title);
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable()
	{
		return sThemeHelper.isReachable(this, "material");
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#getParentClassNamesArray()
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#onToolbarSwatchReady(int, int)
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
	{
		// A background of -1 means the swatch has no colour, so only the control colours are
		// updated; titleTextColor then becomes the control colour.
		if (backgroundColor != -1)
		{
			mControlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != layout)
			{
				layout.setBackgroundColor(mControlsBackgroundColor);
			}
		}
		
		applyControlColors(titleTextColor);
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);
	}

	/**
	 * Cache synchronization task
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio545505 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean info;
			boolean needToUpdateList = false;

			// Without both a playlist and the cache service there is nothing to reconcile, and
			// FALSE is returned.
			if (	this.owner.mPlaylist != null &&
					this.owner.mAudioCacheService != null
				)
			{
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean cacheAutoDownload = NetworkUtils.isAutoDownloadEnabled();
				
				if (this.owner.mAudioService != null)
				{
					// Computed once so every item in the loop is judged against the same service
					// playlist.
					boolean isPlaylistCurrent = owner.mPlaylist.isSameAs(this.owner.mAudioService.getPlaylist());
					AudioItem currentItem;
					if (isPlaylistCurrent == true)
					{
						currentItem = owner.mAudioService.getCurrentItem();
					}
					else
					{
						// An empty item is used when the service plays another list, so matches
						// treats no item here as current.
						currentItem = AudioItem.empty();
					}
					int count = owner.mPlaylist.size();
					for (int i = 0; i < count; i++)
					{
						if (this.isCancelled() == true)
							break;
						AudioItem item = owner.mPlaylist.getItem(i);
						if (item != null)
						{
							String itemKey = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.mAudioCacheService.isKnown(itemKey) == true)
							{
								CacheItem cacheItem = owner.mAudioCacheService.getCacheItem(itemKey);
								// A record flagged downloaded whose file is gone, or with caching
								// disabled, loses its flag. An unflagged record in state
								// DOWNLOADED gets the flag if its file exists, otherwise it is
								// reset to NONE.
								if (cacheItem.downloaded == true)
								{
									boolean isOk = cacheEnabled && owner.isCachedFileExists(cacheItem.fileName);
									if (isOk != true)
									{
										owner.mAudioCacheService.setItemFlag(itemKey, false);
										needToUpdateList = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isOk = cacheEnabled && owner.isCachedFileExists(cacheItem.fileName);
										if (isOk == true)
										{
											owner.mAudioCacheService.setItemFlag(itemKey, true);
										}
										else
										{
											owner.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
										}
										needToUpdateList = true;
									}
								}
								
								// The status comes from cacheItem as read above; queued items are
								// downloaded only when auto-download is on and the item is
								// downloadable and not live.
								CacheItem.CacheState status = cacheItem.state;
								if (cacheAutoDownload == true && status == CacheItem.CacheState.QUEUED)
								{
									if (	item.isDownloadable() &&
											item.type.isLive() != true
										)
									{
										owner.mAudioCacheService.requestDownload(item.uri);
									}
								}
								else
								{
									// A PLAYING or STREAMING mark left on an item the service is
									// no longer playing is reset to STOPPED, so only one row shows
									// as active.
									if (	status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING
										)
									{
										if (isPlaylistCurrent != true || isCurrentItem != true)
										{
											owner.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
											needToUpdateList = true;
										}
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live service state; this runs even for items the cache service
							// does not know.
							if (isPlaylistCurrent == true && isCurrentItem == true)
							{
								info = owner.mAudioService.isPlaying();
								if (info == true)
								{
									if (owner.mAudioService.isStreaming() == true)
									{
										owner.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
									}
									needToUpdateList = true;
								}
								else if (owner.mAudioService.isPaused() == true)
								{
									owner.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
									needToUpdateList = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service only the file checks run; the continue statements skip
					// the refresh flag when the record is already consistent.
					int count = owner.mPlaylist.size();
					for (int i = 0; i < count; i++)
					{
						if (this.isCancelled() == true)
							break;
						AudioItem item = owner.mPlaylist.getItem(i);
						if (item != null)
						{
							String itemKey = item.uri;
							if (owner.mAudioCacheService.isKnown(itemKey) == true)
							{
								CacheItem cacheItem = owner.mAudioCacheService.getCacheItem(itemKey);
								if (cacheItem.downloaded == true)
								{
									boolean isOk = cacheEnabled && owner.isCachedFileExists(cacheItem.fileName);
									if (isOk == true)
										continue;
									owner.mAudioCacheService.setItemFlag(itemKey, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean isOk = cacheEnabled && owner.isCachedFileExists(cacheItem.fileName);
									if (isOk == true)
									{
										owner.mAudioCacheService.setItemFlag(itemKey, true);
									}
									else
									{
										owner.mAudioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
									}
								}
								needToUpdateList = true;
							}
						}
					}
				}
			}
			
			return new Boolean(needToUpdateList);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needToUpdateList = (Boolean)result;
			// A cancelled task never touches the adapter, because onStop may already have released
			// the views.
			if (	this.isCancelled() != true &&
					needToUpdateList.booleanValue() == true)
			{
				if (this.owner.mRecyclerView != null)
				{
					RecyclerView.Adapter adapter = this.owner.mRecyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return;
		}
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.AndromoActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio545505_activity_title);
		
		// The controls layout is inflated into the stub; NO_ID as inflated id lets the inflated
		// root keep its own id, so the later findViewById(R.id.music_controls) in
		// onToolbarSwatchReady can still find it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (mPlayButton == null)
			mPlayButton = (ImageButton) this.findViewById(R.id.play);
		if (mPlayButton != null)
			mPlayButton.setOnClickListener(this);
		if (mPauseButton == null)
			mPauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (mPauseButton != null)
			mPauseButton.setOnClickListener(this);
		ImageButton imageButton;
		imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) this.findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		boolean restoredShowingTrackInfo = false;
		boolean restoredGettingTrackInfo = false;
		// The station id is resolved only once; it stays -1 until StationNames provides it.
		if (mStationId == -1)
			mStationId = StationNames.getStationId(this);
		if (savedInstanceState != null)
		{
			restoredShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			mShowingTrackInfo = restoredShowingTrackInfo;
			mLastBad7Html = savedInstanceState.getString(STATE_LAST_BAD7HTML);
			mGettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (null != mGettingTrackInfo)
				restoredGettingTrackInfo = true;
			mTrackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// setStatusText is called so the restored text reaches the title view, not only the
			// field.
			if (mStatusText != null)
				setStatusText(mStatusText);
			mStartProgressWhenActionReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			mNeedRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			mPlaylistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = this.getIntent();
		if (intent != null)
		{
			mAutoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		mAutoPlayFirstTrack = false;
		// When the manager is not already loading, an expandable playlist is requested
		// asynchronously and arrives through PlaylistManagerReceiver; otherwise the playlist is
		// built here synchronously from the four resource arrays and shown at once.
		if (!Audio545505_PlaylistManager.isLoading(this))
		{
			mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio545505_track_types, R.array.Audio545505_track_files);
			if (mPlaylistIsExpandable == true)
			{
				// assume the source might contain updates
				mNeedRefreshAction = true;
				
				// load regardless of age when restoring track info state
				boolean needsToBeRefreshed = true;
				if (mShowingTrackInfo == true || restoredShowingTrackInfo == true || restoredGettingTrackInfo == true)
				{
					needsToBeRefreshed = false;
				}
				
				// 1000 * 60 * 60 * 24 ms is 86,400,000 ms, one day; restoring track-info state
				// passes 0 instead.
				long maxAge = needsToBeRefreshed ? 1000L * 60 * 60 * 24 : 0;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileKey = "Audio545505/playlist_987199_245788_545505";
				expander = expander
						.fromResources(this, R.array.Audio545505_track_files,
								R.array.Audio545505_track_titles,
								R.array.Audio545505_track_descriptions,
								R.array.Audio545505_track_types);
				expander.source = Playlist.PlaylistMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				mPlaylist = expander.build();
				updatePlaylistView();
			}
		}
		else
		{
			// A load is already running, so its broadcast will deliver the playlist; only on a
			// fresh start are the expandable flags recomputed, since after recreation they were
			// restored from the bundle.
			if (savedInstanceState == null)
			{
				mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio545505_track_types, R.array.Audio545505_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}
			if (Audio545505_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshProgress();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			mRotation = display.getRotation();
		}
		// -1 makes applyControlColors take the colours from the toolbar theme; the swatch may
		// override them later in onToolbarSwatchReady.
		applyControlColors(-1);
	}

	/**
	 * status is a colour, or -1 to take the toolbar theme's primary colour; if the theme attribute
	 * is not resolved, mControlColor keeps its previous value. The indicator colour is the theme's
	 * secondary colour, falling back to the control colour. Buttons and time labels get the
	 * control colour and the shuffle and repeat indicators the indicator colour, until
	 * updateShuffleIndicator and updateRepeatIndicator switch them.
	 */
	private void applyControlColors(int status)
	{
		if (status == -1)
		{
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				status = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
				mControlColor = status;
			}
		}
		else
		{
			mControlColor = status;
		}
		
		mIndicatorColor = mControlColor;
		{
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				mIndicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), mControlColor);
			}
		}
		
		ImageView imageView;
		TextView textView;
		
		imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(mControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(mControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(mControlColor);
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(mControlColor);
		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(mControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(mControlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(mIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(mIndicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(mControlColor);
	}

	/**
	 * The item is fetched through the adapter, so nothing plays before updatePlaylistView has
	 * installed one, and nothing beyond the index change happens while the service is unbound. The
	 * service gets the playlist and a PLAY intent with the index; the title view reference is
	 * dropped so setStatusText looks it up again, and an unbound service is bound here instead of
	 * refreshing controls.
	 */
	private void playTrack(int trackPosition)
	{
		if (mPlaylist != null)
			mPlaylist.setCurrentIndex(trackPosition);
		
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter)
		{
			item = (AudioItem) adapter.getItem(trackPosition);
		}
		if (null != item)
		{
			if (null != mAudioService)
			{
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.startPosition = 0;
				mAudioService.setAutoResume(false);
				
				Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackPosition);
				this.startService(intent);
				mTrackTitleView = null;
				if (mAudioServiceBound == false)
				{
					mAudioServiceBinding = true;
					this.bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	private void setStatusText(String value)
	{
		mStatusText = value;
		if (mTrackTitleView == null)
			mTrackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (mTrackTitleView != null)
			mTrackTitleView.setText(value);
	}

	private void setTimeCurrent(String value)
	{
		if (mTimeCurrentView == null)
			mTimeCurrentView = (TextView) this.findViewById(R.id.time_current);
		if (mTimeCurrentView != null)
			mTimeCurrentView.setText(value);
	}

	private void setTimeTotal(String value)
	{
		if (mTimeTotalView == null)
			mTimeTotalView = (TextView) this.findViewById(R.id.time_total);
		if (mTimeTotalView != null)
			mTimeTotalView.setText(value);
	}

	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null and throws on an unknown stored name, so the fallback chain below
	 * runs only when getSharedPreferences returns null. The default when nothing is stored is
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			result = Playlist.ShuffleMode.valueOf(
					prefs.getString(
							PREF_PLAYLIST_MODE,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (result == null)
		{
			if (mPlaylist != null)
				result = mPlaylist.shuffleMode;
			else if (mAudioService != null)
			{
				result = mAudioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * SHUFFLE is drawn in the control colour and SEQUENTIAL in the indicator colour with the
	 * shuffle icon reset, so the two states differ only by colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		ImageButton indicatorButton = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				case SHUFFLE:
				{
					switch (playlistMode)
					{
						case SEQUENTIAL:
						{
							indicatorButton.setImageDrawable(this.getResources()
									.getDrawable(
											R.drawable.ic_shuffle_black_24dp));
							indicatorButton.setColorFilter(mIndicatorColor,
									PorterDuff.Mode.SRC_IN);
							break;
						}
						case SHUFFLE:
						{
							indicatorButton.setColorFilter(mControlColor,
									PorterDuff.Mode.SRC_IN);
							break;
						}
					}
					break;
				}
				default:
				{
					indicatorButton.setImageDrawable(this.getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorButton.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Same scheme as getShuffleMode, defaulting to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			result = Playlist.RepeatMode.valueOf(prefs.getString(
					PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()
			));
		}
		
		if (result == null)
		{
			if (mPlaylist != null)
				result = mPlaylist.repeatMode;
			else if (mAudioService != null)
			{
				result = mAudioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
	 * control colour; OFF and any other value show the plain icon in the indicator colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode playlistMode)
	{
		ImageView indicatorButton = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (indicatorButton != null)
		{
			switch (playlistMode)
			{
				case ONE_TRACK:
				{
					indicatorButton.setImageDrawable(this.getResources()
							.getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					indicatorButton.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicatorButton.setImageDrawable(this.getResources()
							.getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					indicatorButton.setColorFilter(mControlColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					indicatorButton.setImageDrawable(this.getResources()
							.getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicatorButton.setImageDrawable(this.getResources()
							.getDrawable(
									R.drawable.ic_repeat_black_24dp));
					indicatorButton.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The local playlist is reshuffled first. The service's playlist is reshuffled only when its
	 * order differs from the local one, so when both are the same object (adopted in
	 * onServiceConnected) it is not shuffled twice. The mode is then stored with commit, which
	 * writes synchronously, and an empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (mPlaylist != null)
		{
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				mPlaylist.shuffle();
		}
		Playlist playlist;
		if (mAudioService != null)
			playlist = mAudioService.getPlaylist();
		else
			playlist = null;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = false;
				boolean isCurrentList = false;
				if (mPlaylist != null)
				{
					isCurrentList = playlist.hasSameOrder(mPlaylist);
				}
				if (isCurrentList != true)
					shuffle = true;
				if (shuffle == true)
				{
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						PREF_PLAYLIST_MODE,
						mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Unlike shuffle, the service's mode is set through its own setter, the local playlist field
	 * is set separately, and the choice is persisted the same way.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (mAudioService != null)
		{
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null)
		{
			mPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
						PREF_REPEAT_MODE,
						mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
	 * 1999)". A web item then gets a space and its uri appended. An item without a title uses
	 * its uri alone, with nothing appended. The result is always wrapped in the listening_to
	 * string.
	 */
	private String getListeningToText(AudioItem item)
	{
		String listeningTo = "";
		if (item != null)
		{
			String static_title;
			static_title = item.title;
			if (static_title == null || static_title.length() <= 0)
			{
				static_title = item.uri;
				if (static_title != null && static_title.length() > 0)
					static_title = item.uri;
				else
					static_title = "";
			}
			else
			{
				String appendedTitle;
				boolean hasEpisode;
				boolean hasSubtitle;
				boolean hasAuthor;
				
				appendedTitle = static_title;
				
				hasEpisode = false;
				hasSubtitle = false;
				hasAuthor = false;
				if (item.artist != null && item.artist.length() > 0)
					hasEpisode = true;
				if (item.album != null && item.album.length() > 0)
					hasSubtitle = true;
				if (item.year != null && item.year.length() > 0)
					hasAuthor = true;
				// With only an album, title "Song", album "Live" and no year give "Song (Live)";
				// with no artist, album or year the title is used without parentheses.
				if (hasEpisode == true ||
						hasSubtitle == true ||
						hasAuthor == true)
				{
					appendedTitle += " (";
					if (hasEpisode == true)
					{
						appendedTitle += item.artist;
						if (hasSubtitle == true)
						{
							appendedTitle += ", " + item.album;
						}
						if (hasAuthor == true)
						{
							appendedTitle += ", " + item.year;
						}
					}
					else if (hasSubtitle == true)
					{
						appendedTitle += item.album;
						if (hasAuthor == true)
						{
							appendedTitle += ", " + item.year;
						}
					}
					else
					{
						if (hasAuthor == true)
							appendedTitle += item.year;
					}
					appendedTitle += ")";
				}
				
				static_title = appendedTitle;
				
				// For a stream the uri follows after a space; since the title is non-empty here,
				// the space is always added.
				if (item.isStream() == true)
				{
					String appendedStatic = static_title;
					if (appendedStatic.length() > 0)
					{
						appendedStatic += " ";
					}
					appendedStatic += item.uri;
					
					static_title = appendedStatic;
				}
			}
			listeningTo = static_title;
		}
		
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	private void setTrackInfo(AudioItem item, StreamMetadata result)
	{
		String shoutcastInfo;
		// StreamMetadata.empty() is compared by identity and means no stream metadata, so only the
		// item's own title and description are shown. Otherwise the title reads: item title, two
		// line separators, then the stream title.
		if (result != null && result != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				mTrackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			else
				mTrackInfoTitle = item.title;
			// A non-zero status reads as online and zero as offline, followed by lines for current
			// and unique listeners, peak, maximum and bitrate, joined by the platform line
			// separator.
			shoutcastInfo = getString(result.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			mTrackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		mTrackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections; only
		// title, description and stream details can appear.
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Loader and pending item are cleared at once, and the dialog work is posted through mHandler,
	 * which was created with the activity, so removing dialog 3 and showing dialog 2 run on the
	 * activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		mMetadataLoader = null;
		mGettingTrackInfo = null;
		if (mHandler != null)
		{
			mHandler.post(
				new Runnable()
				{
					@Override
					public final void run()
					{
						Audio545505.this.removeDialog(3);
						Audio545505.this.setTrackInfo(item, result);
						Audio545505.this.mTrackInfoScrollY = 0;
						Audio545505.this.mShowingTrackInfo = true;
						Audio545505.this.showDialog(2);
						Audio545505.this.isNotLastBad7Html(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Returns false for a null url and for the url stored in mLastBad7Html, true otherwise.
	 */
	private boolean isNotLastBad7Html(String url)
	{
		return url != null && !url.equals(mLastBad7Html);
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise it checks
	 * the service's path for that name on disk.
	 */
	private boolean isCachedFileExists(String fileName)
	{
		return mAudioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(mAudioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Callers pass mPlaylist itself. If the service holds the same list in another object, the
	 * service's current item is located in the passed playlist: its index is kept when it still
	 * points at that item, otherwise the item is searched by indexOf, then by uri. An invalid
	 * result such as -1 leaves the index unchanged. A service holding a different list returns
	 * early and keeps its playlist; otherwise the passed playlist, with the service's state,
	 * becomes the service's playlist.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (mAudioService != null && playlist != null)
		{
			Playlist servicesList = mAudioService.getPlaylist();
			if (servicesList != null)
			{
				Playlist.prepare();
				if (servicesList.isEqualTo((Object) mPlaylist) != true)
				{
					if (servicesList.isSameAs(playlist) != true)
						return;
					int position = servicesList.getCurrentIndex();
					if (	position == -1 ||
							AudioItem.areSame(servicesList.getItem(position),
									mAudioService.getCurrentItem()
									) != true
						)
					{
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null)
						{
							position = playlist.indexOf(currentItem);
							if (position == -1)
								position = playlist.indexOfUri(currentItem.uri);
						}
						else
							position = -1;
					}
					if (playlist.isValidIndex(position) == true)
						playlist.setCurrentIndex(position);
				}
				playlist.playerState = mAudioService.getState();
			}
			mAudioService.setPlaylist(playlist);
			mAudioService.startPosition = 0;
		}
	}

	/**
	 * True only when the service and mPlaylist both exist and isSameAs matches them; this gate
	 * guards service broadcasts, seeking and the previous and next buttons.
	 */
	private boolean isPlaylistCurrent()
	{
		boolean result = false;
		
		if (mAudioService != null && mPlaylist != null)
		{
			if (mPlaylist.isSameAs(mAudioService.getPlaylist()))
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Everything depends on finding the seek bar; without it nothing is updated, not even the
	 * buttons. When the service plays this playlist the bar is enabled, sized to the duration and
	 * set to the position, the title is filled only if empty or showing no_track, and polling
	 * starts if playing. Otherwise all controls reset to the no_track state.
	 */
	private void updateControls()
	{
		mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (mSeekBar != null)
		{
			String timeString;
			
			if (mAudioService != null && isPlaylistCurrent() == true)
			{
				mSeekBar.setEnabled(true);
				if (mAudioService.hasTrack() == true)
				{
					mSeekBar.setMax(mAudioService.getDuration());
					if (	mTrackTitleView == null ||
							mStatusText == null ||
							mStatusText.equals(getString(R.string.no_track))	)
						setStatusText(mAudioService.getNowPlayingText());
					
					int seekPos = mAudioService.getCurrentPosition();
					if (seekPos != -1)
					{
						mSeekBar.setProgress(seekPos);
						timeString = TimeFormat.format(seekPos);
					}
					else
					{
						mSeekBar.setProgress(0);
						timeString = "0:00";
					}
					
					setTimeCurrent(timeString);
					
					int duration = mAudioService.getDuration();
					if (duration != -1)
						timeString = TimeFormat.format(duration);
					else
						timeString = "0:00";
					
					setTimeTotal(timeString);
					
					if (mAudioService.isPlaying() == true)
					{
						mSeekBar.postDelayed(mUpdateSeekBarRunnable, 1000);
					}
				}
				else
				{
					mSeekBar.setProgress(0);
				}
				// The listener is replaced on every call. User drags seek the service only when
				// this playlist is current, but the time label follows the drag either way.
				mSeekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser)
						{
							if (fromUser == true)
							{
								String timeString;
								if (mAudioService != null)
								{
									if (isPlaylistCurrent() == true)
									{
										mAudioService.seekTo(progress);
									}
									
									timeString = TimeFormat.format(progress);
									setTimeCurrent(timeString);
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				
				updatePlayPauseButtons(mAudioService.isPlaying());
			}
			else
			{
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseButtons(false);
				
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				
				setStatusText(getString(R.string.no_track));
				
				stopBlinking();
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The pause button shows only when playback is running and isPlaylistCurrent is true; if the
	 * service plays another screen's list, this screen shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingThis = false;
		if (isPlaying == true && isPlaylistCurrent() == true)
			isPlayingThis = true;
		
		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			if (isPlayingThis == true)
				mPlayButton.setVisibility(View.GONE);
			else
				mPlayButton.setVisibility(View.VISIBLE);
		}
		
		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			if (isPlayingThis == true)
				mPauseButton.setVisibility(View.VISIBLE);
			else
				mPauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The static current playlist must be set before the service starts, because the SAVE intent
	 * carries only the file name and the manager saves whatever is set there.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.action.SAVE",
				null, this, Audio545505_PlaylistManager.class);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio545505_PlaylistManager.setCurrentPlaylist(mPlaylist);
		this.startService(intent);
	}

	/**
	 * Does nothing until mTimeCurrentView has been looked up by setTimeCurrent.
	 */
	private void stopBlinking()
	{
		if (	mBlinkController != null &&
				mTimeCurrentView != null
		)
		{
			mBlinkController.stop();
			mTimeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * One Toast is reused, so quick taps on the mode buttons replace the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (mToast == null)
			{
				mToast = Toast.makeText(this,
						"",
						Toast.LENGTH_SHORT
				);
			}
			if (mToast != null)
			{
				mToast.setText(message);
				mToast.show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case (REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION):
			{
				// After the write-settings screen a pending ringtone request is resumed only if
				// the permission is now granted; a refusal clears the pending pair.
				boolean canWrite = canWriteSettings();
				if (canWrite == true)
				{
					if (mPendingPermissionType != -1 && mPendingPermissionPosition != -1)
					{
						requestSetRingtone(mPendingPermissionType, mPendingPermissionPosition);
					}
				}
				else
				{
					mPendingPermissionType = -1;
					mPendingPermissionPosition = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		final int id;
		if (v != null)
		{
			id = v.getId();
			if (id == R.id.play)
			{
				if (mAudioService != null)
				{
					// Play hands the whole playlist to the service with the local current index,
					// so playback resumes at the row selected here even if the service held
					// another list.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startPosition = 0;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					int itemIndex = 0;
					if (mPlaylist != null)
						itemIndex = mPlaylist.getCurrentIndex();
					intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", itemIndex);
					intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (mAudioService != null)
				{
					final Intent intent = new Intent(
							mAudioService.getPauseAction(),
							null,
							this,
							mAudioService.getClass()
							);
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (mAudioService != null)
				{
					final Intent intent = new Intent(
							mAudioService.getStopAction(),
							null,
							this,
							mAudioService.getClass()
							);
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next are forwarded to the service only for the current playlist;
				// otherwise they just move the local selection and redraw, without starting
				// playback.
				if (isPlaylistCurrent() == true)
				{
					final Intent intent = new Intent(
						mAudioService.getPreviousAction(),
						null,
						this,
						mAudioService.getClass()
						);
					this.startService(intent);
				}
				else
				{
					if (mPlaylist != null)
					{
						mPlaylist.previous();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistCurrent() == true)
				{
					final Intent intent = new Intent(
						mAudioService.getNextAction(),
						null,
						this,
						mAudioService.getClass()
						);
					this.startService(intent);
				}
				else
				{
					if (mPlaylist != null)
					{
						mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between two modes, and the repeat button cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The adapter is created on the first call and only given the new playlist afterwards; the
	 * list then scrolls to the index saved by saveListState.
	 */
	private void updatePlaylistView()
	{
		if (mRecyclerView == null)
			return;
		RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
		if (null == adapter)
		{
			// Set up custom adapter
			mRecyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					mPlaylist,
					R.layout.audio_list_row_audio545505
				)
			);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(mPlaylist);
			}
		}
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (null != preferences)
		{
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (null != mLayoutManager)
			{
				mLayoutManager.scrollToPosition(listIndex);
			}
		}
		if (mPlaylist != null && mAudioService != null)
		{
			// An explicit auto-play track starts only when the service is stopped, or paused on a
			// different list, so it never interrupts playback in progress; the request is consumed
			// either way. The first-track request follows the same rule.
			if (mAutoPlayTrack >= 0)
			{
				boolean isNewPlayList = false;
				if (	mAudioService.isStopped() == true ||
						(mAudioService.isPaused() == true &&
								mPlaylist.isSameAs(mAudioService.getPlaylist()) != true)
							)
					isNewPlayList = true;
				if (isNewPlayList == true)
					playTrack(mAutoPlayTrack);
				mAutoPlayTrack = -1;
			}
			else
			{
				if (mAutoPlayFirstTrack != true)
					return;
				if (	mAudioService.isStopped() == true ||
						(mAudioService.isPaused() == true &&
								mPlaylist.isSameAs(mAudioService.getPlaylist()) != true)
							)
					playTrack(0);
			}
			mAutoPlayFirstTrack = false;
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Accepts only the RINGTONE_TYPE values 1, 2 and 4; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case (RINGTONE_TYPE_ALARM_SOUND):
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			case (RINGTONE_TYPE_RINGTONE):
			{
				resourceId = R.string.ringtone;
				break;
			}
			case (RINGTONE_TYPE_NOTIFICATION_SOUND):
			{
				resourceId = R.string.notification_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceId);
	}

	/**
	 * type is the context menu group 1, 2 or 3, not a ringtone type. Without storage permission
	 * the request is parked in the pending fields and the group doubles as the permission request
	 * code, either after a rationale dialog or directly; onRequestPermissionsResult finishes it.
	 * With permission the group is mapped to a ringtone type (3 becomes 4) and the pending pair is
	 * cleared.
	 */
	private void requestSetRingtone(int type, int position)
	{
		mPendingPermissionType = type;
		mPendingPermissionPosition = position;
		
		if (	ContextCompat.checkSelfPermission(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				)
					!= PackageManager.PERMISSION_GRANTED
			)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case (DialogInterface.BUTTON_POSITIVE):
									{
										ActivityCompat.requestPermissions(
												Audio545505.this,
												new String[]
														{
															android.Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
												mPendingPermissionType
											);
										return;
									}
									case (DialogInterface.BUTTON_NEGATIVE):
									default:
									{
										mPendingPermissionType = -1;
										mPendingPermissionPosition = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								mPendingPermissionType = -1;
								mPendingPermissionPosition = -1;
							}
						}
						);
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]
								{
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
						type
					);
			}
			return;
		}
		
		switch (type)
		{
			case (1):
			{
				setRingtone(position, RINGTONE_TYPE_RINGTONE);
				break;
			}
			case (2):
			{
				setRingtone(position, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;
			}
			case (3):
			{
				setRingtone(position, RINGTONE_TYPE_ALARM_SOUND);
				break;
			}
			default:
			{
				break;
			}
		}
		
		mPendingPermissionType = -1;
		mPendingPermissionPosition = -1;
	}
	
	/**
	 * Parks the request and, on OK, opens the system screen for changing settings of this package;
	 * onActivityResult resumes it with code 50. Cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		mPendingPermissionType = type;
		mPendingPermissionPosition = position;
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case (DialogInterface.BUTTON_POSITIVE):
							{
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
								startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION);
								return;
							}
							case (DialogInterface.BUTTON_NEGATIVE):
							default:
							{
								mPendingPermissionType = -1;
								mPendingPermissionPosition = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						mPendingPermissionType = -1;
						mPendingPermissionPosition = -1;
					}
				}
		);
		return;
	}
	
	/**
	 * Before API level 23 there is no separate write-settings permission, so the method returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		final android.support.v7.app.AlertDialog.Builder dialogBuilder =
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Defaults to true when the telephony service is unavailable; only a phone type of NONE makes
	 * it false.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				result = false;
		}
		
		return result;
	}

	/**
	 * Checks run in order: external storage mounted, valid index and item, not a live stream, and
	 * telephony for the ringtone type only. A request that passes starts SetRingtoneService with
	 * the item, the playlist folder and the type; its outcome arrives as a RINGTONE_SET or ERROR
	 * broadcast.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)
				),
				Toast.LENGTH_LONG
			).show();
		}
		else
		{
			if (mPlaylist != null)
			{
				AudioItem item = null;
				if (mPlaylist.isValidIndex(position) == true)
				{
					item = mPlaylist.getItem(position);
				}
				if (item != null)
				{
					if (item.type.isLive() == true)
					{
						int resourceId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(resourceId,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasTelephony() != true && ringtoneType == RINGTONE_TYPE_RINGTONE)
						{
							int resourceId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent serviceIntent = new Intent(this,
									SetRingtoneService.class
							);
							serviceIntent.putExtra(
									"com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM",
									item
							);
							serviceIntent.putExtra(
									"com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER",
									mPlaylist.folder
							);
							serviceIntent.putExtra(
									"com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType
							);
							this.startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.PlaylistAdapter.ItemClickListener#onItemClick(int)
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/* (non-Javadoc)
	 * @see com.Torravel.DjLaguDayakHaning.PlaylistAdapter.ContextMenuListener#onCreateContextMenu(android.view.ContextMenu, int)
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The menu group encodes the action and the item id encodes the row position, which
		// onContextItemSelected decodes; an invalid position gives an empty menu, and the ringtone
		// entry also requires telephony.
		if (mPlaylist != null)
		{
			if (mPlaylist.isValidIndex(position) == true)
			{
				AudioItem item = mPlaylist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				
				if (mAllowRingtone == true)
				{
					if (hasTelephony() == true)
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (mAllowNotificationSound == true)
					menu.add(2, position,  0, R.string.audio_context_menu_notification_sound);
				if (mAllowAlarmSound == true)
					menu.add(3, position,  0, R.string.audio_context_menu_alarm_sound);
				if (mAllowShare == true)
					menu.add(4, position,  0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		// Items with id -1 carry no row position and go to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		
		final int groupId = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
		// starts the metadata fetch, which ends in showTrackInfo.
		if (groupId == 6)
		{
			if (mPlaylist != null)
			{
				AudioItem audioItem = mPlaylist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLive();
					mGettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		
		switch (groupId)
		{
			case 1:
			{
				if (mAllowRingtone == true)
				{
					if (canWriteSettings() == true)
						requestSetRingtone(1, itemId);
					else
						requestWriteSettings(1, itemId);
					return true;
				}
				break;
			}
			case 2:
			{
				if (mAllowNotificationSound == true)
				{
					if (canWriteSettings() == true)
						requestSetRingtone(2, itemId);
					else
						requestWriteSettings(2, itemId);
					return true;
				}
				break;
			}
			case 3:
			{
				if (mAllowAlarmSound == true)
				{
					if (canWriteSettings() == true)
						requestSetRingtone(3, itemId);
					else
						requestWriteSettings(3, itemId);
					return true;
				}
				break;
			}
			case 4:
			{
				if (mAllowShare == true)
				{
					Intent sendIntent = null;
					if (mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getItem(itemId);
						if (audioItem != null)
						{
							String text = getListeningToText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										StationNames.getName(this, mStationId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			case 11:
			{
				// download and play when done
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(itemId);
					if (	audioItem != null &&
							audioItem.isDownloadable() &&
							audioItem.type.isLive() != true
						)
					{
						// Two separate RequestCodes.next() values keep the auto-play PendingIntent
						// and the playlist load PendingIntent distinct. The auto-play intent
						// carries the track index, playlist id, manager prefix, title and the load
						// intent, and is handed to the cache service to fire after the download.
						int requestCode = RequestCodes.next();
						String audioItemTitle = audioItem.title;
						
						Intent autoplayIntent = new Intent(
								"com.Torravel.DjLaguDayakHaning.audio.action.PLAY",
								null,
								this,
								AudioService.class
								);
						autoplayIntent.putExtra(
								"com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX",
								itemId
								);
						autoplayIntent.putExtra(
								"com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE",
								0);
						if (mPlaylist != null)
							autoplayIntent.putExtra(
									"com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID",
									mPlaylist.id
									);
						autoplayIntent.putExtra(
								"com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX",
								Audio545505_PlaylistManager.getActionPrefix()
								);
						if (	audioItemTitle != null &&
								audioItemTitle.isEmpty() != true
							)
							autoplayIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", audioItemTitle);
						Intent loadIntent = Audio545505_PlaylistManager
								.createLoadIntent(this, PLAYLIST_FILENAME);
						autoplayIntent.putExtra(
								"com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
								);
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								autoplayIntent, 0);
						if (pendingIntent == null)
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent to the service.
						if (mAudioCacheService != null)
						{
							mAudioCacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent(
									"com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
									);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12:
			{
				// download only
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(itemId);
					if (	audioItem != null &&
							audioItem.isDownloadable() &&
							audioItem.type.isLive() != true
						)
					{
						if (mAudioCacheService != null)
						{
							mAudioCacheService.requestDownload(audioItem.uri);
							return true;
						}
						Intent intent = new Intent(
								"com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
								);
						intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
						this.startService(intent);
						return true;
					}
				}
				return true;
			}
			case 13:
			{
				if (mPlaylist != null && mAudioCacheService != null)
				{
					AudioItem audioItem = mPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						mAudioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			case 14:
			case 15:
			{
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// Pause and stop apply only when this row is the current track of the playlist the
				// service is playing; any other row is consumed without effect.
				if (	mAudioService != null &&
						mPlaylist != null &&
						mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
						mPlaylist.isCurrentIndex(itemId)
					)
				{
					mAudioService.startPosition = 0;
					mAudioService.setAutoResume(false);
					final Intent intent = new Intent(
							mAudioService.getPauseAction(),
							null,
							this,
							mAudioService.getClass()
							);
					this.startService(intent);
					return true;
				}
				return true;
			}
			case 17:
			{
				if (	mAudioService != null &&
						mPlaylist != null &&
						mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
						mPlaylist.isCurrentIndex(itemId)
					)
				{
					mAudioService.startPosition = 0;
					mAudioService.setAutoResume(false);
					final Intent intent = new Intent(
							mAudioService.getStopAction(),
							null,
							this,
							mAudioService.getClass()
							);
					this.startService(intent);
					return true;
				}
				return true;
			}
			case 18:
			{
				// Resetting progress seeks to 0 when the row is playing now, and in every case
				// with a bound cache service stores progress 0 for the row's uri.
				if (mAudioService != null && mPlaylist != null)
				{
					boolean updated = false;
					if (	mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
							mPlaylist.isCurrentIndex(itemId)
						)
					{
						mAudioService.startPosition = 0;
						mAudioService.setAutoResume(false);
						mAudioService.seekTo(0);
						if (mAudioCacheService != null)
							mAudioCacheService.updateProgress(mPlaylist.getUri(itemId), 0);
						updated = true;
					}
					else if (mAudioCacheService != null)
					{
						mAudioCacheService.updateProgress(mPlaylist.getUri(itemId), 0);
						updated = true;
					}
					if (updated == true)
					{
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			case 19:
			{
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(itemId);
					if (audioItem != null)
					{
						if (mAudioCacheService != null)
						{
							mAudioCacheService.deleteFromCache(audioItem.uri);
							return true;
						}
						Intent intent = new Intent(
								"com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class
								);
						intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
						this.startService(intent);
						return true;
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Reached when a group's option is disabled; the selection is still reported as handled.
		return true;
	}

	/**
	 * The refresh menu item's action view serves as the progress indicator: expanding it shows
	 * progress and collapsing it ends it.
	 */
	private void stopRefreshProgress()
	{
		if (mRefreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
		}
		
		mStartProgressWhenActionReady = false;
	}
	
	private void startRefreshProgress()
	{
		boolean needRefreshAction;
		// Before the options menu exists there is no item to expand, so the request is deferred in
		// mStartProgressWhenActionReady and onCreateOptionsMenu starts it later.
		if (mRefreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
			needRefreshAction = false;
		}
		else
			needRefreshAction = true;
		
		mStartProgressWhenActionReady = needRefreshAction;
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.action.LOAD", null,
				this,
				Audio545505_PlaylistManager.class
		);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Audio545505_PlaylistManager.class
		);
		
		// The manager's current playlist is seeded with an expander-built playlist carrying the
		// file key, id and modes; the track arrays travel as resource ids in the intent, and the
		// manager saves after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileKey = "Audio545505/playlist_987199_245788_545505";
		
		expander.source = Playlist.PlaylistMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		
		expander.id = getClass().getName();
		
		Audio545505_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio545505_track_files
		);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio545505_track_titles
		);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio545505_track_descriptions
		);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio545505_track_types
		);

		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		startRefreshProgress();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled from the mTrackInfo fields on every show; each section with an empty
		// value is hidden together with its heading and separator line.
		if (id == 2)
		{
			if (mShowingTrackInfo == true &&
					mTrackInfoView != null
			)
			{
				TextView titleView = (TextView) mTrackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String value;
					if (mTrackInfoTitle != null &&
							mTrackInfoTitle.length() > 0
					)
						value = mTrackInfoTitle;
					else
						value = getString(R.string.track_has_no_title);
					titleView.setText(value);
				}
				
				final View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) mTrackInfoView
						.findViewById(R.id.artist_text);
				if (	mTrackInfoArtist != null &&
						mTrackInfoArtist.length() > 0
				)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(mTrackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				final View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				final View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) mTrackInfoView
						.findViewById(R.id.album_text);
				if (	mTrackInfoAlbum != null &&
						mTrackInfoAlbum.length() > 0
				)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(mTrackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				final View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				final View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) mTrackInfoView
						.findViewById(R.id.year_text);
				if (	mTrackInfoYear != null &&
						mTrackInfoYear.length() > 0
				)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(mTrackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				final View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) mTrackInfoView
						.findViewById(R.id.shoutcast_text);
				if (	mTrackInfoShoutcast != null &&
						mTrackInfoShoutcast.length() > 0
				)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(mTrackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				final View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) mTrackInfoView
						.findViewById(R.id.description_text);
				if (	mTrackInfoDescription != null &&
						mTrackInfoDescription.length() > 0
				)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(mTrackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) mTrackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll offset is applied in a posted runnable so it runs after
							// the text has been laid out; scrolling earlier would be limited by
							// the old content height.
							scrollView.post(
								new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, mTrackInfoScrollY);
										return;
									}
								}
							);
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = mGettingTrackInfo;
			if (item != null)
			{
				// Live items fetch stream metadata unless isNotLastBad7Html is false for their
				// uri, in which case the dialog is shown at once with the empty metadata marker.
				// Other items read tags from an asset or from a file.
				if (item.type.isLive() == true)
				{
					if (isNotLastBad7Html(item.uri) == true)
					{
						mGettingTrackInfo = item;
						final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(
								new AudioItemCallback(this, item)
						);
						mMetadataLoader = streamMetadataTask;
						streamMetadataTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					mGettingTrackInfo = item;
					final TrackInfoCallback trackInfoCallback = new Audio545505TrackInfoCallback(
							this, item
					);
					if (item.isAsset() == true)
					{
						final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
						mMetadataLoader = assetMetadataTask;
						try
						{
							String filePath = item.uri;
							// A playlist folder is prefixed to the asset path; folder "music" and
							// uri "a.mp3" give "music/a.mp3".
							if (	mPlaylist != null && mPlaylist.folder != null &&
									"".equals(mPlaylist.folder) != true
							)
							{
								filePath = mPlaylist.folder + "/" + filePath;
							}
							assetMetadataTask
									.execute(getAssets().openFd(filePath));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the state is cleared and
							// ShowTrackInfoTask is posted for the item instead.
							e.printStackTrace();
							mMetadataLoader = null;
							mGettingTrackInfo = null;
							if (mHandler != null)
								mHandler.post(new ShowTrackInfoTask(this, item));
						}
					}
					else
					{
						final FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoCallback);
						mMetadataLoader = fileMetadataTask;
						fileMetadataTask.execute(item.uri);
					}
				}
			}
			else
			{
				if (mHandler != null)
				{
					mHandler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				// The inflated view is kept in mTrackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position; OK and cancel both clear
				// mShowingTrackInfo so the dialog is not reopened after recreation.
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder dialogBuilder =
						new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(mTrackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										mShowingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									mShowingTrackInfo = false;
								}
							}
						);
				final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
				return dialog;
			}
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running metadata task and removes the
				// dialog, so a late result does not leave stale pending state.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (mMetadataLoader != null)
							{
								mMetadataLoader.cancel(true);
								mMetadataLoader = null;
								mGettingTrackInfo = null;
								removeDialog(3);
							}
						}
					}
				);
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item appears as an action when there is room; the refresh item is kept only
		// when mNeedRefreshAction is set, and a deferred progress request is started once it
		// exists.
		if (mShowShareAction == true)
		{
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (mNeedRefreshAction == false)
		{
			menu.removeItem(R.id.refresh);
		}
		if (mNeedRefreshAction == true)
		{
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady == true)
				startRefreshProgress();
		}
		else
			mRefreshItem = null;
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// A running metadata task is cancelled so it cannot post dialogs to a destroyed activity.
		if (mMetadataLoader != null)
		{
			mMetadataLoader.cancel(true);
			mMetadataLoader = null;
		}
		mGettingTrackInfo = null;
		mAudioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case (R.id.goto_current_track):
			{
				handled = true;
				final int itemId = R.string.no_current_track;
				Toast.makeText(this, itemId, Toast.LENGTH_LONG).show();
				break;
			}
			// The shuffle items leave handled false, so after changing the mode the base class
			// also gets the item and its result is returned.
			case (R.id.shuffle_mode_off):
			{
				Playlist.ShuffleMode mode;
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case (R.id.shuffle_mode_on):
			{
				Playlist.ShuffleMode mode;
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case (R.id.repeat_mode_off):
			{
				// Repeat items act only when a playlist exists; otherwise they also go to the base
				// class.
				if (mPlaylist != null)
				{
					Playlist.RepeatMode mode;
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case (R.id.repeat_mode_single):
			{
				if (mPlaylist != null)
				{
					Playlist.RepeatMode mode;
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case (R.id.repeat_mode_all):
			{
				if (mPlaylist != null)
				{
					Playlist.RepeatMode mode;
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case (R.id.stop):
			{
				handled = true;
				if (mAudioService != null)
				{
					final Intent intent = new Intent(
						mAudioService.getStopAction(),
						null,
						this,
						mAudioService.getClass()
						);
					this.startService(intent);
				}
				break;
			}
			case (R.id.refresh):
			{
				handled = true;
				// The scroll position is saved before refreshing, because updatePlaylistView
				// scrolls back to the saved index when the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case (R.id.share):
			{
				handled = true;
				// Share text uses the service's now-playing text when it has a track (with the uri
				// appended for streams), else the local current item, else the station name.
				String text = "";
				{
					if (mAudioService != null && mAudioService.hasTrack() == true)
					{
						String currentTrack = mAudioService.getNowPlayingText();
						if (	currentTrack != null &&
								currentTrack.length() > 0 &&
								currentTrack.equals(
										getString(R.string.no_track)
								) != true
						)
							text = getString(R.string.listening_to, currentTrack);
						AudioItem currentAudioItem = mAudioService.getCurrentItem();
						if (	currentAudioItem != null &&
								currentAudioItem.isStream() == true
						)
						{
							String appendedText = text;
							if (appendedText.length() > 0)
								appendedText += " ";
							appendedText += currentAudioItem.uri;
							
							text = appendedText;
						}
					}
					else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
						text = getListeningToText(mPlaylist.getCurrentItem());
					
					if (text.length() == 0)
						text = getString(R.string.listening_to,
								StationNames.getName(this, mStationId));
				}

				final Intent sendIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			}
		}
		
		if (handled != true)
		{
			if (super.onOptionsItemSelected(item) == true)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored mode: SEQUENTIAL checks the off item,
		// anything else the on item, and repeat defaults to the off item.
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			final SubMenu index = shuffleModeMenuItem.getSubMenu();
			if (index != null)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleModeItemId = R.id.shuffle_mode_off;
				MenuItem shuffleModeItem = index
						.findItem(shuffleModeItemId);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}

		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			final SubMenu index = repeatModeMenuItem.getSubMenu();
			if (index != null)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem repeatModeItem = index
						.findItem(repeatModeItemId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only if it is expandable and the manager is not already saving, so
		// two saves do not overlap.
		final boolean saving =
				Audio545505_PlaylistManager.isSaving(this);
		if (mPlaylistIsExpandable != false && saving != true)
		{
			// save playlist
			savePlaylist();
		}
		
		// Teardown mirrors onStart: the sync task is cancelled, the service unbound, the three
		// receivers unregistered and cached views dropped, so the next onStart binds and registers
		// afresh.
		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		
		if (mAudioServiceBound == true)
		{
			this.unbindService(mAudioServiceConnection);
			mAudioServiceBound = false;
			mAudioServiceBinding = false;
		}
		
		if (mAudioServiceReceiver != null)
		{
			this.mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		
		if (mSetRingtoneReceiver != null)
		{
			this.mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		
		if (mPlaylistManagerReceiver != null)
		{
			this.mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		
		mTrackTitleView = null;
		mSeekBar = null;
		
		stopRefreshProgress();
	}

	@Override
	protected void onPause()
	{
		// The list position is saved on every pause, so it survives even when onStop or
		// onSaveInstanceState never runs.
		super.onPause();
		
		saveListState();
		
		mRetainingInstance = false;
	}
	
	/**
	 * Stores the first completely visible row, or 0 when none is, plus the playlist's player state
	 * and current index; commit writes synchronously.
	 */
	private void saveListState()
	{
		if (mLayoutManager == null)
			return;
		
		int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (null != preferences)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putInt(PREF_LIST_INDEX, index);
				if (mPlaylist != null)
				{
					editor.putString(PREF_PLAYER_STATE,
							mPlaylist.playerState.name()
					);
					editor.putInt(PREF_CURRENT_TRACK, mPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Binding uses the START action with player type 0, and the flags keep a bind request
		// already in flight from being repeated.
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (mAudioServiceBound == false && mAudioServiceBinding == false)
		{
			mAudioServiceBinding = true;
			final Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null,
					this,
					AudioService.class
			);
			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
			this.bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if onStop has released it, so onStart can
		// run repeatedly without double registration.
		if (mAudioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (null != mAudioServiceReceiver)
				this.mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
		}
		
		if (mSetRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (null != mSetRingtoneReceiver)
				this.mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
		}
		
		if (mPlaylistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545505.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (null != mPlaylistManagerReceiver)
				this.mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
		}
		
		// Controls are refreshed right away; if the service is not bound yet they show the
		// no_track state until onServiceConnected calls updateControls again.
		updateControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After returning to an expandable playlist, an EXPANDED manager status re-expands it and
		// a SAVED status reloads it with a one-day maximum age (86,400,000 ms).
		if (mPlaylistIsExpandable != false)
		{
			AdManager.reset();
			
			PlaylistStatus playlistStatus = Audio545505_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change and cleared again in
		// onPause.
		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (mGettingTrackInfo != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, mGettingTrackInfo);
		outState.putString(STATE_LAST_BAD7HTML, mLastBad7Html);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, mShowingTrackInfo);
		// The dialog scroll offset is captured only while the track-info dialog is showing;
		// otherwise the last stored value is not written.
		if (mShowingTrackInfo == true &&
				mTrackInfoView != null
		)
		{
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenActionReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, mNeedRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
		outState.putString(STATE_STATUS_TEXT, mStatusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults
		)
	{
		// requestCode equals the menu group used by requestSetRingtone, and the row comes from the
		// pending position. The pending pair is cleared afterwards whether or not permission was
		// granted.
		switch (requestCode)
		{
			case (ON_REQUEST_PERMISSIONS_RESULT_SET_RINGTONE):
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setRingtone(mPendingPermissionPosition, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case (ON_REQUEST_PERMISSIONS_RESULT_SET_NOTIFICATION_SOUND):
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setRingtone(mPendingPermissionPosition, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;
			}
			case (ON_REQUEST_PERMISSIONS_RESULT_SET_ALARM_SOUND):
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED
				)
				{
					setRingtone(mPendingPermissionPosition, RINGTONE_TYPE_ALARM_SOUND);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		mPendingPermissionType = -1;
		mPendingPermissionPosition = -1;
	}
}
