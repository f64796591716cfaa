/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it action intents.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by the Audio545496_PlaylistManager service, which replies through local
 * broadcasts that PlaylistManagerReceiver handles. The activity's list and the service's list are
 * compared with isSameAs throughout, and service updates reach the player UI only while the
 * service plays this activity's list. Shuffle and repeat modes persist in shared preferences. A
 * per-track context menu offers track info, sharing, and setting the track as ringtone,
 * notification or alarm sound once the needed permissions are granted.
 */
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
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.graphics.drawable.Drawable;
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

import com.Torravel.DjLaguDayakHaning.Playlist.AdvanceReason;
import com.Torravel.DjLaguDayakHaning.Playlist.PlaylistExpander;
import com.Torravel.DjLaguDayakHaning.Playlist.PlaylistMode;
import com.Torravel.DjLaguDayakHaning.Playlist.RepeatMode;
import com.Torravel.DjLaguDayakHaning.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the item-click and context-menu
 * listener for PlaylistAdapter. The adapter therefore calls back into onItemClick and
 * onCreateContextMenu with a track index.
 */
public class Audio545496 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone request.
	 */
	private static final int CHILD_ACTIVITY_STORAGE_DEVICE = 50;
	/**
	 * Permission types double as request codes for requestPermissions, so
	 * onRequestPermissionsResult switches on the same values. They map to sound types 1, 2 and 4
	 * for setRingtoneSound.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_TYPE_ALARM_SOUND = 3;
	/**
	 * Context menu group ids: the group id carries the action and the item id carries the track
	 * index. Groups 1 to 4 and 6 are the ones onCreateContextMenu adds.
	 */
	private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
	private static final int CONTEXT_MENU_TYPE_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_TYPE_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_TYPE_SHARE_LINK = 4;
	private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_SET_AS_CURRENT = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_PLAY_FROM_BEGINNING = 18;
	private static final int CONTEXT_MENU_PLAY_AFTER_CACHE = 11;
	private static final int CONTEXT_MENU_CACHE_TRACK = 12;
	private static final int CONTEXT_MENU_CACHE_TRACK_ALWAYS = 13;
	private static final int CONTEXT_MENU_UNCACHE_TRACK = 19;
	/**
	 * Keys in the activity's own preferences, written by saveListPosition.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * Keys in the shared audio preferences file from getAudioPreferences; the values are enum
	 * names that are read back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File the playlist manager loads from and saves to for the expandable playlist.
	 */
	private static final String REUSABLE_FILENAME = "Audio545496_playlist.json";
	/**
	 * Cache file name handed to the cache service on connect, before the per-activity cache file
	 * is merged into it.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String SHARE_MIME_TYPE = "text/plain";

	// Theme
	private static boolean isDefaultEnabled = true;
	/**
	 * Static, so all instances share it; isParentReachable consults it.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Toolbar swatch color from onToolbarSwatchReady, used as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the track title view. It is saved with the instance state, and
	 * refreshPlayerUi and the Stopped handler check it so that a message other than no_track is
	 * not overwritten.
	 */
	private String statusText;
	/**
	 * Bound AudioService, null until onServiceConnected runs and cleared again in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Track info dialog state. It survives recreation through onSaveInstanceState, and the scroll
	 * offset is restored by a scrollTo posted after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is non-null while progress dialog 3 is working and
	 * is saved, so onCreate can tell that a fetch was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; it is cancelled when progress dialog 3 is cancelled or the activity
	 * is destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri compared by isNewHtml. A live item whose uri equals this value gets empty metadata
	 * instead of a stream fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It gates
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate. When true, refreshList and onServiceConnected start track 0.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner that was requested before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track info dialog 2 is shown; its OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Station id, looked up lazily in onCreate and used as the fallback share text.
	 */
	int appLabelId = -1;
	/**
	 * pendingPermissionType and pendingTrackIndex hold a ringtone request across the permission
	 * dialog or the settings screen; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private PendingCacheRequest pendingLoader;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	
	/**
	 * Tint defaults that stay in use until applyColors resolves the theme colors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set by the connection callback. serviceBinding marks a bind in flight, so
	 * onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the context menu entries. Each is checked both when the menu is built
	 * and when its entry is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped by each blinkTimer tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the looper of the thread that constructs the activity, the main thread.
	 * showTrackInfo posts dialog work to it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once, by refreshList or onServiceConnected, whichever first has both a playlist and the
	 * service.
	 */
	private int autoPlayTrackIndex = -1;
	
	@Override
	protected void setContentView()
	{
        this.setContentView(R.layout.audio_main);
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio545496_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return Audio545496.themeHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = this.getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Builds share text for one item: the title, then whichever of artist, album and year are
	 * present, comma separated in parentheses, all wrapped in the listening_to string. A null item
	 * formats an empty string, and an item without a title falls back to its uri. For example,
	 * title Song with artist A and year 1999, but no album, gives Song (A, 1999).
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item == null) {
			return this.getString(R.string.listening_to, text);
		}

		String title = item.title;
		if (title == null || title.length() <= 0) {
			String url = item.uri;
			if (url != null && url.length() > 0) {
				text = item.uri;
			}
			return this.getString(R.string.listening_to, text);
		}

		text = title;
		String artist = item.artist;
		String album = item.album;
		String year = item.year;

		boolean hasArtist = (artist != null && artist.length() > 0);
		boolean hasAlbum = (album != null && album.length() > 0);
		boolean hasYear = (year != null && year.length() > 0);

		if (hasArtist || hasAlbum || hasYear) {
			text = title + " (";
			if (hasArtist) {
				text += artist;
				if (hasAlbum) {
					text += ", " + album;
				}
				if (hasYear) {
					text += ", " + year;
				}
			} else if (hasAlbum) {
				text += album;
				if (hasYear) {
					text += ", " + year;
				}
			} else if (hasYear) {
				text += year;
			}
			text += ")";
		}

		// Stream items get their uri appended after a space, so the text carries the stream
		// address.
		if (item.isStream()) {
			if (text.length() > 0) {
				text += " ";
			}
			text += item.uri;
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Looks the two buttons up lazily, because they live in the music controls inflated from the
	 * view stub, then shows exactly one of them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while the service is playing this activity's own playlist. Play shows
		// in every other case, including playing a different list.
		boolean playingPlaylist = isPlaying && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's playlist, then
	 * updates the icon, persists the mode and shows the toast if there is one. The service list is
	 * reshuffled only when hasSameOrder reports that it differs from the activity list; a null
	 * activity list counts as different.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText)
	{
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		AudioService service = this.audioService;
		Playlist serviceList = null;
		if (service != null) {
			serviceList = service.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			boolean differentList = this.playlist == null || !serviceList.hasSameOrder(this.playlist);
			if (mode == ShuffleMode.SHUFFLE && differentList) {
				serviceList.shuffle();
			}
		}

		this.updateShuffleIcon(mode);

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL resets
	 * the drawable and uses the secondary color. Any other mode resets the drawable and tints it
	 * secondary in its own branch, then returns.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton button = this.findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}

		Resources resources = this.getResources();
		int colorPrimary;

		switch (mode) {
			case SEQUENTIAL: {
				Drawable drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
				button.setImageDrawable(drawable);
				colorPrimary = this.secondaryColor;
				break;
			}
			case SHUFFLE: {
				colorPrimary = this.primaryColor;
				break;
			}
			default: {
				Drawable drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
				button.setImageDrawable(drawable);
				button.setColorFilter(this.secondaryColor, Mode.SRC_IN);
				return;
			}
		}

		button.setColorFilter(colorPrimary, Mode.SRC_IN);
	}

	/**
	 * Pushes the repeat mode to the service through setRepeatMode and to the playlist through its
	 * field, then updates the icon, persists the mode and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIcon(mode);

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
	 * drawable and differ only in the final tint: secondary for OFF, primary for ALL_TRACKS.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView button = this.findViewById(R.id.indicator_repeat);
		if (button == null) {
			return;
		}

		Resources resources = this.getResources();
		int colorPrimary;
		
		switch (mode) {
			case OFF: {
				Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				button.setImageDrawable(drawable);
				colorPrimary = this.secondaryColor;
				break;
			}
			case ONE_TRACK: {
				Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
				button.setImageDrawable(drawable);
				colorPrimary = this.primaryColor;
				break;
			}
			case ALL_TRACKS: {
				Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				button.setImageDrawable(drawable);
				int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				button.setColorFilter(tintColor);
				colorPrimary = this.primaryColor;
				break;
			}
			default: {
				Drawable drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				button.setImageDrawable(drawable);
				button.setColorFilter(this.secondaryColor, Mode.SRC_IN);
				return;
			}

		}
		button.setColorFilter(colorPrimary, Mode.SRC_IN);
	}

	/**
	 * The same file name is used by any code that calls this method, so the modes are not tied to
	 * this activity instance.
	 */
	private SharedPreferences getAudioPreferences()
	{
		// Shuffle and repeat modes live in this named file, which is apart from the per-activity
		// preferences used for the list position.
		return this.getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the persisted repeat mode and defaults to OFF when none is stored. valueOf throws
	 * IllegalArgumentException on an unknown name instead of returning null, so the fallbacks
	 * below run only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeat = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			String defaultValue = RepeatMode.OFF.name();
			String name = prefs.getString(REPEAT_MODE, defaultValue);
			repeat = RepeatMode.valueOf(name);
		}
		if (repeat == null) {
			if (this.playlist != null) {
				repeat = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeat = this.audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default. The playlist, then the
	 * service, then SEQUENTIAL are consulted only when no preferences object is available.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
			String defaultValue = ShuffleMode.SEQUENTIAL.name();
			String name = prefs.getString(PLAYLIST_MODE, defaultValue);
			mode = ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays and to
	 * save the result to REUSABLE_FILENAME. A playlist built with the id, file key and current
	 * modes is published through setCurrentPlaylist before the intent is sent. The result arrives
	 * later as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio545496_PlaylistManager.class);

		String id = "Audio545496/playlist_987199_245788_545496";
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.fileKey = id;
		builder.source = PlaylistMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		// The class name is the playlist id, the same id onCreate gives the list built from
		// resources.
		builder.id = this.getClass().getName();
		Playlist defaultPlaylist = builder.build();
		Audio545496_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545496_track_files);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545496_track_titles);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545496_track_descriptions);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545496_track_types);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", REUSABLE_FILENAME);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		// Starts the refresh spinner now, or later once the menu exists.
		this.updateRefreshAction();
	}

	/**
	 * Points the adapter at the current playlist, creating the adapter on the first call, and
	 * scrolls to the saved list row. It then consumes any pending auto-play. The requested track
	 * starts only if the service is stopped, or paused on a different list, so ongoing playback of
	 * this list is not restarted.
	 */
	private void refreshList()
	{
		if (this.recyclerView == null) {
			return;
		}

        if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
				this.playlist,
				R.layout.audio_list_row_audio545496
			);
			this.recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrackIndex >= 0) {
				boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
				   (this.audioService.isPaused() && !playingPlaylist)) {
					this.playTrack(this.autoPlayTrackIndex);
				}
				// Cleared whether or not playback started, so the request applies at most once.
				this.autoPlayTrackIndex = -1;
			} else if (this.autoPlayFirst) {
				boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
				   (this.audioService.isPaused() && !playingPlaylist)) {
					this.playTrack(0);
				}
			} else {
				// Nothing to auto-play, so autoPlayFirst is already false.
				return;
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
	 * with back or an outside touch goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
	       new AlertDialog.Builder(this).setMessage(message)
	       	.setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(onCancelListener)
		    .create().show();
	}

	/**
	 * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
	 * is fully visible. It also stores the playlist's player state and current index. refreshList
	 * scrolls back to the stored row.
	 */
	private void saveListPosition()
	{
		if (this.layoutManager != null) {
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (this.playlist != null) {
						editor.putString(PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and isSameAs says the service holds
	 * this activity's list. Most UI updates from the service are gated on this.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlaying = false;
		if (this.audioService != null && this.playlist != null) {
			isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
		}
		return isPlaying;
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(this.lastBadHtml));
	}

	/**
	 * Checks for the file on disk at the path the cache service gives. It is false without a bound
	 * cache service or with a null or empty name.
	 */
	private boolean isCachedFilePresent(String localFile)
	{
		return this.cacheService != null && localFile != null && localFile.length() > 0
			&& new File(this.cacheService.getCachePath(localFile)).exists();
	}

	/**
	 * Settings.System.canWrite exists from API 23, where writing system settings became a special
	 * grant, so earlier versions report true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Used to drop the ringtone menu entry and to refuse ringtone setting on devices without
	 * telephony.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			// PHONE_TYPE_NONE is a device without a telephony radio. A null manager is treated as
			// having one.
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}
		return hasService;
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it defers by setting
	 * startProgressWhenReady, which onCreateOptionsMenu checks.
	 */
	private void updateRefreshAction()
	{
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and drops any deferred start.
	 */
	private void stopRefreshProgress()
	{
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the player controls from the service state. While the service plays this list, the
	 * seek bar gets the duration as its maximum and the current position, the time labels are
	 * filled, and a one-second progress updater is posted while playing. Otherwise everything
	 * resets to 0:00 with the no_track title, and the rows are redrawn.
	 */
	private void refreshPlayerUi()
	{
		// Looked up again on every call, because onStop clears the field.
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
					if (this.audioService.hasTrack()) {
						this.seekBar.setMax(this.audioService.getDuration());
						// Don't overwrite error messages
						if (this.trackTitleView == null || this.statusText == null
								|| this.statusText.equals(this.getString(R.string.no_track))) {
							this.setTrackTitle(this.audioService.getNowPlayingText());
						}
						// -1 from getCurrentPosition or getDuration means unknown, and shows as
						// 0:00.
						int position = this.audioService.getCurrentPosition();
						String title = "0:00";
						if (position != -1) {
							this.seekBar.setProgress(position);
							title = TimeFormat.format(position);
						} else {
							this.seekBar.setProgress(0);
						}
						this.setCurrentTime(title);
						position = this.audioService.getDuration();
						title = "0:00";
						if (position != -1) {
							title = TimeFormat.format(position);
						}
						this.setTotalTime(title);
						if (this.audioService.isPlaying()) {
							// The updater re-posts itself every second for as long as the service
							// is playing.
							this.seekBar.postDelayed(this.progressUpdater, 1000);
						}
					} else {
						this.seekBar.setProgress(0);
					}
					// User drags seek the service only while it still plays this list, which is
					// checked again because the service may switch lists after this listener is
					// installed. The time label follows the thumb either way.
					this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
							if (fromUser && (Audio545496.this.audioService != null)) {
								if (Audio545496.this.isPlayingPlaylist()) {
									Audio545496.this.audioService.seekTo(position);
								}
								String currentTime = TimeFormat.format(position);
								Audio545496.this.setCurrentTime(currentTime);
							}
						}
					});
					this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				// Redraws every row so the list shows the reset state.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then asks the manager
	 * service to write it to REUSABLE_FILENAME. The receiver takes no action on the PLAYLIST_SAVED
	 * reply.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.action.SAVE", null, this, Audio545496_PlaylistManager.class);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", REUSABLE_FILENAME);
		Audio545496_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing a maximum age in milliseconds.
	 * onCreate passes one day, 1000 * 60 * 60 * 24 = 86,400,000, or 0 while track info is being
	 * restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long cacheTimeout)
	{
		Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.action.LOAD", null, this, Audio545496_PlaylistManager.class);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", REUSABLE_FILENAME);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeout);
		this.startService(intent);
	}

	/**
	 * Stops the timer and forces the label visible, because the timer may have stopped on a hidden
	 * tick.
	 */
	private void stopBlinking()
	{
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newList)
	{
		// The new list takes the service's player state and replaces the service's list. If the
		// service's list is not equal to the activity's list and is not the same playlist as
		// newList, the method returns early and the service keeps its own list. If it is the same
		// playlist, the current index carries over. The service's own index is used when it still
		// points at the playing item; otherwise the playing item is looked up in newList by
		// equality and then by uri. An invalid result leaves newList's index unchanged.
		if (this.audioService != null && newList != null) {
			Playlist serviceList = this.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(this.playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					int newTrack = serviceList.getCurrentIndex();
					if (newTrack == -1 || !AudioItem.areSame(serviceList.getItem(newTrack), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							newTrack = newList.indexOf(currentItem);
							if (newTrack == -1) {
								newTrack = newList.indexOfUri(currentItem.uri);
							}
						} else {
							newTrack = -1;
						}
					}
					if (newList.isValidIndex(newTrack)) {
						newList.setCurrentIndex(newTrack);
					}
				}
				newList.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newList);
			this.audioService.startPosition = 0;
		}
	}
	
	/**
	 * Records the request as pending, then needs WRITE_EXTERNAL_STORAGE. Without it, the method
	 * either shows a rationale dialog whose OK asks the system, or asks at once; the answer comes
	 * to onRequestPermissionsResult. With it, the sound is set straight away and the pending
	 * request is cleared.
	 */
	private void saveWithPermission(final int permissionType, final int trackIndex)
	{
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = trackIndex;

		// Any value but PERMISSION_GRANTED means storage write access is still needed.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				int messageResId = R.string.file_save_permission_request;
				this.showConfirmDialog(this.getString(messageResId), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						// Only the positive button asks the system, and any other answer drops the
						// pending request.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio545496.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio545496.this.pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio545496.this.pendingPermissionType = -1;
							Audio545496.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new android.content.DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio545496.this.pendingPermissionType = -1;
						Audio545496.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			// permissionType is the request code, so onRequestPermissionsResult knows which sound
			// to set.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
			return;
		}

		// Permission types 1, 2 and 3 map to sound types 1, 2 and 4, so the alarm uses 4, not 3.
		switch (permissionType) {
			case PERMISSION_TYPE_RINGTONE: {
				this.setRingtoneSound(trackIndex, 1);
				break;
			}
			case PERMISSION_TYPE_NOTIFICATION_SOUND: {
				this.setRingtoneSound(trackIndex, 2);
				break;
			}
			case PERMISSION_TYPE_ALARM_SOUND: {
				this.setRingtoneSound(trackIndex, 4);
				break;
			}
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow writing system settings. OK opens this app's MANAGE_WRITE_SETTINGS
	 * screen for a result under CHILD_ACTIVITY_STORAGE_DEVICE, and onActivityResult resumes the
	 * pending request. Cancel, the negative button or a dismissal clears the request.
	 */
	private void requestWriteSettings(final int permissionType, final int trackIndex)
	{
		this.pendingPermissionType = permissionType;
		this.pendingTrackIndex = trackIndex;

		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId)
			{
				switch (buttonId) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent storageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package: uri names this app, so the settings screen opens on its entry.
					String packageName = "package:com.Torravel.DjLaguDayakHaning";
					Uri uri = Uri.parse(packageName);
					storageIntent.setData(uri);
					Audio545496.this.startActivityForResult(storageIntent, CHILD_ACTIVITY_STORAGE_DEVICE);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio545496.this.pendingPermissionType = -1;
					Audio545496.this.pendingTrackIndex = -1;
					break;
				}
			}
		}, new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio545496.this.pendingPermissionType = -1;
				Audio545496.this.pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Request codes are the permission types. The pending track's sound is set only when the first
	 * result is granted; an empty result array sets nothing. The pending request is cleared in
	 * every case, even for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case PERMISSION_TYPE_RINGTONE: {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneSound(this.pendingTrackIndex, 1);
				}
			}
			break;
		}
		case PERMISSION_TYPE_NOTIFICATION_SOUND: {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneSound(this.pendingTrackIndex, 2);
				}
			}
			break;
		}
		case PERMISSION_TYPE_ALARM_SOUND: {
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneSound(this.pendingTrackIndex, 4);
				}
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = -1;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not live, and that a ringtone is only set on a device with phone
	 * service. The first failed check shows a long toast. On success SetRingtoneService receives
	 * the item, the playlist folder and the sound type.
	 */
	private void setRingtoneSound(int trackIndex, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(externalStorageState)) {
			AudioItem audioItem = null;
			Playlist currentPlaylist = this.playlist;
			if (currentPlaylist != null) {
				if (currentPlaylist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						String typeName = this.getSoundTypeName(type);
						String message = this.getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = this.hasPhoneService();
						// type is a sound type here; PERMISSION_TYPE_RINGTONE equals sound type 1,
						// so this test matches the ringtone case.
						if (!hasPhone && type == PERMISSION_TYPE_RINGTONE) {
							String message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				} else {
					String message = this.getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = this.getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = this.getSoundTypeName(type);
			String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Wires up views and listeners and restores track info and refresh state from the bundle. It
	 * then gets the playlist in one of three ways: wait for a manager that is already loading or
	 * expanding, ask the manager to load the saved file when the playlist is expandable, or build
	 * it from resource arrays at once. Only the last way has a playlist when onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Becomes true when a track info dialog was showing or a metadata fetch was running; it
		// makes the load below pass a maximum age of 0.
		boolean gettingTrackInfo = false;
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		int labelResId = R.string.Audio545496_activity_title;
		this.setToolbarTitle(labelResId);
		
		ViewStub viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady looks it up as R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
        if (this.playButton == null) {
        	this.playButton = this.findViewById(R.id.play);
        }
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
        ImageButton button = this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = this.findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so adapter changes need not
		// re-layout the parent.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appLabelId == -1) {
			this.appLabelId = StationNames.getStationId(this);
		}

		// The keys match those written in onSaveInstanceState, including the LastBad7Html
		// spelling.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Puts a restored status or error text back, so refreshPlayerUi leaves it in place
				// unless it is no_track.
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = this.getIntent();
		if (intent != null) {
			// The launch intent may name a track to start once both the playlist and the service
			// are ready.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;

		if (Audio545496_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist is busy; it will be ready later on
			if (savedInstanceState == null) {
				// Computed only on a fresh start; after recreation the restored flags are kept.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio545496_track_types, R.array.Audio545496_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expand in progress shows the refresh spinner; a load in progress does not.
			if (Audio545496_PlaylistManager.isExpanding(this)) {
				this.updateRefreshAction();
			}
		} else {
			// Try loading the expandable playlist from its file; otherwise
			// build it from the resource arrays
			boolean isExpandable = Playlist.isExpandable(this, R.array.Audio545496_track_types, R.array.Audio545496_track_files);
			this.playlistExpandable = isExpandable;
			if (isExpandable) {
				this.needRefreshAction = true;
				long cacheTimeoutMs = 0;
				// A saved file up to a day old is accepted only when no track info dialog or fetch
				// is being restored; otherwise 0 is passed as the maximum age.
				if (!gettingTrackInfo && !this.showingTrackInfo) {
					cacheTimeoutMs = 1000 * 60 * 60 * 24;
				}
				this.loadPlaylist(cacheTimeoutMs);
			} else {
				// A playlist that is not expandable is built synchronously from the four parallel
				// resource arrays, with the same id and file key that expandPlaylist uses.
				PlaylistExpander playlistBuilder = new PlaylistExpander(this);
				String id = "Audio545496/playlist_987199_245788_545496";
				playlistBuilder.fileKey = id;
				PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio545496_track_files, R.array.Audio545496_track_titles, R.array.Audio545496_track_descriptions, R.array.Audio545496_track_types);
				resourceBuilder.source = PlaylistMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		}

		// Volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ad in the content area
		LinearLayout bannerLayout = this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);

		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Apply the theme's colors
		this.applyColors(-1);
	}

	/**
	 * Loads the banner again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Banner ad in the content area
		LinearLayout bannerLayout = this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);
	}

	/**
	 * Drops the share item when sharing is hidden and the refresh item when no refresh action is
	 * needed. It captures refreshMenuItem, which updateRefreshAction needs before it can expand
	 * anything, and starts a spinner that was deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The share action stays on the toolbar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.updateRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Each time the menu opens, checks the submenu entries that match the persisted modes. Any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				int itemId = ((this.getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem currentItem = submenu.findItem(itemId);
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
		        SubMenu submenu = repeatItem.getSubMenu();
		        if (submenu != null) {
		        		RepeatMode listMode = this.getRepeatMode();
		        		int itemId = R.id.repeat_mode_off;
		        		switch (listMode) {
		        			case ONE_TRACK:
		        				itemId = R.id.repeat_mode_single;
		        				break;
		        			case ALL_TRACKS:
		        				itemId = R.id.repeat_mode_all;
		        				break;
		        			default:
		        				break;
		        		}
        				MenuItem currentItem = submenu.findItem(itemId);
			        if (currentItem != null) {
			        	currentItem.setChecked(true);
			        }
		        }
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Shuffle entries report unhandled after applying the mode, so the superclass sees them too.
	 * Repeat entries need a playlist. Share builds its text from the service's now-playing text
	 * and stream uri, else from the playlist's current item, else from the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				this.saveListPosition();
				this.expandPlaylist();
				Audio545496.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					String toastText = null;
					this.setRepeatMode(mode, toastText);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					String toastText = null;
					this.setRepeatMode(mode, toastText);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					String toastText = null;
					this.setRepeatMode(mode, toastText);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			}
			case R.id.share: {
				String audioText = "";
				// The now-playing text counts only when it is not the no_track placeholder.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String noTrack = this.getString(R.string.no_track);
						if (!title.equals(noTrack)) {
							audioText = this.getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (audioText.length() > 0) {
							audioText += " ";
						}
						audioText += audioItem.uri;
					}
				} else if (this.playlist != null) {
					int index = this.playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						audioText = this.describeItem(audioItem);
					}
				}
				// Falls back to the station name when no other source produced text.
				if (audioText.length() == 0) {
					String station = StationNames.getName(this, this.appLabelId);
					audioText = this.getString(R.string.listening_to, station);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(SHARE_MIME_TYPE);
				intent.putExtra(Intent.EXTRA_TEXT, audioText);
				this.startActivity(intent);
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// Unhandled items go to the superclass, and its answer is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text is still saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	
	private void setTotalTime(String time)
	{
		if (this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play hands the activity's list to the service and starts its current index; pause and stop
	 * send their actions. Previous and next go to the service only while it plays this list;
	 * otherwise they just move the activity's own current index and redraw the rows. Shuffle
	 * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					AudioService audioService = this.audioService;
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
					// A null playlist sends index 0.
					int extra = 0;
					Playlist list = this.playlist;
					if (list != null) {
						extra = list.getCurrentIndex();
					}
					intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", extra);
					intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio545496.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingPlaylist implies audioService is non-null, so the service calls below
				// cannot see null.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Anything other than SEQUENTIAL counts as on, so the toggle turns it off.
				ShuffleMode mode = this.getShuffleMode();
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				String shuffleText;
				if (mode == shuffleMode) {
					mode = ShuffleMode.SHUFFLE;
					shuffleText = this.getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					shuffleText = this.getString(R.string.audio_shuffle_is_off);
				}
				this.setShuffleMode(mode, shuffleText);
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF: {
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Polls the service position once a second while playing. It stops re-posting as soon as the
	 * service is not playing, and refreshPlayerUi posts it again. A -1 position is passed straight
	 * to the bar, which clamps it to 0.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (Audio545496.this.audioService != null) {
				if (Audio545496.this.seekBar != null) {
					int position = Audio545496.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio545496.this.seekBar.setProgress(position);
						String currentTime = TimeFormat.format(position);
						Audio545496.this.setCurrentTime(currentTime);
					} else {
						Audio545496.this.seekBar.setProgress(position);
						Audio545496.this.setCurrentTime("0:00");
					}
					if (Audio545496.this.audioService.isPlaying()) {
						Audio545496.this.seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect it stores the service, refreshes the UI, and restarts blinking if this list is
	 * paused. It then reconciles playlists: an empty service gets the activity's list, while a
	 * service that already holds the same playlist has its object adopted by the activity and the
	 * adapter. Any pending auto-play runs next, and the mode icons are refreshed last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Audio545496.this.audioService = (AudioService)binder.serviceReference.get();
			Audio545496.this.serviceBound = true;
			Audio545496.this.refreshPlayerUi();
			AudioService audioService = Audio545496.this.audioService;
			// Blink only when playing current playlist
			if (audioService != null && Audio545496.this.isPlayingPlaylist()) {
				if (AudioService.PlaybackState.Paused ==
					Audio545496.this.audioService.getState()) {
					if (blinkTimer != null) {
						Audio545496.this.blinkTimer.start();
					}
				}
			}
			if ((Audio545496.this.playlist != null) &&
				(Audio545496.this.audioService != null)) {
				Playlist listToPlay = Audio545496.this.audioService.getPlaylist();
				if (listToPlay == null || (listToPlay.size() == 0)) {
					Audio545496.this.audioService.setPlaylist(Audio545496.this.playlist);
					AudioService playlistService = Audio545496.this.audioService;
					playlistService.startPosition = 0;
					playlistService.setAutoResume(false);
				} else if (Audio545496.this.playlist.isSameAs(listToPlay)) {
					// Adopting the service's object means index and state changes made by the
					// service show in the list without copying.
					Audio545496.this.playlist = listToPlay;
					Audio545496.this.audioService.startPosition = 0;
					Audio545496.this.audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Audio545496.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(listToPlay);
					}
				}
				if (Audio545496.this.autoPlayTrackIndex >= 0) {
					int trackIndex = Audio545496.this.autoPlayTrackIndex;
					Audio545496.this.playTrack(trackIndex);
					Audio545496.this.autoPlayTrackIndex = -1;
					Audio545496.this.autoPlayFirst = false;
				} else if (Audio545496.this.autoPlayFirst) {
					Audio545496.this.playTrack(0);
					Audio545496.this.autoPlayFirst = false;
				}
			}
			Audio545496.this.updateShuffleIcon(Audio545496.this.getShuffleMode());
			Audio545496.this.updateRepeatIcon(Audio545496.this.getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			Audio545496.this.serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at CACHE_FILENAME and then calls mergeAndDelete with
	 * the per-activity cache file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder)serviceBinder;
			Audio545496.this.cacheService = (AudioCacheService)binder.serviceReference.get();
			Audio545496.this.cacheBound = true;
			Audio545496.this.cacheService.switchFile(Audio545496.CACHE_FILENAME);
			Audio545496.this.cacheService.mergeAndDelete("Audio545496_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio545496.this.cacheBound = false;
			// A pending cache request cannot outlive the connection.
			Audio545496.this.pendingLoader = null;
		}
	};

	/**
	 * Blinks the current time label while the player is paused. Paused starts it, and stopBlinking
	 * ends it with the label left visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			TextView currentTime = Audio545496.this.currentTimeView;
			if (currentTime != null) {
				// Each tick alternates the time label between hidden and visible. blinkState starts
				// false, so the first tick hides it.
				int visibility = View.INVISIBLE;
				if (Audio545496.this.blinkState) {
					visibility = View.VISIBLE;
				}
				currentTime.setVisibility(visibility);
				Audio545496.this.blinkState = !Audio545496.this.blinkState;
			}
		}
	});

	/**
	 * Lower-cases the activity type to build the event name audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Adds one entry per enabled action, each with the track index as item id and the action
	 * constant as group id, which onContextItemSelected decodes. A null playlist or an invalid
	 * index leaves the menu empty. Track info is offered only for a non-null item, and a null item
	 * gets the generic menu title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					int groupId = CONTEXT_MENU_TYPE_TRACK_INFO;
					menu.add(groupId, index,
						0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneEnabled && this.hasPhoneService()) {
					int groupId = CONTEXT_MENU_TYPE_RINGTONE;
					menu.add(groupId, index,
						0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationEnabled) {
					int groupId = CONTEXT_MENU_TYPE_NOTIFICATION_SOUND;
					menu.add(groupId, index,
						0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmEnabled) {
					int groupId = CONTEXT_MENU_TYPE_ALARM_SOUND;
					menu.add(groupId, index,
						0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled) {
					int groupId = CONTEXT_MENU_TYPE_SHARE_LINK;
					menu.add(groupId, index,
						0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Ringtone, notification and alarm first need the write-settings permission and then storage
	 * permission. Share builds its text with describeItem. Track info opens progress dialog 3,
	 * whose preparation fetches the metadata. Other groups are player and cache commands, and most
	 * of them return true even when they do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, as set up in
        // onCreateContextMenu. An id of -1 is not one of those entries.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        String toastMessage;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_TYPE_RINGTONE: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        int permission = PERMISSION_TYPE_RINGTONE;
                        this.saveWithPermission(permission, trackIndex);
                        return true;
                    } else {
                        int permission = PERMISSION_TYPE_RINGTONE;
                        this.requestWriteSettings(permission, trackIndex);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_TYPE_NOTIFICATION_SOUND: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        int permission = PERMISSION_TYPE_NOTIFICATION_SOUND;
                        this.saveWithPermission(permission, trackIndex);
                        return true;
                    } else {
                        int permission = PERMISSION_TYPE_NOTIFICATION_SOUND;
                        this.requestWriteSettings(permission, trackIndex);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_TYPE_ALARM_SOUND: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        int permission = PERMISSION_TYPE_ALARM_SOUND;
                        this.saveWithPermission(permission, trackIndex);
                        return true;
                    } else {
                        int permission = PERMISSION_TYPE_ALARM_SOUND;
                        this.requestWriteSettings(permission, trackIndex);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_TYPE_SHARE_LINK: {
                intent = null;
                if (this.shareEnabled) {
                    toastMessage = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = this.describeItem(audioItem);
                            if (text.length() == 0) {
                                String station = StationNames.getName(this, this.appLabelId);
                                text = this.getString(R.string.listening_to, station);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(SHARE_MIME_TYPE);
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toastMessage = this.getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastMessage = this.getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_TYPE_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        this.trackInfoItem = trackItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
                        // task for trackInfoItem.
                        this.showDialog(3);
                    }
                }
                return true;
            }
            default:
                // Player and cache commands
                boolean isCurrentTrack = false;
                switch (item.getGroupId()) {
                    case CONTEXT_MENU_SET_AS_CURRENT:
                    case CONTEXT_MENU_PLAY:
                        this.playTrack(trackIndex);
                        break;
                    case CONTEXT_MENU_PLAY_FROM_BEGINNING:
                        if (this.audioService != null && this.playlist != null) {
                            // A track is the current one only when the service holds this list and
                            // this index is its current index.
                            isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                            boolean changed = false;
                            // The current track is rewound in the player and its saved cache
                            // progress is reset. Any other track only has its cache progress
                            // reset, which needs the cache service.
                            if (isCurrentTrack) {
                                AudioService audioService = this.audioService;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    case CONTEXT_MENU_PLAY_AFTER_CACHE:
                        // Needs a downloadable, non-live item; otherwise nothing is done.
                        if (this.playlist == null) {
                            return true;
                        }
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLive()) {
                            // The play intent and the load intent each get their own request code
                            // from RequestCodes. PendingIntents with the same request code and
                            // equal intents would otherwise be the same object, and a later
                            // request would reuse an earlier one.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = this.playlist;
                            String currentTitle = audioItem.title;
                            intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", currentList.id);
                            }
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX", Audio545496_PlaylistManager.getActionPrefix());
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", currentTitle);
                            }
                            Intent loadIntent = Audio545496_PlaylistManager.createLoadIntent(this, REUSABLE_FILENAME);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The play PendingIntent goes to the bound cache service's download
                            // call, or, without that service, inside a DOWNLOAD intent with
                            // AUTOPLAY set to true.
                            PendingIntent servicePending = PendingIntent.getService(this, requestCode, intent, 0);
                            if (servicePending != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, servicePending);
                                } else {
                                    intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", servicePending);
                                    this.startService(intent);
                                }
                                break;
                            }
                            toastMessage = this.getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        return true;
                    // Queues a download without autoplay, through the bound service when there is
                    // one, else through a DOWNLOAD intent.
                    case CONTEXT_MENU_CACHE_TRACK:
                        if (this.playlist != null) {
                            AudioItem cacheItem = this.playlist.getItem(trackIndex);
                            if (cacheItem != null && cacheItem.isDownloadable()
                                    && !cacheItem.type.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.requestDownload(cacheItem.uri);
                                } else {
                                    intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    // Needs the bound cache service; without it nothing happens.
                    case CONTEXT_MENU_CACHE_TRACK_ALWAYS:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem keepItem = this.playlist.getItem(trackIndex);
                            if (keepItem != null) {
                                this.cacheService.keepCached(keepItem.uri);
                                return true;
                            }
                        }
                        return true;
                    // Removes the cached copy through the bound service, else through a DELETE
                    // intent.
                    case CONTEXT_MENU_UNCACHE_TRACK:
                        if (this.playlist != null) {
                            AudioItem uncacheItem = this.playlist.getItem(trackIndex);
                            if (uncacheItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteFromCache(uncacheItem.uri);
                                } else {
                                    intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", uncacheItem.uri);
                                    this.startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    // Pause and stop act only on the track the service is currently playing from
                    // this list.
                    case CONTEXT_MENU_PAUSE:
                        if (this.audioService != null && this.playlist != null) {
                            isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (isCurrentTrack) {
                            AudioService audioService = this.audioService;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        return true;
                    case CONTEXT_MENU_STOP:
                        if (this.audioService != null && this.playlist != null) {
                            isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (isCurrentTrack) {
                            AudioService audioService = this.audioService;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Only the play cases break out of the inner switch to here.
                Audio545496.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		final int trackIndex = position;
		this.playTrack(trackIndex);
		Audio545496.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index. If the adapter has an item at that index and the service
	 * is bound, it hands the list to the service and sends a play intent for the index. If the
	 * connection flag is not set, it also binds with the same intent and leaves the UI refresh to
	 * onServiceConnected; otherwise the UI refreshes at once.
	 */
	private void playTrack(final int trackIndex)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView must already be set, which onCreate does before any caller can reach this.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (selected != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			AudioService audioService = this.audioService;
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached view makes setTrackTitle look it up again.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlayerUi();
		}
	}

	/**
	 * Dialog 2 shows track info from the trackInfo fields. Dialog 3 is an indeterminate progress
	 * dialog shown while metadata loads. Cancelling dialog 3 cancels the task and removes the
	 * dialog, so it is built again with a fresh listener next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		DialogInterface.OnCancelListener onCancelListener = null;
		
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				Audio545496.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(Audio545496.this.trackInfoView);
				int buttonIds[] = { android.R.string.ok };
				DialogInterface.OnClickListener buttonHandlers[] = { new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						Audio545496.this.showingTrackInfo = false;
					}
				}};
				for (int i = 0; i < buttonIds.length; i++) {
					builder.setPositiveButton(buttonIds[i], buttonHandlers[i]);
				}
				onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio545496.this.showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(onCancelListener);
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				String description = this.getString(R.string.getting_track_info);
				progressDialog.setMessage(description);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio545496.this.trackInfoTask != null) {
							Audio545496.this.trackInfoTask.cancel(true);
							Audio545496.this.trackInfoTask = null;
							Audio545496.this.trackInfoItem = null;
							// removeDialog discards the managed dialog instead of only dismissing
							// it.
							Audio545496.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	/**
	 * For dialog 2 it fills each field. For dialog 3 it starts the matching metadata task: a
	 * stream task for live items whose uri differs from lastBadHtml, an asset task on an opened
	 * file descriptor for asset items, and a file task otherwise. With no trackInfoItem it posts a
	 * ClearDialogRunnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2: {
				// Fields are filled only while showingTrackInfo is set, which showTrackInfo does
				// before showDialog(2).
				if (this.showingTrackInfo) {
					View trackInfoView = this.trackInfoView;
					if (trackInfoView != null) {
						TextView textView = trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							String infoTitle = this.trackInfoTitle;
							// A null or empty title shows the track_has_no_title text.
							if (infoTitle == null || infoTitle.length() <= 0) {
								String message = this.getString(R.string.track_has_no_title);
								infoTitle = message;
							}
							textView.setText(infoTitle);
						}
						View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
						View lineView = this.trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
						// A missing or empty field hides its heading, divider line and text. Otherwise
						// all three are shown.
						if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						} else {
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(this.trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						headerView = this.trackInfoView.findViewById(R.id.album_heading);
						lineView = this.trackInfoView.findViewById(R.id.album_line);
						TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
						if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						} else {
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(this.trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						headerView = this.trackInfoView.findViewById(R.id.year_heading);
						lineView = this.trackInfoView.findViewById(R.id.year_line);
						TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
						if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						} else {
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(this.trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutCastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
						if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
							if (headerView != null) {
								headerView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (shoutCastView != null) {
								shoutCastView.setVisibility(View.GONE);
							}
						} else {
							if (headerView != null) {
								headerView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (shoutCastView != null) {
								shoutCastView.setText(this.trackInfoShoutcast);
								shoutCastView.setVisibility(View.VISIBLE);
							}
						}
						View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = this.trackInfoView.findViewById(R.id.description_text);
						if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(this.trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the dialog has laid out the
									// new text; ScrollView clamps scrollTo to the content height
									// it has at that moment.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, Audio545496.this.trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;
			}
			case 3: {
				if (this.trackInfoItem != null) {
					if (this.trackInfoItem.type.isLive()) {
						if (this.isNewHtml(this.trackInfoItem.uri)) {
							AudioItem trackItem = this.trackInfoItem;
							StreamInfoCallback callback = new StreamInfoCallback(this, trackItem);
							StreamMetadataTask streamTask = new StreamMetadataTask(callback);
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[] { trackItem.uri });
						} else {
							AudioItem trackItem = this.trackInfoItem;
							StreamMetadata metadata = StreamMetadata.empty();
							this.showTrackInfo(trackItem, metadata);
						}
					} else {
						AudioItem trackItem = this.trackInfoItem;
						FileInfoCallback callback = new FileInfoCallback(this, trackItem);
						if (trackItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							this.trackInfoTask = assetTask;
							try {
								String url = trackItem.uri;
								// Asset paths are relative to the playlist folder when it has one;
								// with folder music and uri a.mp3 the asset opened is music/a.mp3.
								if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
									url = this.playlist.folder + "/" + url;
								}
								AssetFileDescriptor fileDescriptor = this.getAssets().openFd(url);
								assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
							} catch (IOException ioe) {
								ioe.printStackTrace();
								this.trackInfoTask = null;
								this.trackInfoItem = null;
								if (handler != null) {
									showTrackInfo(trackItem, StreamMetadata.empty());
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							this.trackInfoTask = fileTask;
							fileTask.execute(new String[] { trackItem.uri });
						}
					}
				} else if (handler != null) {
					handler.post(new ClearDialogRunnable(this));
				}
				break;
			}
		}
	}
	
	/**
	 * Runs when metadata is ready or unavailable. It clears the task state, then on the handler
	 * replaces the progress dialog with the info dialog. Non-empty metadata adds the stream's song
	 * title under the item title after a blank line and builds a status block with online state,
	 * listeners and bitrate. Artist, album and year are always emptied, and the description comes
	 * from the item.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final StreamMetadata metadata)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio545496.this.removeDialog(3);
					String shoutcastText;
					// StreamMetadata.empty() is compared by identity, so only the object it
					// returns counts as no metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String streamTitle = metadata.getSongTitle();
						if (streamTitle.length() > 0) {
							Audio545496.this.trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + streamTitle;
						} else {
							Audio545496.this.trackInfoTitle = trackInfoItem.title;
						}
						shoutcastText =
							Audio545496.this.getString(metadata.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator
							+ Audio545496.this.getString(R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
							+ Audio545496.this.getString(R.string.metadata_peak_listeners,
								Integer.valueOf(metadata.peakListeners)) + lineSeparator
							+ Audio545496.this.getString(R.string.metadata_max_listeners,
								Integer.valueOf(metadata.maxListeners)) + lineSeparator
							+ Audio545496.this.getString(R.string.metadata_bitrate,
								Integer.valueOf(metadata.bitrate));
					} else {
						Audio545496.this.trackInfoTitle = trackInfoItem.title;
						shoutcastText = "";
					}
					Audio545496.this.trackInfoShoutcast = shoutcastText;
					Audio545496.this.trackInfoArtist = "";
					Audio545496.this.trackInfoAlbum = "";
					Audio545496.this.trackInfoYear = "";
					Audio545496.this.trackInfoDescription = trackInfoItem.description;
					Audio545496.this.trackInfoScrollY = 0;
					Audio545496.this.showingTrackInfo = true;
					Audio545496.this.showDialog(2);
					Audio545496.this.isNewHtml(trackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * On return from the write-settings screen, a pending request continues to the storage
	 * permission step if the permission now holds; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode) {
			case CHILD_ACTIVITY_STORAGE_DEVICE: {
				if (this.canWriteSettings()) {
					if (this.pendingPermissionType != -1 &&
						this.pendingTrackIndex != -1) {
						this.saveWithPermission(this.pendingPermissionType, this.pendingTrackIndex);
					}
				} else {
					this.pendingPermissionType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Saves the track info dialog contents, its scroll offset read from the live ScrollView, the
	 * refresh flags and the status text; onCreate reads the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, so onCreate can tell a running fetch from a
		// finished one.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				this.trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService unless it is already bound or binding, and registers the three local
	 * broadcast receivers, each only if it is not yet registered. onStop undoes all of this.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Service broadcasts; the receiver drops them unless the service plays this list.
		if (null == this.audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		if (null == this.ringtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		
		if (null == this.playlistReceiver) {
			IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		
		// If the service is not connected yet, this shows the reset state, and onServiceConnected
		// refreshes again.
		this.refreshPlayerUi();
	}
	
	// Broadcasts received by activity

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns service broadcasts into UI changes. State changes update the buttons, seek bar,
	 * blinking and rows. Now-playing text and errors set the title. Position updates move the seek
	 * bar. Every broadcast is dropped while the service plays another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Ignore everything if not playing current playlist
			if (!Audio545496.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
				intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws on null or on
				// an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (Audio545496.this.audioService != null) {
						Audio545496.this.setTrackTitle(Audio545496.this.audioService.getNowPlayingText());
					}
					Audio545496.this.updatePlayPauseButtons(true);
					Audio545496.this.stopBlinking();
					if (Audio545496.this.seekBar != null) {
						Audio545496.this.seekBar.setProgress(0);
					}
					Audio545496.this.setCurrentTime("0:00");
					break;
				case Stopped:
					if (Audio545496.this.seekBar == null) {
						Audio545496.this.seekBar = Audio545496.this.findViewById(R.id.seekbar);
					}
					if (Audio545496.this.seekBar != null) {
						Audio545496.this.seekBar.setProgress(0);
					}
					Audio545496.this.setCurrentTime("0:00");
					Audio545496.this.updatePlayPauseButtons(false);
					Audio545496.this.stopBlinking();
					// Don't overwrite stream error message
					if (Audio545496.this.statusText != null) {
						String noTrack = Audio545496.this.getString(R.string.no_track);
						if (!Audio545496.this.statusText.equals(noTrack)) {
							Audio545496.this.setTrackTitle("");
						}
					}
					break;
				case Playing:
					Audio545496.this.refreshPlayerUi();
					Audio545496.this.updatePlayPauseButtons(true);
					Audio545496.this.stopBlinking();
					break;
				case Paused:
					Audio545496.this.updatePlayPauseButtons(false);
					if (Audio545496.this.blinkTimer != null) {
						Audio545496.this.blinkTimer.start();
					}
					break;
				default:
					break;
				}
				// Force visual state update
				RecyclerView.Adapter adapter = Audio545496.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String audioString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text that arrives while the player is
				// stopped is blanked unless the title currently shows no_track.
				if (audioString == null || audioString.length() == 0) {
					audioString = Audio545496.this.getString(R.string.no_track);
				} else {
					if (Audio545496.this.audioService != null) {
						if (Audio545496.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Audio545496.this.statusText != null) {
								String noTrack = Audio545496.this.getString(R.string.no_track);
								if (!Audio545496.this.statusText.equals(noTrack)) {
									audioString = "";
								}
							}
						}
					}
				}
				Audio545496.this.setTrackTitle(audioString);
			} else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio545496.this.seekBar != null) {
					int position = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
					Audio545496.this.seekBar.setProgress(position);
					String currentTime = TimeFormat.format(position);
					Audio545496.this.setCurrentTime(currentTime);
				}
			} else if (!"com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. refreshPlayerUi then leaves it in place,
				// since it only overwrites a null or no_track title.
				String message = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio545496.this.setTrackTitle(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String ringtoneSetAction = "com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET";
			if (!ringtoneSetAction.equals(action)) {
				String errorAction = "com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR";
				errorAction.equals(action);
			}
		}
	}
	
	/**
	 * Handles the manager's replies. Loaded and expanded lists become the activity's playlist with
	 * the persisted modes, are synced to the service and are shown. A failed load falls back to
	 * expanding, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the list to the service only if it had none or the same one
				boolean updateService = true;
				// Decided before this.playlist is replaced, so it compares the service's list with
				// the old activity list. The service is updated only when it has no list or
				// already holds this playlist.
				if (Audio545496.this.audioService == null
						|| Audio545496.this.audioService.getPlaylist() != null
						&& !Audio545496.this.audioService.getPlaylist().isSameAs(Audio545496.this.playlist)) {
					updateService = false;
				}
				RepeatMode currentRepeatMode = Audio545496.this.getRepeatMode();
				ShuffleMode currentShuffleMode = Audio545496.this.getShuffleMode();
				Playlist loadedList = Audio545496_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Audio545496.this.playlist = loadedList;
					Audio545496.this.playlist.repeatMode = currentRepeatMode;
					Audio545496.this.playlist.shuffleMode = currentShuffleMode;
					Audio545496.this.syncServicePlaylist(Audio545496.this.playlist);
					Audio545496.this.refreshList();
					Audio545496.this.updateShuffleIcon(Audio545496.this.getShuffleMode());
					Audio545496.this.updateRepeatIcon(Audio545496.this.getRepeatMode());
					// A loaded list is written back at once; expandPlaylist instead asks for
					// saving through SAVE_AFTER_EXPANDING.
					Audio545496.this.savePlaylist();
					if (updateService) {
						Audio545496.this.audioService.setPlaylist(Audio545496.this.playlist);
						Audio545496.this.audioService.startPosition = 0;
					}
					Audio545496.this.refreshPlayerUi();
					if (Audio545496.this.audioService != null && Audio545496.this.isPlayingPlaylist()
							&& Audio545496.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio545496.this.blinkTimer != null) {
							Audio545496.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				Audio545496.this.expandPlaylist();
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (Audio545496.this.audioService == null
						|| Audio545496.this.audioService.getPlaylist() != null
						&& !Audio545496.this.audioService.getPlaylist().isSameAs(Audio545496.this.playlist)) {
					updateService = false;
				}
				RepeatMode currentRepeatMode = Audio545496.this.getRepeatMode();
				ShuffleMode currentShuffleMode = Audio545496.this.getShuffleMode();
				Playlist expandedList = Audio545496_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					Audio545496.this.playlist = expandedList;
					Audio545496.this.playlist.repeatMode = currentRepeatMode;
					Audio545496.this.playlist.shuffleMode = currentShuffleMode;
					Audio545496.this.syncServicePlaylist(Audio545496.this.playlist);
					Audio545496.this.refreshList();
					Audio545496.this.updateShuffleIcon(Audio545496.this.getShuffleMode());
					Audio545496.this.updateRepeatIcon(Audio545496.this.getRepeatMode());
					if (updateService) {
						Audio545496.this.audioService.setPlaylist(Audio545496.this.playlist);
						Audio545496.this.audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no list came back.
				Audio545496.this.stopRefreshProgress();
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.Torravel.DjLaguDayakHaning.Audio545496.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// otherwise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							Audio545496.this.stopRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with the stored files and the player state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Walks each playlist item the cache service knows and repairs its record. A downloaded
		 * flag with no file on available storage is cleared, and a DOWNLOADED state sets the flag
		 * if the file is present, else resets to NONE. With the audio service, queued items are
		 * requested when auto-download is allowed, stale PLAYING or STREAMING marks become
		 * STOPPED, and the current item takes STREAMING, PLAYING or PAUSED from the player. The
		 * result tells whether any record changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Audio545496 activity = Audio545496.this;
			Playlist currentList = activity.playlist;
			boolean changed = false;
			if (currentList != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list is playing, an empty item is used as the match, so no
					// track counts as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							boolean isCurrent = trackItem.matches(currentItem);
							if (activity.cacheService.isKnown(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
										activity.cacheService.requestDownload(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped player leaves the current item's state as it
										// is.
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							if (activity.cacheService.isKnown(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only if a record changed and the task was not cancelled meanwhile.
			if (!isCancelled() && changed && Audio545496.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Audio545496.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding it. It then
	 * cancels the cache task, unbinds the service, unregisters all receivers and clears cached
	 * views, undoing onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Audio545496_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			// Resetting serviceBinding lets the next onStart bind again.
			this.serviceBinding = false;
		}
		
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up afresh after a restart.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The list position is saved on every pause, so refreshList can scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		this.saveListPosition();
		this.retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is kept across a configuration change; onPause clears the mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch and drops the service reference before the base class tears
		// down.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		// For an expandable playlist, resets ads and continues from the manager's last recorded
		// status. EXPANDED rebuilds the list; SAVED reloads the file, accepting up to one day
		// (86,400,000 ms) of age. Other statuses do nothing.
		super.onRestart();

		if (!this.playlistExpandable) {
			return;
		}

		AdManager.reset();
		PlaylistStatus status = Audio545496_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			this.expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			long oneDayMs = 1000 * 60 * 60 * 24;
			this.loadPlaylist(oneDayMs);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int background)
	{
		// -1 means no swatch color, so the controls background is left unchanged.
		if (primary != -1) {
			this.toolbarColor = primary;
			LinearLayout layout = this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		// The swatch background color becomes the new primary tint, or the theme's primary color
		// when it is -1.
		this.applyColors(background);
	}

	/**
	 * With -1 the primary color comes from the toolbar theme, and the old value stays if there is
	 * no theme. The secondary color starts equal to primary and is derived from the toolbar theme
	 * when one exists. Primary tints the transport buttons, the title and the times; secondary
	 * tints the shuffle and repeat indicators, which their update methods later retint by mode.
	 */
	private void applyColors(int primary)
	{
		if (primary == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = primary;
			}
		} else {
			this.primaryColor = primary;
		}
		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int textColor = this.primaryColor;
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		
		ImageView playButton = this.findViewById(R.id.play);
		if (playButton != null) {
			int color = this.primaryColor;
			playButton.setColorFilter(color, Mode.SRC_IN);
		}
		playButton = this.findViewById(R.id.pause);
		if (playButton != null) {
			int color = this.primaryColor;
			playButton.setColorFilter(color, Mode.SRC_IN);
		}
		TextView trackTitle = this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			int color = this.primaryColor;
			trackTitle.setTextColor(color);
		}
		TextView currentTime = this.findViewById(R.id.time_current);
		if (currentTime != null) {
			int color = this.primaryColor;
			currentTime.setTextColor(color);
		}
		playButton = this.findViewById(R.id.prev);
		if (playButton != null) {
			int color = this.primaryColor;
			playButton.setColorFilter(color, Mode.SRC_IN);
		}
		playButton = this.findViewById(R.id.next);
		if (playButton != null) {
			int color = this.primaryColor;
			playButton.setColorFilter(color, Mode.SRC_IN);
		}
		ImageView indicatorButton = this.findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			int colorFilter = this.secondaryColor;
			indicatorButton.setColorFilter(colorFilter, Mode.SRC_IN);
		}
		indicatorButton = this.findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			int colorFilter = this.secondaryColor;
			indicatorButton.setColorFilter(colorFilter, Mode.SRC_IN);
		}
		TextView totalTime = this.findViewById(R.id.time_total);
		if (totalTime != null) {
			int color = this.primaryColor;
			totalTime.setTextColor(color);
		}
	}
	
	/**
	 * Reuses one Toast, so quick repeated toggles replace the text shown instead of queueing
	 * several toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
}
