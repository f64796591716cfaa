/*
 * Runs one audio player screen: it lists a playlist in a RecyclerView, binds to AudioService to
 * play it, and mirrors the service's state from local broadcasts, but only while the service holds
 * this screen's list. The list is either built at once from four resource arrays, or loaded and
 * expanded by Audio551918_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver handles by swapping in the new list, syncing it into the service and
 * refreshing the adapter. Shuffle and repeat modes live in shared preferences and are copied into
 * both the local and the service playlist. The binding and receivers are set up in onStart and
 * released in onStop. Context-menu actions are coded by group id: ringtone requests pass through a
 * write-settings step and then a storage-permission step, track info goes through managed dialog 3
 * and then dialog 2, and cache actions go to AudioCacheService.
 */
package com.Torravel.DjLaguDayakHaning;

import android.Manifest;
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
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

public class Audio551918 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from here.
	 */
	private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
	private static boolean analyticsEnabled = true;
	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getStationId, and the share
	 * actions later pass it to StationNames.getName when they have no other text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Tint for the main controls and for an active shuffle or repeat indicator; applyThemeColors
	 * overwrites this default.
	 */
	private int controlColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and repeat when they are off; applyThemeColors derives it from
	 * controlColor.
	 */
	private int indicatorColor = 0xDFFFFFFF;
	/**
	 * The track-info fields are filled by showTrackInfo or InfoFallbackRunnable, kept across
	 * recreation by onSaveInstanceState and onCreate, and read by onPrepareDialog for dialog 2.
	 */
	String infoYear, infoShoutcast, infoDescription;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	/**
	 * Scroll offset of the info dialog's scroll view; it is captured on save and reapplied by a
	 * posted scrollTo once the description is laid out.
	 */
	int infoScrollY;
	/**
	 * True while dialog 2 should be showing; its OK button and cancel clear it, and onCreate uses
	 * it to pick the playlist load age.
	 */
	boolean showingTrackInfo = false;
	/**
	 * True when the track list must come from the playlist manager rather than straight from
	 * resources; it controls the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private AudioService service;
	private boolean serviceBound = false;
	/**
	 * Set while a bind is in flight so a second onStart does not bind again before
	 * onServiceConnected runs; onStop clears it together with serviceBound.
	 */
	private boolean serviceStarting = false;
	private boolean autoPlayFirst, cacheBound;
	/**
	 * One Toast is reused so that a quick run of mode changes replaces the text instead of
	 * stacking messages.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private PendingCacheRequest cacheObserver;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshSpinning asks for the refresh spinner to start once the menu item exists;
	 * needRefreshAction decides whether the refresh item is kept in the menu.
	 */
	private boolean refreshSpinning, needRefreshAction;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;
	private boolean blinkState = false;
	/**
	 * A pending ringtone request: permissionRequestCode is 1, 2 or 3 for ringtone, notification or
	 * alarm, and ringtoneType holds the playlist index of the chosen item. Both are -1 when
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int ringtoneType = -1;
	private Playlist playlist;
	/**
	 * The item whose metadata is being fetched and the task doing it; pendingItem is parcelled on
	 * save so the fetch can start again after recreation.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	private CacheSyncTask cacheTask;
	private AudioCacheService cacheService;
	/**
	 * Uri of the last stream whose metadata request failed; isNewBadHtml uses it so the same
	 * stream is not requested again.
	 */
	volatile String lastBadHtml;
	private TextView titleView, currentTimeView, totalTimeView;
	private String statusText; // last text shown in the track title view
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	/**
	 * Created with the no-argument constructor, so it is tied to the looper of the thread building
	 * the activity and its posts run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private View infoView;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none;
	 * onServiceConnected or updateAdapter uses it once and then resets it.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Each time the timer fires, the current-time label toggles between visible and invisible,
	 * which makes it blink while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
    	public void run () {
    		if (currentTimeView != null) {
    			currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
    			blinkState = ! blinkState;
    		}
    	}
    });
    
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service, and get() may give null; the code below
			// and elsewhere checks service for null before use.
			service = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

	        // Controls are refreshed before the playlist is reconciled, so the screen first shows
	        // whatever the service already holds.
	        updateControls();
	        // A paused service on our playlist blinks the current time.
	        if (service != null && isOurPlaylistActive()) {
	            if (service.getState() == AudioService.PlaybackState.Paused) {
	            	if (blinker != null) {
	            		blinker.start();
	            	}
	            }
	        }

	        if (playlist != null && service != null) {
	        	Playlist servicePlaylist = service.getPlaylist();
	        	// An empty service gets this screen's list. If the service already holds the same
	        	// list, this screen adopts the service's instance so both share one current index
	        	// and state, and the adapter is pointed at it. Any other list is left playing.
	        	if (servicePlaylist == null || servicePlaylist.size() == 0) {
	        		service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setAutoResume(false);
	        	}
	        	else if (playlist.isSameAs(servicePlaylist)) {
	        		playlist = servicePlaylist;
					service.startPosition = 0;
					service.setAutoResume(false);
	        		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.setPlaylist(servicePlaylist);
	        		}
	        	}

	        	// An explicit track index wins over autoPlayFirst, and both are cleared so a later
	        	// rebind does not restart playback.
	        	if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
	        	}
	        	else if (autoPlayFirst) {
	        		playTrack(0);
	        		autoPlayFirst = false;
	        	}
	        }

	        updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};
    
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Runs on every connect, in this order: the service is given the shared cache file
			// name first and then the per-screen file name.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio551918_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Dropping cacheObserver along with the flag keeps no observer tied to a service that
			// is gone.
			cacheObserver = null;
		}
	};
    
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service holds this screen's playlist, so
			// playback started from another list never changes this screen's controls.
			if (! isOurPlaylistActive()) {
				return;
			}
			
			if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
				intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
				
				// Enum valueOf throws IllegalArgumentException for a name that is not a constant
				// and NullPointerException when the extra is missing.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Stopped:
					// The seek bar may not have been located yet when a Stopped broadcast comes
					// first, so it is looked up here before it is reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					// startTitleBlink stops the blinker and shows the time label, which ends any
					// paused blink.
					startTitleBlink();

					// The title is blanked after a stop, unless it already reads "no track", which
					// stays on screen.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					startTitleBlink();
					break;
				case Preparing:
					if (service != null) {
						// Preparing shows the now-playing text and the pause button at once,
						// before any position updates arrive.
						setTrackTitle(service.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					startTitleBlink();
					
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				case Paused:
					updatePlayPauseButtons(false);
					
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				
				// Rows are redrawn so the list's per-track state follows the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
        		// Position updates are dropped until the seek bar has been found by updateControls
        		// or a Stopped broadcast.
        		if (seekBar != null) {
            		int pos = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(pos);
            		setCurrentTime(TimeFormat.format(pos));
        		}
			}
			else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
				
			    // Empty text becomes "no track". Non-empty text is blanked when the service is
			    // stopped and the title does not read "no track"; for example, a stopped service
			    // sending "Song A" after the title was cleared leaves it blank.
			    if (nowPlayingText == null || nowPlayingText.length() == 0) {
			    	nowPlayingText = getString(R.string.no_track);
			    }
			    else if (service != null && service.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
		    		nowPlayingText = "";
				}
			    
				setTrackTitle(nowPlayingText);
			}
			else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
				
				// A null message leaves the current title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action)) {
				
			}
    	}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service is already playing our playlist, keep playing it when we update.
				boolean keepPlaying = service != null && 
						(service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

				// Remember this station's current shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the result through a static slot rather than in the
				// broadcast; a null result leaves the current list in place.
				Playlist newPlaylist = Audio551918_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The new list is given to synchronize before the adapter sees it, so a track
					// the service is playing keeps its place in the new list.
					synchronize(playlist);

	        		updateAdapter();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
					// Only the load path saves here; the expand request asks the manager to save
					// after expanding.
					savePlaylist();
					
					// When the service was playing this screen's list, or had none, it is handed
					// the new instance even if synchronize returned early.
					if (keepPlaying) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}

		        	updateControls();
			        if (service != null && isOurPlaylistActive()) {
			            if (service.getState() == AudioService.PlaybackState.Paused) {
			            	if (blinker != null) {
			            		blinker.start();
			            	}
			            }
			        }
				}
			}
			else if ("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the service is already playing our playlist, keep playing it when we update.
				boolean keepPlaying = service != null && 
						(service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist));

				// Remember this station's current shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio551918_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					synchronize(playlist);

					updateAdapter();
	        		updateShuffleIndicator(getShuffleMode());
	        		updateRepeatIndicator(getRepeatMode());
					
					if (keepPlaying) {
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}
				
				// The spinner stops whether or not a list came back.
				stopRefreshAnimation();
			}
			else if ("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					// valueOf throws for a status name that is not a constant; only
					// ERROR_EXPANDING needs action, to stop the spinner that expandPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
    	}
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there. Any
     * other button or a cancel clears the pending request.
     */
    private void ensureWriteSettingsPermission (final int requestCode, final int itemIndex) {
		permissionRequestCode = requestCode;
    	ringtoneType = itemIndex;

    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
					startActivityForResult(intent, 50);
					return;
				default:
					permissionRequestCode = -1;
					ringtoneType = -1;
					return;
				}
			}
	    }, new DialogInterface.OnCancelListener() {
	    	@Override
	    	public void onCancel (DialogInterface dialog) {
				permissionRequestCode = -1;
		    	ringtoneType = -1;
	    	}
	    });
	}
    
    /**
     * Stores the pending request. Without storage permission it asks the user, with an explanation
     * dialog first when the platform advises one; the answer arrives in
     * onRequestPermissionsResult. With permission already granted, it sets the sound at once and
     * clears the pending request.
     */
    private void ensureStoragePermission (final int requestCode, final int itemIndex) {
		permissionRequestCode = requestCode;
    	ringtoneType = itemIndex;
    	
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        	// Should we show an explanation?
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        		// Show an explanation first; the permission is requested once the user confirms.
        		showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick (DialogInterface dialog, int which) {
    					switch (which) {
    					case DialogInterface.BUTTON_POSITIVE:
    						// The stored permissionRequestCode is used as the request code so
    						// onRequestPermissionsResult can map it to a ringtone type.
    						ActivityCompat.requestPermissions(Audio551918.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
    						break;
    					default:
    						permissionRequestCode = -1;
    						ringtoneType = -1;
    						break;
    					}
    				}
        	    }, new DialogInterface.OnCancelListener() {
        	    	@Override
        	    	public void onCancel (DialogInterface dialog) {
        				permissionRequestCode = -1;
        		    	ringtoneType = -1;
        	    	}
        	    });
        	} else {
            	// No explanation needed, we can request the permission.
        		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        	}
    	} else {
    		// Permission has already been granted
    		switch(requestCode) {
    		// Request codes match the context-menu group ids: 1 maps to TYPE_RINGTONE, 2 to
    		// TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code sets nothing.
    		case 1:
    			setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2:
    			setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:
    			setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
    			break;
    		}
    		
			permissionRequestCode = -1;
			ringtoneType = -1;
    	}
	}

    /**
     * Called from metadata task callbacks and from onPrepareDialog. It clears the pending fetch at
     * once, then on the UI thread closes the progress dialog 3, fills the info fields and opens
     * dialog 2.
     */
    private void showTrackInfo (final AudioItem item, final StreamMetadata metadata) {
    	pendingTask = null;
    	pendingItem = null;
		
		if (uiHandler != null) {
	        uiHandler.post (new Runnable() {
	        	@Override
	        	public void run () {
	        		removeDialog(3);
	        		
	    			String metadataText = "";
	    			
	    			// Metadata is compared by reference with StreamMetadata.empty(), which
	    			// onPrepareDialog passes for a stream known to fail; that case shows only the
	    			// title and description.
	    			if (metadata != null && metadata != StreamMetadata.empty()) {
	    				String systemNewline = System.getProperty("line.separator");
	    				
	    				trackInfoTitle = item.title;
	    				String trackTitle = metadata.getSongTitle();
	    				// The song title goes under the item title after a blank line, for example
	    				// "My Station", two line separators, then "Song A".
	    				if (trackTitle.length() > 0) {
	    					trackInfoTitle += systemNewline;
	    					trackInfoTitle += systemNewline;
	    					trackInfoTitle += trackTitle;
	    				}

	    				// A non-zero status is shown as online, zero as offline; listener counts
	    				// and bitrate follow, one per line.
	    				metadataText += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
	    				metadataText += systemNewline;
	    				metadataText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
	    				metadataText += systemNewline;
	    				metadataText += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
	    				metadataText += systemNewline;
	    				metadataText += getString(R.string.metadata_max_listeners, metadata.maxListeners);
	    				metadataText += systemNewline;
	    				metadataText += getString(R.string.metadata_bitrate, metadata.bitrate);
	    			}
	    			else {
	    				trackInfoTitle = item.title;
	    			}
	    			
	    			infoShoutcast = metadataText;
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			infoYear = "";
	    			infoDescription = item.description;
	    			infoScrollY = 0;

	    			showingTrackInfo = true;
        			showDialog(2);

	    			isNewBadHtml(item.uri);
	        	}
	        });
    	}
    }
    
    /**
     * Used when an asset cannot be opened for metadata: it still shows dialog 2, with only the
     * item's title and description.
     */
    private class InfoFallbackRunnable implements Runnable {
    	AudioItem item;

    	public InfoFallbackRunnable (final AudioItem anItem) {
    		item = anItem;
    	}
    	
		@Override
		public void run () {
    		removeDialog(3);
    		
    		trackInfoTitle = item.title;
    		trackInfoArtist = "";
    		trackInfoAlbum = "";
    		infoYear = "";
    		infoShoutcast = "";
    		infoDescription = item.description;
    		infoScrollY = 0;
    		
    		showingTrackInfo = true;
    		showDialog(2);
		}
    }
    
    /**
     * Posted when dialog 3 is prepared with no pending item, so the progress dialog closes instead
     * of spinning forever.
     */
    private class DismissInfoRunnable implements Runnable {
		@Override
		public void run () {
			removeDialog(3);
		}
    }
	
	/**
	 * Callback for file and asset metadata; any result goes to showTrackInfo.
	 */
	private class FileInfoCallback implements StreamMetadataTask.DialogListener {
		private AudioItem item;

		public FileInfoCallback (final AudioItem anItem) {
			item = anItem;
		}
		
        @Override
    	public void onResult (StreamMetadata result) {
    		showTrackInfo(item, result);
        }
	}

	/**
	 * Callback for live-stream metadata; on REQUEST_FAILED or BAD_PAGE it records the uri so later
	 * info requests for that stream skip the network.
	 */
	private class StreamInfoCallback implements StreamMetadataTask.DialogListener {
		private AudioItem item;

		public StreamInfoCallback (final AudioItem anItem) {
			item = anItem;
		}
		
        @Override
    	public void onResult (StreamMetadata result) {
    		showTrackInfo(item, result);
        }

        @Override
    	public void onError (String uri, int code) {
    		if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
    			lastBadHtml = uri;
    		}
        }
	}

	/**
	 * True for a non-null uri that differs from the last failed one; with lastBadHtml null, any
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml (final String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}
	
	/**
	 * The playlist is put into the manager's static slot before the SAVE command starts, since the
	 * manager reads the list from there, not from the intent.
	 */
	private void savePlaylist () {
		Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.action.SAVE", null, this, Audio551918_PlaylistManager.class);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551918_playlist.json");
		Audio551918_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The age limit goes to the manager with the file name; the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist (final long maxAge) {
		Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.action.LOAD", null, this, Audio551918_PlaylistManager.class);
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551918_playlist.json");
		intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void updatePlayPauseButtons (final boolean playing) {
		// Pause is shown only when playing and the service holds this screen's list, so playback
		// of another list shows Play here.
		boolean pause = playing && isOurPlaylistActive();

    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null) {
	    	if (pause) {
	    		playButton.setVisibility(View.GONE);
	    	}
	    	else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
    	}

    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null) {
	    	if (pause) {
	    		pauseButton.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
    	}
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf returns a constant or throws, so
	 * the playlist, service and SEQUENTIAL fallbacks apply only when no preferences object comes
	 * back.
	 */
	private Playlist.ShuffleMode getShuffleMode () {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode sm = null;

		if (settings != null) {
			sm = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (sm  == null) {
			if (playlist != null) {
				sm = playlist.shuffleMode;
			}
			else if (service != null) {
				sm = service.getShuffleMode();
			}
			else {
				sm = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return sm;
	}
	
	/**
	 * SEQUENTIAL, and any other mode, restores the shuffle icon with the inactive tint; SHUFFLE
	 * keeps the icon and uses the active tint.
	 */
	private void updateShuffleIndicator (final Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The local list is shuffled first. The service's list is shuffled only when its order differs
	 * from the local one, so when both are the same instance, as after onServiceConnected adopts
	 * the service's list, it is not shuffled a second time.
	 */
	private void setShuffleMode (final Playlist.ShuffleMode mode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		// The mode goes into the shared audio preferences file, and getShuffleMode reads it back
		// from there on every call.
		SharedPreferences settings = getPrefs();
		
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * One preferences file named for the audio activity holds PLAYLIST_MODE and REPEAT_MODE;
	 * getPreferences, used for the list position, is a separate per-activity file.
	 */
	private SharedPreferences getPrefs () {
		return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default; as in getShuffleMode, the fallbacks apply only
	 * when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode rm = null;

		if (settings != null) {
			rm = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (rm  == null) {
			if (playlist != null) {
				rm = playlist.repeatMode;
			}
			else if (service != null) {
				rm = service.getRepeatMode();
			}
			else {
				rm = Playlist.RepeatMode.OFF;
			}
		}
		
		return rm;
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIndicator (final Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (repeatImage != null) {
			switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The service is told first so the change reaches playback in progress; then the local list,
	 * the indicator and preferences follow, and a toast only when a message is given.
	 */
	private void setRepeatMode (final Playlist.RepeatMode mode, final String toastMessage) {
		if (service != null) {
			service.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences settings = getPrefs();
		
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Null or empty messages are ignored; otherwise the single shared Toast gets the new text and
	 * is shown again.
	 */
	private void showToast (final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
				
		    if (toast != null) {
		    	toast.setText(message);
		    	toast.show();
		    }
		}
	}
	
	/**
	 * With -1 the control colour is the toolbar theme's primary colour; if no toolbar theme
	 * resolves, the current value is kept. The indicator colour is the theme's secondary colour
	 * computed from it; with no theme, the two colours match, for example both 0xFF112233 when
	 * 0xFF112233 is passed.
	 */
	private void applyThemeColors (final int newColor) {
		if (newColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		}
		else {
			controlColor = newColor;
		}

		indicatorColor = controlColor;
		
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), controlColor);
		}
		
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * statusText is recorded even when the view is not found, because saved state and several
	 * checks compare against the last title that was asked for.
	 */
	private void setTrackTitle (final String newTrackTitle) {
		statusText = newTrackTitle;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(newTrackTitle);
		}
	}
	
	private void setCurrentTime (final String newCurrentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(newCurrentTime);
		}
	}
	
	private void setTotalTime (final String newTotalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(newTotalTime);
		}
	}
	
	/**
	 * The skeleton list, built without fromResources, goes into the manager's slot, and the
	 * resource array ids travel in the intent for the manager to expand. SAVE_AFTER_EXPANDING
	 * makes the manager save the result, and the refresh spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551918_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.fileKey = "Audio551918/playlist_987199_245788_551918";
		builder.source = Playlist.PlaylistMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio551918_PlaylistManager.setCurrentPlaylist(builder.build());
		
    	intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551918_track_files);
    	intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551918_track_titles);
    	intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551918_track_descriptions);
    	intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551918_track_types);
    	intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551918_playlist.json");
    	intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its list, restores the first visible row
	 * saved by savePlaybackState, and serves one pending auto-play request when the service is
	 * bound.
	 */
	private void updateAdapter () {
		if (recyclerView == null) {
			return;
		}
		
	    if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551918));
	    }
	    else {
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	if (adapter != null) {
				adapter.setPlaylist(playlist);
	    	}
	    }

	    // "listIndex" is the position savePlaybackState stored in onPause or before a refresh; it
	    // defaults to row 0.
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    
	    if (prefs != null) {
	    	int firstVisibleItem = prefs.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(firstVisibleItem);
	    	}
	    }
	    
	    if (playlist != null && service != null) {
	    	boolean keepPlaying = false;
	    	
	        // Auto play starts only when the service is stopped, or is paused on another
	        // playlist; a pause on our own list is left alone. Either way the request is consumed.
	        if (autoPlayIndex >= 0) {
	        	keepPlaying = playlist.isSameAs(service.getPlaylist());
		        if (service.isStopped() || (service.isPaused() && ! keepPlaying)) {
		        	playTrack(autoPlayIndex);
		        }
		        autoPlayIndex = -1;
		    	autoPlayFirst = false;
	        }
	        else if (autoPlayFirst) {
	        	keepPlaying = playlist.isSameAs(service.getPlaylist());
		        if (service.isStopped() || (service.isPaused() && ! keepPlaying)) {
		        	playTrack(0);
		        }
		    	autoPlayFirst = false;
	        }
	    }
	}

	/**
	 * Hands newList to the service. If the service's list is neither equal to the list just set
	 * nor the same as newList, it returns and the service keeps playing the other list. Otherwise
	 * the service's current track is located in newList: the service list's index is used when its
	 * item is the service's current item, otherwise a match by item and then by uri. For example,
	 * the playing item at index 4 found at index 5 after an insert sets index 5.
	 */
	private void synchronize (Playlist newList) {
		if (service == null || newList == null) {
			return;
		}
		
		Playlist servicePlaylist = service.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();
			
			if (! servicePlaylist.isEqualTo(playlist)) {
				if (! servicePlaylist.isSameAs(newList)) {
					return;
				}
				
				int currentTrackIndex = servicePlaylist.getCurrentIndex();
				
				if (currentTrackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), service.getCurrentItem())) {
		    		AudioItem item = service.getCurrentItem();
		    		if (item != null) {
		    			currentTrackIndex = newList.indexOf(item);
			    		if (currentTrackIndex == -1) {
			    			currentTrackIndex = newList.indexOfUri(item.uri);
			    		}
		    		}
		    		else {
		    			currentTrackIndex = -1;
		    		}
				}
				
				// An index of -1, or one out of range, leaves newList's own current index
				// unchanged.
				if (newList.isValidIndex(currentTrackIndex)) {
					newList.setCurrentIndex(currentTrackIndex);
				}
			}
			
			// Carries the service's playback state onto the new list, so rows can show the playing
			// track at once.
			newList.playerState = service.getState();
		}
		
		service.setPlaylist(newList);
		service.startPosition = 0;
	}
	
	/**
	 * Runs only after the layout manager exists. A list with no fully visible row stores 0; the
	 * current track and player state go in only when a playlist exists.
	 */
	private void savePlaybackState () {
	    int firstVisibleItem = 0;

	    if (layoutManager != null) {
	    	firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisibleItem == RecyclerView.NO_POSITION) {
	    		firstVisibleItem = 0;
	    	}
	    
		    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		    
		    if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	
		    	if (editor != null) {
		    		editor.putInt("listIndex", firstVisibleItem);
		    		
		    		if (playlist != null) {
		    			editor.putString("playerState", playlist.playerState.name());
		    			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
		    		
		    		editor.commit();
		    	}
		    }
	    }
	}
	
	/**
	 * The check that gates broadcasts, seeking and the transport buttons: the service must be
	 * bound and hold a list that isSameAs this screen's.
	 */
	private boolean isOurPlaylistActive () {
		return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
	}

	/**
	 * Before API 23 the permission to write system settings is granted at install, so no runtime
	 * check is needed.
	 */
	private boolean canWriteSettings () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}
	
	private boolean hasPhone () {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; PHONE_TYPE_NONE marks a device without
		// voice calls, which hides the ringtone option.
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * When the menu item does not exist yet, refreshSpinning stays true and onCreateOptionsMenu
	 * starts the spinner later; otherwise the item's action view is expanded at once and the
	 * request is consumed.
	 */
	private void startRefreshAnimation () {
		refreshSpinning = true;
		
		if (refreshItem != null) {
			refreshSpinning = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	private void stopRefreshAnimation () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshSpinning = false;
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName () {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds share text wrapped in the listening_to string. A titled item adds whichever of
	 * artist, album and year it has in brackets; for example "Song", "Band" and "1999" give "Song
	 * (Band, 1999)". Streams then append their uri. An untitled item uses its uri, and a null item
	 * passes an empty string.
	 */
	private String describeItem (final AudioItem item) {
		String itemText = "";
		
		if (item != null) {
			String title, file, artist, album, year;
			
			itemText = item.title;
			
			if (itemText != null && itemText.length() > 0) {
				title = itemText;
				artist = item.artist;
				album = item.album;
				year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					itemText = title + " (";
					
					if (hasArtist) {
						itemText += artist;
						if (hasAlbum) {
							itemText += ", " + album;
						}
						if (hasYear) {
							itemText += ", " + year;
						}
					}
					else if (hasAlbum) {
						itemText += album;
						if (hasYear) {
							itemText += ", " + year;
						}
					}
					else if (hasYear) {
						itemText += year;
					}
					
					itemText += ")";
				}
				else {
					itemText = title;
				}
				
				if (item.isStream() ) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			}
			else {
				file = item.uri;
				if (file != null && file.length() > 0) {
					itemText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, itemText);
	}
	
	@Override
	public void onItemClick (final int index) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each option's group id names the action and its item id carries the playlist index;
	 * onContextItemSelected decodes both. Track info appears only for a real item, and the
	 * ringtone option only on devices with a phone.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, int index) {
		AudioItem audioItem;
    	
		if (playlist == null || ! playlist.isValidIndex(index)) {
			return;
		}
		
		audioItem = playlist.getItem(index);
		
		if (audioItem != null) {
	        menu.setHeaderTitle(audioItem.title);
	        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        	
		if (ringtoneMenuEnabled && hasPhone()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
    protected boolean isDetailActivity () {
    	return false;
    }

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Audio551918_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Audio";
	}
	
	@Override
    protected boolean isToolbarEnabled () {
    	return true;
    }

	/**
	 * Asks the shared ThemeHelper whether the "material" parent activity is reachable.
	 */
	@Override
	protected boolean isParentReachable () {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background unchanged; the control colour, which
	 * may also be -1, is always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady (int newToolbarColor, int newControlColor) {
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(newControlColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Play hands this screen's list to the service and starts the play action at the current
	 * index, or 0 with no list. Pause and stop act only while bound. Previous and next go to the
	 * service when it holds this list; otherwise they only move the local cursor and redraw,
	 * without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick (View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.startPosition = 0;

					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (view.getId() == R.id.pause) {
				if (service != null) {
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
			}
			else if (view.getId() == R.id.stop) {
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
			}
			else if (view.getId() == R.id.prev) {
    			if (isOurPlaylistActive()) {
    				startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
    			}
    			else if (playlist != null) {
    				playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
			}
			else if (view.getId() == R.id.next) {
    			if (isOurPlaylistActive()) {
    				startService(new Intent(service.getNextAction(), null, this, service.getClass()));
    			}
    			else if (playlist != null) {
    				playlist.advance(Playlist.AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
			}
			else if (view.getId() == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (view.getId() == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
				}
			}
		}
	}
	
	/**
	 * The playlist's cursor is moved first, and the item is then taken from the adapter at the
	 * same index, so a null adapter means nothing plays. When not bound, the same play intent is
	 * also used to bind; otherwise the controls refresh at once. titleView is dropped so the next
	 * title update looks the view up again.
	 */
	private void playTrack (int index) {
		AudioItem item;
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null) {
			if (service != null) {
				service.setPlaylist(playlist);
				service.startPosition = 0;
				service.setAutoResume(false);

				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", index);
				
				startService(intent);
				titleView = null;
				
				if (! serviceBound) {
					serviceStarting = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}
	
    /**
     * Order matters: the control bar is inflated and wired before the RecyclerView is set up,
     * state is restored before the playlist source is chosen, and colours are applied last, once
     * all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio551918_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}

    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	
		ImageButton imageButton;
		
		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps any value already set and otherwise takes the station id.
		if (themeColor == -1) {
			themeColor = StationNames.getStationId(this);
		}
		
		boolean restoringTrackInfo;
		
    	if (savedInstanceState != null) {
    		restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = restoringTrackInfo;
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		// A pending metadata fetch counts as restoring track info, since the managed dialog 3
    		// is prepared again and restarts the fetch for this item.
    		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

    		if (pendingItem != null) {
    			restoringTrackInfo = true;
    		}
    		
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		infoYear = savedInstanceState.getString("TrackInfoYear");
    		infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		infoDescription = savedInstanceState.getString("TrackInfoDescription");
    		infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
        		setTrackTitle(statusText);
    		}
    		
    		refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	else {
    		restoringTrackInfo = false;
    	}
    	
        Intent intent = getIntent();
        
        if (intent != null) {
        	// The auto-play index is read on every create; onServiceConnected or updateAdapter
        	// consumes it.
        	autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayFirst = false;
    	
        // While the manager is already loading, no new request is sent and the result arrives as a
        // broadcast; only a fresh start decides whether the list is expandable, and the spinner
        // resumes if an expand is under way.
        if (! Audio551918_PlaylistManager.isLoading(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio551918_track_types, R.array.Audio551918_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		// An age of zero is passed while a track-info dialog is showing or being restored,
	    		// and 24 hours otherwise.
	    		loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L); // 24 hours
	    	}
	    	else {
	    		// A list that needs no expanding is built at once from the four resource arrays,
	    		// with the stored modes, and shown without the manager.
	    		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	    		builder.fileKey = "Audio551918/playlist_987199_245788_551918";
	    		builder = builder.fromResources(this, R.array.Audio551918_track_files, R.array.Audio551918_track_titles, R.array.Audio551918_track_descriptions, R.array.Audio551918_track_types);
	    		builder.source = Playlist.PlaylistMode.AUTOMATIC;
	    		builder.shuffleMode = getShuffleMode();
	    		builder.repeatMode = getRepeatMode();
	    		builder.id = getClass().getName();
	    		playlist = builder.build();
	    		
	    		updateAdapter();
	    	}
        }
        else {
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio551918_track_types, R.array.Audio551918_track_files);
        		needRefreshAction = playlistExpandable;
        	}

        	if (Audio551918_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// With -1 the control colours come from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		applyThemeColors(-1);
    }
   
    /**
     * Cancelling the metadata task stops its callback from reaching a destroyed activity; the
     * service reference is dropped last.
     */
    @Override
    protected void onDestroy () {
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
    	service = null;
		super.onDestroy();
    }
    
    @Override
	protected void onStart () {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and BIND_AUTO_CREATE; serviceStarting stops a second bind
		// while the first is still pending.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so an onStart/onStop pair never registers twice.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
		    filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
		    filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    serviceReceiver = new AudioServiceReceiver();
		    
		    if (serviceReceiver != null) {
		    	broadcastManager.registerReceiver(serviceReceiver, filter);
		    }
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    
		    if (ringtoneReceiver != null) {
		    	broadcastManager.registerReceiver(ringtoneReceiver, filter);
		    }
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551918.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    
		    if (playlistReceiver != null) {
		    	broadcastManager.registerReceiver(playlistReceiver, filter);
		    }
		}
		
    	updateControls();
	}

	@Override
	protected void onResume () {
		super.onResume();
	}
	
	@Override
	protected void onPause () {
		super.onPause();
		// The list position is saved on every pause, so a refresh or recreation returns to the
		// same row.
		savePlaybackState();
		retained = false;
	}

    /**
     * An expandable list is saved unless the manager is already saving or expanding. The cache
     * sync task is cancelled, the service unbound and the receivers removed, and the cached title
     * view and seek bar are dropped, which also ends the progressUpdater loop; the spinner stops.
     */
    @Override
	protected void onStop () {
		super.onStop();

		if (playlistExpandable && ! Audio551918_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
    /**
     * After returning from the background, an expanded list is expanded again and a saved one is
     * reloaded with the 24-hour age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart () {
    	super.onRestart();

    	if (playlistExpandable) {
    		AdManager.reset();
    		
    		PlaylistStatus status = Audio551918_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED) {
	    		loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours
	    	}
    	}
    }
    
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a fetch in progress is saved; the scroll offset is read from the live dialog view
		// and stored only while the info dialog is showing.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
    		if (infoView != null) {
	    		View scrollView = infoView.findViewById(R.id.scrollview);
	    		if (scrollView != null) {
	        		infoScrollY = scrollView.getScrollY();
	        		outState.putInt("TrackInfoScrollY", infoScrollY);
	    		}
    		}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Marks that the activity is being kept for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		MenuItem item;
		
		// Share is forced into the action bar with its own icon, or removed from the menu. The
		// refresh item is kept only when the list can be expanded, and a spin requested before the
		// menu existed starts now.
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareEnabled) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}		
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
    	// shows the current choice each time it opens.
    	MenuItem topMenuItem = menu.findItem(R.id.shuffle_mode);
    	SubMenu shuffleMenu = topMenuItem != null ? topMenuItem.getSubMenu() : null;
    	
    	if (shuffleMenu != null) {
    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
    		int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    		MenuItem menuItem = shuffleMenu.findItem(itemId);
    		if (menuItem != null) {
    			menuItem.setChecked(true);
    		}
    	}
    	
    	topMenuItem = menu.findItem(R.id.repeat_mode);
    	SubMenu repeatMenu = topMenuItem != null ? topMenuItem.getSubMenu() : null;
    	
    	if (repeatMenu != null) {
    		Playlist.RepeatMode repeatMode = getRepeatMode();
    		int itemId = R.id.repeat_mode_off;
    		
    		switch (repeatMode) {
    		case OFF:
    			itemId = R.id.repeat_mode_off;
    			break;
    		case ONE_TRACK:
    			itemId = R.id.repeat_mode_single;
    			break;
    		case ALL_TRACKS:
    			itemId = R.id.repeat_mode_all;
    			break;
    		}
    		
    		MenuItem menuItem = repeatMenu.findItem(itemId);
    		if (menuItem != null) {
    			menuItem.setChecked(true);
    		}
    	}
    	
   		return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = true;
		
		// Repeat entries need a playlist and otherwise fall through to the base class. Shuffle
		// entries apply the mode but still report unhandled, so the base class also sees them.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.share:
			String itemDescription = "";
			// Share prefers the service's now-playing text plus the stream uri whenever the
			// service has a track, even one from another list; then the local current item; then
			// "listening to" the station name.
			if (service != null && service.hasTrack()) {
				String nowPlaying = service.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
					itemDescription += getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item1 = service.getCurrentItem();
				if (item1 != null && item1.isStream()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					itemDescription += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				itemDescription = describeItem(playlist.getCurrentItem());
			}

			if (itemDescription.length() == 0) {
				String stationName = StationNames.getName(this, themeColor); 
    			itemDescription = getString(R.string.listening_to, stationName);
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
	        startActivity(shareIntent);
			break;
		// Saves the list position before expanding so the refreshed list scrolls back to the same
		// row.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
    @Override
	public boolean onContextItemSelected (MenuItem item) {
    	int itemId = item.getItemId();
    	
    	// Items with no id, which carry no playlist index, go to the base class.
    	if (itemId == -1) {
    		return super.onContextItemSelected(item);
    	}

    	int groupId = item.getGroupId();
    	Intent intent = null;
    	
		switch (groupId) {
		// Groups 1 to 3 are ringtone, notification and alarm. When system settings can be written,
		// the flow goes straight to the storage-permission step; otherwise the write-settings
		// screen is requested first.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(1, itemId);
				}
				else {
					ensureWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(2, itemId);
				}
				else {
					ensureWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(3, itemId);
				}
				else {
					ensureWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		// Shares the described item, falling back to the station name for empty text; a missing
		// item or playlist shows an error toast instead.
		case 4:
			if (shareMenuEnabled) {
				String itemDescription = "";
				
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null) {
						itemDescription = describeItem(item1);
						if (itemDescription.length() == 0) {
							String stationName = StationNames.getName(this, themeColor); 
	            			itemDescription = getString(R.string.listening_to, stationName);
						}
				        intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
			        startActivity(intent);
				}
			}
			return true;
		// Stores the item as pending and opens progress dialog 3; its onPrepareDialog starts the
		// metadata fetch.
		case 6:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null) {
					item1.type.isLive();
					pendingItem = item1;
					showDialog(3);
				}
			}
			return true;
		// Groups 14 and 15 play the row and fall out of the switch, unlike the other cases, which
		// return directly.
		case 14:
		case 15:
			playTrack(itemId);
			break;
		case 16:
			if (service != null && playlist != null) {
				// Pause, stop and rewind act only when the row is the current track of the list
				// the service is playing.
				boolean keepPlaying = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (keepPlaying) {
					service.startPosition = 0;
					service.setAutoResume(false);
					
					intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
			}
			return true;
		case 17:
			if (service != null && playlist != null) {
				boolean keepPlaying = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (keepPlaying) {
					service.startPosition = 0;
					service.setAutoResume(false);
					
					intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
			}
			return true;
		case 18:
			if (service != null && playlist != null) {
				boolean keepPlaying = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(itemId);
				boolean update = false;
				
				if (keepPlaying) {
					service.startPosition = 0;
					service.setAutoResume(false);
					// Rewinding seeks the service to 0 and also resets the cached progress; for a
					// row that is not playing, only the cache progress is reset.
					service.seekTo(0);
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(itemId), 0);
					}
					update = true;
				}
				else if (cacheService != null) {
					cacheService.updateProgress(playlist.getUri(itemId), 0);
					update = true;
				}
				
				if (update) {
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
		    			adapter.notifyDataSetChanged();
	    			}
				}
			}
			return true;
		case 11:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null && item1.isDownloadable() && ! item1.type.isLive()) {
					// The play and load PendingIntents get separate request codes from
					// RequestCodes.next(), which keeps them from matching the same PendingIntent.
					// The play intent names the track, playlist id, manager prefix and title, and
					// carries a PendingIntent that starts a LOAD of the saved playlist file.
					int rc = RequestCodes.next();
	    			Playlist plist = playlist;
	    			String title = item1.title;
	    			Intent playIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
	    			playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", itemId);
	    			playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
	    			if (plist != null) {
	    				playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", plist.id);
	    			}
	    			playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX", Audio551918_PlaylistManager.getPackagePrefix());
	    			if (title != null && ! title.isEmpty()) {
	    				playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
	    			}
	    			Intent loadIntent = Audio551918_PlaylistManager.createLoadIntent(this, "Audio551918_playlist.json");
	    			playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	    			PendingIntent playPendingIntent = PendingIntent.getService(this, rc, playIntent, 0);
	    			
	    			if (playPendingIntent != null) {
		    			// A bound cache service downloads directly with the play PendingIntent;
		    			// otherwise a DOWNLOAD command with AUTOPLAY starts the cache service.
		    			if (cacheService != null) {
		    				cacheService.download(item1.uri, false, true, playPendingIntent);
		    			}
		    			else {
			    			intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item1.uri);
			    			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
			    			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", playPendingIntent);
			    			startService(intent);
		    			}
		    			// A successful download request ends in the shared analytics path below; a
		    			// null PendingIntent shows an error toast.
		    			break;
		    		}
	    			
    		        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    		        return true;
				}
			}
			return true;
		case 12:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null && item1.isDownloadable() && !item1.type.isLive()) {
					// Queues a download without auto-play; live streams and items that cannot be
					// downloaded are skipped.
					if (cacheService != null) {
		    			cacheService.requestDownload(item1.uri);
		    		}
					else {
		    			intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item1.uri);
		    			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
		    			startService(intent);
					}
				}
			}
			return true;
		case 19:
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null) {
					// Deletes through the bound cache service, or through a DELETE command when it
					// is not bound.
					if (cacheService != null) {
		    			cacheService.deleteFromCache(item1.uri);
		    		}
					else {
		    			intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    			intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item1.uri);
		    			startService(intent);
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (playlist != null && cacheService != null) {
				AudioItem item1 = playlist.getItem(itemId);
				if (item1 != null) {
	    			cacheService.cancelDownload(item1.uri);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the metadata task. Dialog 2
	 * inflates the info layout and keeps it in infoView for onPrepareDialog and for saving the
	 * scroll offset; OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		ProgressDialog gettingMetadataDialog;
		Dialog dialog;
		
		switch (id) {
		case 3: // Getting track info
			gettingMetadataDialog = new ProgressDialog(this);
			gettingMetadataDialog.setMessage(getString(R.string.getting_track_info));
			gettingMetadataDialog.setIndeterminate(true);
			gettingMetadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (final DialogInterface dlg) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			
			dialog = gettingMetadataDialog;
			break;
		case 2: // Show metadata
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(infoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		           @Override
				   public void onClick (DialogInterface dlg, int w) {
					showingTrackInfo = false;
				   }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel (final DialogInterface dialog) {
			    	showingTrackInfo = false;
			    }
				})
			.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
    @Override
    protected void onPrepareDialog (int id, final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	TextView textView;
    	
    	// Each section of dialog 2, artist, album, year, stream data and description, appears only
    	// when its text is non-empty and is hidden otherwise; an empty title shows the "no title"
    	// string.
    	if (id == 2) {
    		if (showingTrackInfo) {
    			if (infoView != null) {
		    		textView = (TextView)infoView.findViewById(R.id.title_text);
		    		if (textView != null) {
		    			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		    		}

		    		View artistHeadingView = infoView.findViewById(R.id.artist_heading);
		    		View artistLineView = infoView.findViewById(R.id.artist_line);
		    		TextView artistTextView = (TextView)infoView.findViewById(R.id.artist_text);
		    		
		    		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    		if (artistHeadingView != null) {
			    			artistHeadingView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (artistLineView != null) {
			    			artistLineView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (artistTextView != null) {
				    		artistTextView.setText(trackInfoArtist);
				    		artistTextView.setVisibility(View.VISIBLE);
			    		}
		    		}
		    		else {
			    		if (artistHeadingView != null) {
			    			artistHeadingView.setVisibility(View.GONE);
			    		}
			    		
			    		if (artistLineView != null) {
			    			artistLineView.setVisibility(View.GONE);
			    		}
			    		
			    		if (artistTextView != null) {
			    			artistTextView.setVisibility(View.GONE);
			    		}
			    	}
		    		
		    		View albumHeadingView = infoView.findViewById(R.id.album_heading);
		    		View albumLineView = infoView.findViewById(R.id.album_line);
		    		TextView albumTextView = (TextView)infoView.findViewById(R.id.album_text);
		    		
		    		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    		if (albumHeadingView != null) {
			    			albumHeadingView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (albumLineView != null) {
			    			albumLineView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (albumTextView != null) {
				    		albumTextView.setText(trackInfoAlbum);
				    		albumTextView.setVisibility(View.VISIBLE);
			    		}
		    		}
		    		else {
			    		if (albumHeadingView != null) {
			    			albumHeadingView.setVisibility(View.GONE);
			    		}
			    		
			    		if (albumLineView != null) {
			    			albumLineView.setVisibility(View.GONE);
			    		}
			    		
			    		if (albumTextView != null) {
			    			albumTextView.setVisibility(View.GONE);
			    		}
			    	}
		    			
		    		View yearHeadingView = infoView.findViewById(R.id.year_heading);
		    		View yearLineView = infoView.findViewById(R.id.year_line);
		    		TextView yearTextView = (TextView)infoView.findViewById(R.id.year_text);
		    		
		    		if (infoYear != null && infoYear.length() > 0) {
			    		if (yearHeadingView != null) {
			    			yearHeadingView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (yearLineView != null) {
			    			yearLineView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (yearTextView != null) {
				    		yearTextView.setText(infoYear);
				    		yearTextView.setVisibility(View.VISIBLE);
			    		}
		    		}
		    		else {
			    		if (yearHeadingView != null) {
			    			yearHeadingView.setVisibility(View.GONE);
			    		}
			    		
			    		if (yearLineView != null) {
			    			yearLineView.setVisibility(View.GONE);
			    		}
			    		
			    		if (yearTextView != null) {
			    			yearTextView.setVisibility(View.GONE);
			    		}
			    	}
		    		
		    		View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
		    		View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
		    		TextView shoutcastTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
		    		
		    		if (infoShoutcast != null && infoShoutcast.length() > 0) {
			    		if (shoutcastHeadingView != null) {
			    			shoutcastHeadingView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (shoutcastLineView != null) {
			    			shoutcastLineView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (shoutcastTextView != null) {
				    		shoutcastTextView.setText(infoShoutcast);
				    		shoutcastTextView.setVisibility(View.VISIBLE);
			    		}
		    		}
		    		else {
			    		if (shoutcastHeadingView != null) {
			    			shoutcastHeadingView.setVisibility(View.GONE);
			    		}
			    		
			    		if (shoutcastLineView != null) {
			    			shoutcastLineView.setVisibility(View.GONE);
			    		}
			    		
			    		if (shoutcastTextView != null) {
			    			shoutcastTextView.setVisibility(View.GONE);
			    		}
			    	}
		    		
		    		View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
		    		View descriptionLineView = infoView.findViewById(R.id.description_line);
		    		TextView descriptionTextView = (TextView)infoView.findViewById(R.id.description_text);
		    		
		    		if (infoDescription != null && infoDescription.length() > 0) {
			    		if (descriptionHeadingView != null) {
			    			descriptionHeadingView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (descriptionLineView != null) {
			    			descriptionLineView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		if (descriptionTextView != null) {
				    		descriptionTextView.setText(infoDescription);
				    		descriptionTextView.setVisibility(View.VISIBLE);

				    		final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
				    		if (scrollView != null) {
				    			// The scroll is posted so it runs after the new description has
				    			// been laid out; scrolling at once would be clamped to the old
				    			// content height.
				    			scrollView.post(new Runnable() { 
				    				@Override
								    public void run() { 
								    	scrollView.scrollTo(0, infoScrollY);
				    			    } 
				    			});
				    		}				    			
			    		}
		    		}
		    		else {
			    		if (descriptionHeadingView != null) {
			    			descriptionHeadingView.setVisibility(View.GONE);
			    		}
			    		
			    		if (descriptionLineView != null) {
			    			descriptionLineView.setVisibility(View.GONE);
			    		}
			    		
			    		if (descriptionTextView != null) {
			    			descriptionTextView.setVisibility(View.GONE);
			    		}
			    	}
    			}
    		}
    	}
    	else if (id == 3) {
    		// Dialog 3 starts the fetch. A live stream not known to fail gets a
    		// StreamMetadataTask, and a known failure goes straight to a title-only dialog. Assets
    		// and other files use their own tasks with the file callback.
    		AudioItem item = pendingItem;
    		
	    	if (item != null) {
	    		if (item.type.isLive()) {
	        		if (isNewBadHtml(item.uri)) {
	        			pendingItem = item;
		    			StreamInfoCallback callback = new StreamInfoCallback(item);
		    			StreamMetadataTask streamPendingTask = new StreamMetadataTask(callback);
		    			pendingTask = streamPendingTask;
		    			streamPendingTask.execute(item.uri);
	        		}
	        		else {
	    	    		showTrackInfo(item, StreamMetadata.empty());
	        		}
	    		}
	    		else {
	    			pendingItem = item;
	    			FileInfoCallback callback = new FileInfoCallback(item);
	    			if (item.isAsset()) {
	    				AssetMetadataTask assetPendingTask = new AssetMetadataTask(callback);
	    				pendingTask = assetPendingTask;
	    				try {
	    					// Asset paths are relative to the playlist folder when it is set; for
	    					// example folder "audio" and uri "a.mp3" open "audio/a.mp3". An
	    					// IOException clears the pending fetch and posts the fallback dialog.
	    					String path = item.uri, folder = playlist != null ? playlist.folder : null;
	    					if (folder != null && ! "".equals(folder)) {
	    						path = folder + "/" + path;
	    					}
	    					assetPendingTask.execute(getAssets().openFd(path));
	    				} catch (IOException e) {
							e.printStackTrace();
				            pendingTask = null;
				            pendingItem = null;
				    		if (uiHandler != null) {
				    			uiHandler.post(new InfoFallbackRunnable(item));
				    		}
						}
	    			}
	    			else {
	    				FileMetadataTask filePendingTask = new FileMetadataTask(callback);
	    				pendingTask = filePendingTask;
	    				filePendingTask.execute(item.uri);
	    			}
	    		}
	    	}
	    	else {
	    		// Without a pending item, as after a cancel, the progress dialog is closed on the
	    		// next UI pass.
	    		if (uiHandler != null) {
	    			uiHandler.post(new DismissInfoRunnable());
	    		}
	    	}	
    	}
    }

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
	    // Codes 1 to 3 set the item stored in ringtoneType as ringtone, notification or alarm when
	    // the first permission was granted; the pending request is cleared whatever the outcome.
	    switch (requestCode) {
	    case 1:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
	    case 2:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
	    case 3:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
	        }
	        break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
	    
		permissionRequestCode = -1;
    	ringtoneType = -1;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Code 50 is the return from the write-settings screen. Its result code is not used; the
		// permission is checked again and, when granted, the pending request moves on to the
		// storage step.
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && ringtoneType != -1) {
					ensureStoragePermission(permissionRequestCode, ringtoneType);
				}
			}
			else {
				permissionRequestCode = -1;
		    	ringtoneType = -1;
			}
			break;
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The sound is set only with external storage mounted, a valid index and a non-live item, and
	 * a ringtone also needs a phone; SetRingtoneService then receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsRingtone (final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				Intent intent;
				
				if (item != null) {
					if (item.type.isLive()) {
			            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (! hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
				            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", type);
				            startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else { 
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSetTypeName (int ringtoneType) {
		int stringId;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(stringId);
	}

	/**
	 * OK and Cancel share one listener, told apart by the button constant; dismissing by back or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	protected void onUserLeaveHint () {
	}
	
	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same layout as onCreate once the delayed ad load is signalled.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Does nothing until currentTimeView has been found. The view is made visible when blinking
	 * stops.
	 */
	private void startTitleBlink () {
		if (blinker != null) {
			if (currentTimeView != null) {
		    	blinker.stop();
	    		currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * With the service holding this list, the seek bar is enabled and the title, times and buttons
	 * follow the service, and a one-second progress loop starts while playing. Otherwise
	 * everything resets to "no track" at 0:00. A position or duration of -1 shows 0:00.
	 */
	private void updateControls () {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
        if (seekBar != null) {
        	String currentTime, totalTime;
        	
        	if (service != null && isOurPlaylistActive()) {
        		seekBar.setEnabled(true);
        		if (service.hasTrack()) {
                	seekBar.setMax(service.getDuration());

		        	// The service's text replaces the title only when no title is shown yet or it
		        	// reads "no track", so an error message already on screen stays.
		        	if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		        		setTrackTitle(service.getNowPlayingText());
		        	}

		        	int currentPosition = service.getCurrentPosition();
		        	if (currentPosition != -1) {
		        		seekBar.setProgress(currentPosition);
		        		currentTime = TimeFormat.format(currentPosition);
		        	}
		        	else {
		        		seekBar.setProgress(0);
		        		currentTime = "0:00";
		        	}
		        	
		        	setCurrentTime(currentTime);
		        	
		        	int duration = service.getDuration();
		        	if (duration != -1) {
		        		totalTime = TimeFormat.format(duration);
		        	}
		        	else {
		        		totalTime = "0:00";
		        	}
		        	
		        	setTotalTime(totalTime);
			        
		        	if (service.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000);
		        	}
                }
                else {
                	seekBar.setProgress(0);
                }
	
	        	// Only drags by the user seek, and only when the service holds this list; the time
	        	// label follows the thumb either way.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        		@Override
	        		public void onProgressChanged (SeekBar seekBar, int progress, boolean fromTouch) {
	        			if (fromTouch) {
	        				if (service != null) {
		        				if (isOurPlaylistActive()) {
		        					service.seekTo(progress);
		        				}
		        				setCurrentTime(TimeFormat.format(progress));
	        				}
	        			}
	        		}
	
	        		@Override
	        		public void onStartTrackingTouch(SeekBar bar) {
	        		}
	
	        		@Override
	        		public void onStopTrackingTouch(SeekBar bar) {
	        		}
	        	});

	        	updatePlayPauseButtons(service.isPlaying());
    		}
	        else {
	        	seekBar.setEnabled(false);
        		seekBar.setProgress(0);
	        	updatePlayPauseButtons(false);
	        	setCurrentTime("0:00");        	
	        	setTotalTime("0:00");        	
	        	setTrackTitle(getString(R.string.no_track));
	        	startTitleBlink();
		        
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
	        }
        }
	}
	
	/**
	 * Reposts itself every 1000 ms while the service plays. It stops once playback stops or the
	 * service or seek bar is gone, which onStop causes by dropping the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run () {
			if (service == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}
			
			int position = service.getCurrentPosition();

	        // For a position of -1, the label shows 0:00 while the bar receives -1.
	        if (position != -1) {
		    	seekBar.setProgress(position);
		    	setCurrentTime(TimeFormat.format(position));
	        }
	        else {
		    	seekBar.setProgress(position);
	        	setCurrentTime("0:00");
	        }

			if (service.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * that the file at the service's cache path exists.
	 */
	private boolean cachedFileExists (final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with network and playback state off the main thread, reading the
	 * activity's fields. A flagged entry loses its flag unless isCacheEnabled() holds and its cached file
	 * exists. A downloaded entry gains the flag in that case and falls back to NONE otherwise.
	 * Queued downloads are retried while connected.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    	/**
    	 * Must be assigned before execute; doInBackground reads the activity's playlist, service
    	 * and cache service through it.
    	 */
    	Audio551918 activity;

		@Override
		protected Boolean doInBackground(Object... args) {
			Playlist playlist = activity.playlist;
			boolean changedState = false;
			
			if (playlist != null && activity.cacheService != null) {
				boolean wifiOnly = NetworkUtils.isCacheEnabled();
				boolean connected = NetworkUtils.isAutoDownloadEnabled();
				AudioCacheService cacheService = activity.cacheService;
				int count;
				
				// With a bound service, each entry is also matched against the service's current
				// item, which is AudioItem.empty() when the service plays another list.
				if (activity.service != null) {
					boolean forThisService = activity.playlist.isSameAs(activity.service.getPlaylist());
					AudioItem currentItem = forThisService ? activity.service.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (cacheService.isKnown(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (! (wifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
										cacheService.setItemFlag(url, false);
										changedState = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
										cacheService.setItemFlag(url, true);
									}
									else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changedState = true;
								}

								CacheItem.CacheState newState = cacheItem.state;

								// While auto-download is enabled, a QUEUED entry is requested
								// again if it can be downloaded and is not live. PLAYING or
								// STREAMING entries that are not the service's current item of
								// this list are set to STOPPED.
								if (connected && newState == CacheItem.CacheState.QUEUED) {
									// Retry a queued download.
									if (audioItem.isDownloadable() && ! audioItem.type.isLive()) {
										cacheService.requestDownload(audioItem.uri);
									}
								}
								else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) && (! forThisService || ! isCurrentItem)) {
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changedState = true;
								}
							}
							
							// The current item of this list takes the service's state: STREAMING
							// or PLAYING while playing, PAUSED while paused; any other state is
							// left unchanged.
							if (forThisService && isCurrentItem) {
								if (activity.service.isPlaying()) {
									cacheService.setItemStatus(url, activity.service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changedState = true;
								}
								else if (activity.service.isPaused()) {
									cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changedState = true;
								}
							}
						}
					}
				}
				else {
					count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (cacheService.isKnown(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (! (wifiOnly && activity.cachedFileExists(cacheItem.fileName))) {
										cacheService.setItemFlag(url, false);
										changedState = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiOnly && activity.cachedFileExists(cacheItem.fileName)) {
										cacheService.setItemFlag(url, true);
									}
									else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changedState = true;
								}
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(changedState);
		}

		@Override
		protected void onCancelled () {
		}
		
		@Override
		protected void onPostExecute (Boolean changedState) {
			// The list is redrawn only when the task finished uncancelled and changed at least one
			// entry.
			if (! isCancelled() && changedState.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
