/*
 * Runs one audio screen: a track list with a player bar that drives a playback service, a download
 * cache service, and a playlist manager service that loads, expands and saves the playlist file.
 * onStart binds the playback service and registers three local broadcast receivers, which onStop
 * unregisters before unbinding. When the service connects, onServiceConnected reconciles the
 * screen's playlist with the service's and fires any pending autoplay. Broadcasts then keep the
 * seek bar, buttons, title and list current. Shuffle and repeat modes live in shared preferences
 * and are pushed to both playlists, and row context menus cover track info, sharing, downloads and
 * system sounds.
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
import android.content.res.AssetFileDescriptor;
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

import com.Torravel.DjLaguDayakHaning.Playlist.RepeatMode;
import com.Torravel.DjLaguDayakHaning.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row click, row context menu and button click listener, so list rows and
 * every player button report back into this class.
 */
public class Audio545494 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        View.OnClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Shared by all instances; its only use here is the reachability check in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    private static boolean initialized = true;

    /**
     * Keys under which onSaveInstanceState stores the track-info dialog state and the in-flight
     * lookup item, read back in onCreate after recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Holds lastHtml, the stream URL whose metadata lookup last failed, so a recreated screen
     * still skips that URL.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Keys for the refresh-progress flags and the player title, saved so a rotation keeps the
     * refresh indicator and title.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys read from the launching intent in onCreate; AUTOPLAY_TRACK_KEY supplies the row index
     * to start once playback is possible.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * After switchFile selects the shared cache file, this screen's own cache file name is passed
     * to mergeAndDelete when the cache service connects.
     */
    private static final String CACHE_FILE_NAME = "Audio545494_cache.dat";
    /**
     * The file the playlist manager loads from, saves to, and writes after expanding; all three
     * actions pass this same name.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio545494_playlist.json";
    /**
     * Set as fileKey on both playlist expanders, so the built and expanded playlists carry the
     * same key.
     */
    private static final String PLAYLIST_PREFIX = "Audio545494/playlist_987199_245788_545494";

    /**
     * Preference keys in the getAppPreferences file; values are stored as enum names and parsed
     * back with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Ids for the legacy showDialog / onCreateDialog / onPrepareDialog flow: the track-info viewer
     * and the progress dialog shown while metadata is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The first three codes are both runtime permission request codes and the action keys in
     * setAsWithPermission and onRequestPermissionsResult; 50 is the activity result code for the
     * system write-settings screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids
    private static final int GROUP_ID_SET_RINGTONE = 1;
    /**
     * Each group id selects the action in onContextItemSelected while the menu item id carries the
     * playlist row, so the same row can appear under several groups.
     */
    private static final int GROUP_ID_SET_NOTIFICATION = 2;
    private static final int GROUP_ID_SET_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_ALT = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET = 18;
    private static final int GROUP_ID_DELETE = 19;

    /**
     * Track-info dialog content, filled by setTrackInfo or the asset-failure path and read by
     * onPrepareDialog; all of it survives recreation through the saved bundle.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceStarted
     * marks a bind already requested, so onStart does not bind twice while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    
    /**
     * Null until serviceConnection delivers it; every use in this class checks it first, and
     * onDestroy clears it.
     */
    private AudioService audioService;
    
    /**
     * Null until cacheServiceConnection connects; when absent, cache actions fall back to
     * startService intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Gate the context menu entries and the matching onContextItemSelected cases; all start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shuffleMenuEnabled = true;
    
    /**
     * Row index from the launching intent, or -1 for none; onServiceConnected or refreshTrackList
     * consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both list and service are ready; onCreate resets it to false.
     */
    private boolean playlistPending;
    /**
     * refreshPending keeps the refresh item in the options menu; progressWhenReady remembers that
     * expand progress was requested before that menu item existed.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    /**
     * Mirror of the last text given to setTrackTitle, kept even when no title view is found, and
     * compared against the no_track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * Set while the platform collects a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh entry whose action view is expanded while the playlist is expanding; null until
     * the options menu is built or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Rotation recorded in onCreate, -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * Remember which set-as action and which playlist row a permission prompt is for, across the
     * dialog, the settings screen and the permission callback; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The in-flight metadata fetch and the item it is for; a result is shown only while
     * pendingTrackItem is still that same item object.
     */
    MetadataTask metadataTask;
    AudioItem pendingTrackItem;
    /**
     * Volatile because it is written from a metadata task callback and read on the UI thread;
     * isNewHtml compares each stream URL with it.
     */
    volatile String lastHtml;
    
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingCacheRequest playbackSession;

    private View trackInfoView;

    /**
     * Created during construction on the main thread, so posted runnables run there; dialog
     * changes from task callbacks are routed through it.
     */
    private final Handler handler = new Handler();

    /**
     * One toast is reused so a quick series of mode toggles replaces the visible text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;

    /**
     * -1 until onCreate loads the station id; the share fallback passes it to
     * StationNames.getName.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * Starting tints, replaced by applyThemeColors; selectedIconColor marks the inactive shuffle
     * and repeat states.
     */
    private int iconColor = -536870913;
    private int selectedIconColor = -536870913;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the service; the null
            // checks that follow cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar, title and buttons can only show real state once the service is
            // readable.
            refreshPlaybackUi();
            // A service paused on this playlist at connect time gets the blinking time label right
            // away, as the Paused broadcast would give it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // A non-empty service playlist that isSameAs this one replaces the local object, so
            // screen and service share one current index; a different non-empty one is left alone;
            // a null or empty one is replaced by the screen's list.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        // Each hand-off zeroes startPosition and disables auto-resume before any
                        // play command is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay requested before the service connected runs here; both flags are
                // cleared so the request fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            // Mode icons read from preferences, so they are refreshed whether or not a playlist
            // exists.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the playback connection; cacheBound marks the live
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file name is selected first, then this screen's own file name is
            // passed to mergeAndDelete.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A lost cache connection also drops the playback session record.
            playbackSession = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the label is first looked up do nothing; blinkVisible starts false, so
            // the first tick hides the label and the next shows it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second; it reschedules itself only while the service
            // reports playing, so a pause or stop ends the loop on its own.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then reads
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar arg0) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user act; programmatic setProgress calls from polling and
            // broadcasts arrive with fromUser false and are ignored.
            if (fromUser && audioService != null) {
                // The service seeks only when it is on this playlist; otherwise the drag only
                // moves the label, and the next refresh resets the bar.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a recycled row can report, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id, which onContextItemSelected reads
        // back; nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets the sound and share entries, under a generic header and
                // without track info.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, per hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_ID_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_ID_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ID_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The row position stored as the item id when the menu was built.
        final int playlistPos = item.getItemId();

        if (playlistPos != -1) {
            switch (item.getGroupId()) {
            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPos);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The item is stored before showDialog so that onPrepareDialog for
                        // DIALOG_GET_TRACK_INFO finds it and starts the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Writing system sounds needs the write-settings grant first; without it the
                    // user is sent to the settings screen, and onActivityResult resumes the same
                    // action with the same row.
                    if (canWriteSettings()) {
                        setAsWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, playlistPos);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_RINGTONE, playlistPos);
                    }
                }
                break;
            case GROUP_ID_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, playlistPos);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, playlistPos);
                    }
                }
                break;
            case GROUP_ID_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM, playlistPos);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_ALARM, playlistPos);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistPos);
                        if (audioItem != null) {
                            // describeTrack wraps title, album, artist, year and stream URL in the
                            // listening_to string.
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Without an intent, the break below still ends with a true return after the
                    // error toast.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPos);
                    // Only downloadable, non-live items qualify; otherwise the case breaks and the
                    // method still returns true.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                        // A fresh request code per PendingIntent keeps the platform from merging
                        // this play request with an earlier one built from an equal intent.
                        int requestCode = RequestCodes.next();

                        Playlist downloadPlaylist = playlist;
                        String title = audioItem.title;
                        
                        // The play intent fired after the download completes names the row, player
                        // type 0, the playlist id, the manager's action prefix and, when present,
                        // the title.
                        Intent intent = new Intent(
                                "com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", playlistPos);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID",
                                    downloadPlaylist.id);
                        }
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545494_PlaylistManager.getActionBase());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
                        }

                        // A second pending intent lets the playback service ask the playlist
                        // manager to load the playlist file before playing, with its own request
                        // code.
                        Intent playlistLoadIntent = Audio545494_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILE_NAME);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A connected cache service takes the play intent directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true carries the same intent to a
                            // started cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPos);
                    // Same qualification as download-and-play, but the download carries no play
                    // intent and AUTOPLAY is false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancel needs a connected cache service; without one the case breaks and the
                // method still returns true.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistPos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case GROUP_ID_PLAY:
            // Both play groups start the row through playTrack, which also sets it as the current
            // index.
            case GROUP_ID_PLAY_ALT:
                playTrack(playlistPos);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case GROUP_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the service is on this playlist and the
                    // chosen row is its current track; any other row is consumed without effect.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistPos);
                    if (isCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistPos);
                    if (isCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_ID_RESET:
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistPos);
                    // The current track is rewound on the service and its cache progress zeroed;
                    // any other row only has its cache progress zeroed, which needs the cache
                    // service; the list is then redrawn.
                    boolean statusChanged = false;
                    if (isCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(playlistPos), 0);
                        }
                        statusChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(playlistPos), 0);
                        statusChanged = true;
                    }
                    if (statusChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPos);
                    if (audioItem != null) {
                        // A connected cache service deletes directly; otherwise a DELETE intent
                        // with the item URI starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every known group ends with a true return,
                // even when its guard skipped the action.
                return super.onContextItemSelected(item);
            }
            return true;
        }
        // An item id of -1 carries no row, so the base class handles it.
        return super.onContextItemSelected(item);
    }
    
    /**
     * Turns playback broadcasts into UI updates, but only while the service is playing this
     * screen's playlist; other playlists' events are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for null
                // or any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the service's title, switches to the pause button, stops
                // blinking and zeroes the bar and label.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayControls(false);
                    stopBlink();
                    // On Stopped the title is blanked unless it already reads no_track, so that
                    // text stays; a null status stays null.
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // Playing rereads duration and position and restarts the once-a-second
                    // polling.
                    refreshPlaybackUi();
                    updatePlayControls(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayControls(false);
                    // Paused keeps the last position and blinks the time label until the next
                    // state change.
                    startBlink();
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int seekPosition = intent.getIntExtra(
                            "com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text received while the service is
                // stopped is blanked unless the title reads no_track, as in the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                // Errors replace the title, so later title refreshes see a status other than
                // no_track and leave it.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
            if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True only when a service is connected and either has no playlist or one that
                // isSameAs the current list; computed before the list is replaced. Example:
                // service on another playlist gives false; service with no playlist gives true.
                boolean syncService = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                // The saved modes are read first so the freshly loaded list carries the user's
                // shuffle and repeat settings.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through its static accessor rather
                // than the broadcast.
                Playlist newPlaylist = Audio545494_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // syncPlaylist keeps the service on its current track, the list and icons are
                    // redrawn, and the list is saved back so the applied modes reach the file.
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    
                    if (syncService) {
                        // audioService is non-null here because syncService can only be true with
                        // a connected service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    refreshPlaybackUi();
                    
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that produced nothing falls back to expanding the playlist from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as the loaded case, minus the save: the expand request already
                // asked the manager to save afterwards.
                boolean syncService = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio545494_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion finished, so the refresh progress is collapsed whether or not a
                // playlist came back.
                hideRefreshMenuItem();
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR_EXPANDING needs UI work, ending the refresh progress; an unknown
                // status name makes valueOf throw.
                String state = intent.getStringExtra(
                        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshMenuItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Repeat state shows through drawable and tint: OFF takes selectedIconColor, ONE_TRACK
     * switches to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS both end with iconColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = selectedIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updateShuffleIcon(ShuffleMode shuffleMode) {

        // The shuffle indicator is an ImageButton looked up on every call; nothing happens when
        // the layout lacks it.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                // SEQUENTIAL resets the drawable and takes selectedIconColor; SHUFFLE keeps the
                // drawable and takes iconColor.
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = selectedIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        // Both modes come from preferences, so the icons match what the user last chose even
        // before a playlist exists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen; a granted write resumes the stored action
        // for the stored row, otherwise both pending values are cleared.
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setAsWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int titleBgColor, int bodyBgColor) {
        
        // -1 means no toolbar color; the control bar is then left untouched and only the body
        // colors are applied.
        if (titleBgColor != -1) {
            
            toolbarColor = titleBgColor;
            
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyBgColor);
    }
    
    private void applyThemeColors(int bodyBgColor) {
        
        // With no body color, the primary color of the toolbar theme becomes the icon color; a
        // zero theme resource leaves iconColor at its previous value.
        if (bodyBgColor == -1) {
            int colorsThemeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorsThemeResource != 0) {
                bodyBgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorsThemeResource));
                iconColor = bodyBgColor;
            }
        } else {
            iconColor = bodyBgColor;
        }
        
        // selectedIconColor starts as iconColor and becomes the theme's secondary color when the
        // toolbar theme resolves, with iconColor passed along.
        selectedIconColor = iconColor;
        int colorsThemeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorsThemeResource != 0) {
            selectedIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, colorsThemeResource), iconColor);
        }
        
        // Play, pause, prev and next and the time labels take iconColor, while the shuffle and
        // repeat indicators take selectedIconColor, each only when found in the layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio545494_activity_title);
        
        // The music controls stub is inflated into its layout; NO_ID as the inflated id leaves the
        // inflated view's own id in place.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsView.inflate();
            if (musicControlsInflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        
        // Buttons are cached for updatePlayControls, which repeats the lookup if either is still
        // null.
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
        
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        // The layout must contain the recycler, which is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    
        // The station id doubles as themeColor and later names the station in share text.
        if (themeColor == -1) {
            themeColor = StationNames.getStationId(this);
        }
        
        // True when the saved state shows a track-info dialog or an unfinished lookup; it changes
        // the max age passed to loadPlaylist below.
        boolean alreadyRestored = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            alreadyRestored = showingTrackInfo;
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            
            // A saved lookup item means DIALOG_GET_TRACK_INFO was pending; when the dialog is
            // recreated, onPrepareDialog starts a new fetch for it.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) 
            {
                alreadyRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved title is restored at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the launching intent has no autoplay row.
            autoPlayTrack = startIntent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            startIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        
        playlistPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file; any other
        // playlist is built straight from the resource arrays with no service round trip.
        if (Audio545494_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545494_track_types, R.array.Audio545494_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The max age is 0 when a dialog was restored, otherwise 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, one day.
                loadPlaylist((showingTrackInfo || alreadyRestored) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileKey = PLAYLIST_PREFIX;
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Audio545494_track_files,
                        R.array.Audio545494_track_titles, R.array.Audio545494_track_descriptions,
                        R.array.Audio545494_track_types);
                // The built list takes the saved modes and uses the class name as its id, the same
                // id expandPlaylist gives its seed list.
                loadedExpander.source = Playlist.PlaylistMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();

                playlist = loadedExpander.build();

                // Builds or rebinds the adapter, and starts autoplay only if the service is
                // already connected.
                refreshTrackList();
            }
        }
        else {
            // The manager is already busy; a fresh start recomputes expandability, while a
            // recreated screen keeps the flags from its bundle and waits for the manager's
            // broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545494_track_types, R.array.Audio545494_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio545494_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        
        // While this screen is in front, volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // No toolbar swatch has arrived yet, so -1 makes applyThemeColors take colors from the
        // theme.
        applyThemeColors(-1);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); 
    }

    @Override
    protected void onDestroy() {

        // Cancelling and clearing both fields means a late result fails the pendingTrackItem
        // identity check and is dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }

    private SharedPreferences getAppPreferences() {
        // Distinct from getPreferences: this file holds shuffle and repeat modes, while the
        // activity-private file holds list position and player state.
        return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        // Preferences win; with none stored the default is OFF. The later fallbacks consult
        // playlist, then service, then OFF.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(
                    settings.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.SAVE", null,
                this, Audio545494_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The playlist reaches the manager through its static setter before the SAVE intent starts
        // it, so the order of these two calls matters.
        Audio545494_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545494_PlaylistManager.class);
        // The seed list carries only key, source, modes and id; the manager fills it from the four
        // resource arrays named in the extras and saves after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileKey = PLAYLIST_PREFIX;
        expander.source = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio545494_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545494_track_files);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545494_track_titles);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545494_track_descriptions);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545494_track_types);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Shows refresh progress now, or defers it until the options menu exists.
        showRefreshMenuItem();
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.action.LOAD", null,
                this, Audio545494_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The manager receives the file name and the max age in milliseconds.
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            // The local list is shuffled when SHUFFLE is chosen; switching to SEQUENTIAL only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is reshuffled only when its order differs from the local
                    // list; if both are the same object, the shuffle above already covered it.
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                settingsEditor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void showToast(String text) {
        
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is, is saved as listIndex for
            // refreshTrackList to restore.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        // Player state and current index are saved only when a playlist exists;
                        // the list index is saved in all cases.
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Identity of content is decided by isSameAs, not object equality, so a reloaded copy of
        // the same playlist still counts.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    
    private void setAsWithPermission(int requestCode, int position) {
        
        // Stored first so the permission callback or rationale dialog can finish the same action
        // for the same row.
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal a rationale dialog explains the request; its OK button asks
            // with pendingRequestCode, and Cancel, back or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545494.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                // The request code doubles as the action key that onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            
        } else {
            
            // Storage access already granted: the sound is set at once and the pending pair
            // cleared.
            switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private void refreshPlaybackUi() {
        
        // Looked up on every call because onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when the title view is not cached, no status
                    // is known, or the status reads no_track; playTrack drops the cached view to
                    // force this.
                    if (trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int seekEnd = audioService.getDuration();
                    if (seekEnd != -1) {
                        setTotalTimeText(TimeFormat.format(seekEnd));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Restarts the polling runnable only while playing; a paused service leaves
                    // the bar at its current spot.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The seek listener is attached only when the service is on this playlist.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                
                updatePlayControls(audioService.isPlaying());
            }
            else {
                // With no service, or a service on another playlist, the bar is disabled and
                // zeroed, the title reads no_track, blinking stops and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        // The bar is relooked up when onStop has dropped it; the label resets even when no bar
        // exists.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service and starts its current index, or 0
                    // with no playlist; nothing happens before the service connects.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // On this playlist prev and next go to the service; otherwise only the local
                // cursor moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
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
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes, using the stored mode as the
                // current one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }
    
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // The service, the local list, the icon and the stored preference all receive the new
        // mode, so they stay consistent.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                settingsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void refreshTrackList() {

        // Called from onCreate and the manager receiver; does nothing without a recycler.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio545494));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row saved by savePlaybackState, or row 0 when none was saved.
            int firstItemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
        
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // so active playback is not cut off; the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean matchTitle = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean isPausedOnOtherPlaylist = audioService.isPaused() && !matchTitle;
                if (isStopped || isPausedOnOtherPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistPending = false;
            }
            else if (playlistPending) {
                boolean matchTitle = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean isPausedOnOtherPlaylist = audioService.isPaused() && !matchTitle;
                if (isStopped || isPausedOnOtherPlaylist) {
                    playTrack(0);
                }
                playlistPending = false;
            }
        }
    }
    
    private void playTrack(int position) {
        
        if (playlist != null) {
            // The cursor moves even when the play command below is skipped.
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no service, nothing is sent to the
        // service.
        AudioItem audioItem = (adapter != null)
                ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the new track's title
            // from the service.
            trackTitleView = null;
            // An unbound service is bound with the same play intent; the connection callback then
            // refreshes the UI.
            if (serviceBound == false) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void updatePlayControls(boolean playing) {

        // The pause button shows only while playing this playlist; playing another list keeps the
        // play button visible.
        boolean showPauseButton = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }
    
    private void stopBlink() {
        // Needs a known label, and leaves it visible so a stop never strands it hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545494_activity_title);
    }

    private static String analyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text) {
        // The status is stored even without a view, so it can be saved and compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // An expandable list is refreshed when the screen returns: an EXPANDED status expands
        // again, a SAVED one reloads with a one-day max age of 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio545494_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is saved only while a fetch is pending; showTrackInfo clears it once
        // results arrive.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is shown; otherwise the bundle
        // has no offset and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshPending);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds once per start cycle; serviceStarted blocks a second bind while one is pending.
        if (serviceBound == false) {
            if (serviceStarted == false) {
                serviceStarted = true;
                Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only when null, and onStop unregisters it and
        // sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545494.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Shows the disabled, no-track state until the service connects and calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable) {
            if (Audio545494_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so refreshPlaybackUi and the title setters look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // This flag decides whether the share entry is pinned to the toolbar with its icon or
        // removed.
        if (shuffleMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when refreshPending; progress deferred by
        // showRefreshMenuItem starts here once the item is found.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same banner container as onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Refresh saves the list position first, so the expanded list scrolls back to the same
        // row.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            // The shuffle entries leave handled false, so after the mode is set the item also goes
            // to super.onOptionsItemSelected.
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat entries act only with a playlist; otherwise the item falls through to the
            // base class.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.share: {
            String text = "";
            // With a current service track, the text is listening_to plus its title unless that
            // title is no_track, with the stream URL appended for streams.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (title.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.stop:
            // Stop is consumed even when no service is connected.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle entry follows the stored mode.
                MenuItem menuItem2 = subMenu.findItem(getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off entry and moves to single or all for the matching
                // modes.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem menuItem2 = subMenu.findItem(repeatModeId);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
            // can read its scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear showingTrackInfo, so a recreated screen does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel stops the fetch and removes the dialog only while a task is set; once
                    // showTrackInfo cleared it, this does nothing.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Runs on each showDialog; each section with a null or empty value has heading,
            // divider and text hidden, so the dialog shows only what was found.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    CharSequence title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it happens after layout, when the description
                        // height is known; the offset is restored only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                               @Override
                               public void run() {
                                   scrollView.scrollTo(0, trackInfoScrollY);
                               }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GET_TRACK_INFO:
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams are fetched only when their URL is not the last one that failed; a
                // repeat shows the dialog at once with empty metadata.
                if (audioItem.type.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.DialogListener() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                // Only the task for the item still pending may show results. A
                                // task that was cancelled or replaced, and still completes, is
                                // ignored.
                                if (audioItem == pendingTrackItem) {
                                    showTrackInfo(audioItem, result);
                                }
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // REQUEST_FAILED and BAD_PAGE record the URL, so the next request
                                // for it takes the empty-metadata path.
                                if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                    lastHtml = uri;
                                }
                            }
                        });
                        // The field holds the running task so cancelling the progress dialog or
                        // destroying the screen can stop it.
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                    break;
                }

                pendingTrackItem = audioItem;
                StreamMetadataTask.DialogListener callbacks = new StreamMetadataTask.DialogListener() {
                    @Override
                    public void onResult(StreamMetadata result) {
                        // Same identity check as the live path: only the task for the
                        // still-pending item may show its result.
                        if (audioItem == pendingTrackItem) {
                            showTrackInfo(audioItem, result);
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                    metadataTask = assetTask;
                    try {
                        String resourceLocation = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            resourceLocation = folder + "/" + resourceLocation;
                        }
                        
                        AssetFileDescriptor afd = getAssets().openFd(resourceLocation);
                        assetTask.execute(new AssetFileDescriptor[] {afd});
                    } catch (IOException e) {
                        // An unopenable asset clears the lookup and posts an info dialog with the
                        // item title, its description and the offline status.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);

                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = getString(R.string.metadata_status_offline);
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                else {
                    // Items that are neither live nor assets are read by the file task using their
                    // URI.
                    FileMetadataTask fileTask = new FileMetadataTask(callbacks);
                    metadataTask = fileTask;
                    fileTask.execute(new String[] {audioItem.uri});
                }
            }
            else {
                // Without a pending item, for example after cancel, the progress dialog is removed
                // on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }
    
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, which sends it down the empty-metadata path.
        return ((url != null) && (url.equals(lastHtml) == false));
    }

    private void setTrackInfo(AudioItem item, StreamMetadata result) {
        String shoutcastText;
        // A null result and the StreamMetadata.empty() instance both give a bare title and a blank
        // stream section. Any other result fills the listener and bitrate lines.
        if (result != null && result != StreamMetadata.empty()) {
            // Example: item title "T" and song title "S" give "T", a blank line, then "S",
            // separated by the platform line separator.
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online label. Each following value lands on its
            // own line, joined by the platform line separator.
            shoutcastText = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Artist, album and year are always reset to empty here, so their dialog sections stay
        // hidden; only the description comes from the item.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * The task and pending item are cleared at once. A later cancel of the progress dialog then
     * finds no task, and onSaveInstanceState stops saving the item. The dialog swap itself is
     * posted, because onResult may arrive on a path where dialogs cannot be touched directly.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Runs from the task callback; the lines inside the posted runnable then run on the main
        // thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Called with the shown item's URL; its return value is not used.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Brings the service onto newPlaylist while keeping the track the service is already on.
     * Callers assign the playlist field before calling, so the isEqualTo check below compares
     * the service's playlist against the new one. When the service has no playlist yet, the new
     * one is handed over as is. When its playlist does not match by isSameAs(), the method returns
     * early and the service keeps its own playlist untouched.
     */
    private void syncPlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist prevPlaylist = audioService.getPlaylist();
            if (prevPlaylist != null) {
                // Called only when the service already holds a playlist.
                Playlist.prepare();
                
                if (prevPlaylist.isEqualTo(playlist) == false) {
                    boolean matchTitle = prevPlaylist.isSameAs(newPlaylist);
                    if (!matchTitle) {
                        return;
                    }
                    // The service's own current index is trusted when it still points at the
                    // service's current item; otherwise that item is searched in the new list by
                    // item, then by URI.
                    int newIndex = prevPlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || AudioItem.areSame(prevPlaylist.getItem(newIndex), audioService.getCurrentItem()) == false) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newPlaylist.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                
                // The new list takes on the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        
        // One listener serves both buttons and tells them apart by whichButton; back or an outside
        // tap goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a cache service or with an empty name; otherwise it checks the file at the
        // cache service's path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }
    
    private void setAsSound(int position, int type) {
        
        // Needs mounted external storage; any other state produces a toast naming the sound type
        // instead.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot become system sounds; a ringtone also needs a phone
                    // radio, while notification and alarm sounds do not.
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService receives the item, the playlist folder to find it
                            // in, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeLabel(int type) {

        int labelResId;
        // Only the three RingtoneManager types used here have labels; any other type throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            labelResId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            labelResId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    private boolean canWriteSettings() {
        boolean rv = true;
        // Before Android M the write-settings grant does not exist, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rv = Settings.System.canWrite(this);
        }
        return rv;
    }

    private void requestWriteSettings(int requestCode, int requestType) {
        // The pending pair is stored before the dialog, so onActivityResult can resume the action
        // once the user returns from settings.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for this app's write-settings grant; the
                        // outcome arrives in onActivityResult under code 50.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
            // pendingRequestType holds the row saved before the prompt; nothing is set when the
            // grant is empty or denied.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MY_PERMISSIONS_REQUEST_SET_ALARM:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared after every result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    
    private boolean hasTelephony() {
        boolean rv = false;
        // A null TelephonyManager counts as a phone; otherwise any phone type other than NONE
        // does.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                rv = true;
            }
        }
        else {
            rv = true;
        }
        return rv;
    }
    
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        // Same lookup as getRepeatMode: the stored name wins, with SEQUENTIAL as its default.
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(
                    settings.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void hideRefreshMenuItem() {
        // Collapses the refresh action view when one exists, and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    private void showRefreshMenuItem() {
        // Without a menu item yet, remember to start once the menu is created
        boolean delayPending = true;
        // Expands at once when the item exists; otherwise progressWhenReady asks
        // onCreateOptionsMenu to do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayPending = false;
        }
        progressWhenReady = delayPending;
    }
    
    private String describeTrack(AudioItem audioItem) {
        // The result is always wrapped in listening_to, even when empty, for example with no title
        // and no URI.
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                result = title;
                // Present fields are joined in album, artist, year order. Example: title "T",
                // album "A", year "Y" and no artist give "T (A, Y)"; stream items then get a space
                // and their URI.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", ";
                            result += artist;
                        }
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    }
                    else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (audioItem.isStream()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            }
            else {
                // Without a title the URI stands alone, and it is used only when non-empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio545494 activity;
        
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {

            boolean anyChanges = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache use and auto download are sampled once per run and apply to every row.
                boolean cacheUsable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean matchTitle = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when it is on this playlist;
                    // otherwise AudioItem.empty() serves as the current item.
                    AudioItem serviceTrack = (matchTitle) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;

                            boolean onTrackRow = item.matches(serviceTrack);
                            
                            // A downloaded flag is cleared when caching is off or the file is
                            // gone; a DOWNLOADED state without the flag gets the flag back when
                            // the file exists, or drops to NONE.
                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued rows are requested again when auto download is allowed
                                // and the item is downloadable and not live.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                     (matchTitle == false || onTrackRow == false)) {

                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped service leaves it as it is.
                            if (matchTitle && onTrackRow) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(url, cacheState);
                                    anyChanges = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a playback service, only the file checks run and playback states are
                    // left untouched.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return Boolean.valueOf(anyChanges);
        }

        @Override
        protected void onPostExecute(Boolean anyChanges) {

            // The list is redrawn only when the run changed something and was not cancelled.
            if (isCancelled() == false) {
                if (anyChanges.booleanValue()) {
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
}
