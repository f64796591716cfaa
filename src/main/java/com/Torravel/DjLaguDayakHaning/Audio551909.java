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

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click, item-click and context-menu listener for its own controls and
 * PlaylistAdapter rows, so every UI callback lands in one of the methods below.
 */
public class Audio551909 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the SharedPreferences file returned by getPrefs; the shuffle and repeat modes are
     * stored there under PLAYLIST_MODE and REPEAT_MODE, apart from the activity-private
     * preferences used for the list position.
     */
    private static final String BundlePrefix = "com.Torravel.DjLaguDayakHaning.AudioActivity";

    /**
     * Passed to the playlist manager as the maximum age a saved playlist may have; 24 * 60 * 60 *
     * 1000 = 86,400,000, well inside int range, and loadPlaylistFile widens it to long.
     */
    private static final int MAX_METADATA_AGE_MILLISECS = (24 * 60 * 60 * 1000); // 24 hours

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog is shown
     * first while metadata is fetched, and showTrackInfo removes it before showing the track-info
     * dialog.
     */
    private static final int TrackInfoDialog = 2;
    private static final int MetadataProgressDialog = 3;

    private static boolean enabledFlag = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    /**
     * Also saved in onSaveInstanceState, and compared with the no_track string to decide whether a
     * new title may overwrite the current one.
     */
    private String statusText;  // for remembering last track title

    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means not looked up yet; onCreate fills it from StationNames, and the share actions use
     * the station name as text when a track gives no description.
     */
    int     stationId = -1;
    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configChanging;

    /**
     * -1 means no request; 1, 2 and 3 stand for ringtone, notification and alarm, and the same
     * value is used as the runtime-permission request code so onRequestPermissionsResult can map
     * the answer back.
     */
    private int pendingRequest = -1;
    /**
     * -1 means none; onActivityResult resumes a sound request only when this and pendingRequest
     * are both set.
     */
    private int pendingTrackIndex = -1; // used with pendingRequest for sound request

    /**
     * Track index from the launching intent's AutoPlayTrack extra; consumed once by
     * onServiceConnected or refreshAdapter, whichever runs with both playlist and service present,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private MenuItem      refreshItem;          // Refresh menu item
    private boolean       refreshAnimating;     // True if the refresh animation should start once the menu item exists

    // Audio player
    private int  toolbarColor;
    /**
     * Colours for control icons and the dimmer shuffle/repeat indicators; applyIconColor replaces
     * these defaults from the theme or toolbar swatch.
     */
    private int  iconColor = 0xdfffffff;
    private int  indicatorColor  = 0xdfffffff;
    /**
     * Keeps onStart from starting a second bind while the first has not yet reached
     * onServiceConnected.
     */
    private boolean serviceBinding = false;     // true if the audio service is binding
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When true, the connection callback or refreshAdapter starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean   reloadPending;            // true if we need to re-load the playlist when connected to service
    protected RecyclerView     recyclerView;         // Recyclerview
    protected LinearLayoutManager layoutManager;     // Linear layout manager for recyclerview

    /**
     * Play and pause share one slot: updatePlayButtons shows exactly one of them when both views
     * exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop null it, which also lets
     * updateControls overwrite the shown title on the next pass.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Re-read from the layout by updateControls on each call and nulled in onStop; seekBarUpdater
     * stops rescheduling itself while it is null.
     */
    private SeekBar  seekBar;

    /**
     * The list shown by the adapter; it may be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's list after a load or expansion.
     */
    private Playlist        currentPlaylist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingCacheRequest pendingCacheRequest;

    // Onscreen controls
    private boolean   showRingtone = true;     // True if we are allowed to set ringtone
    private boolean   showNotification = true; // True if we are allowed to set notification sound
    private boolean   showAlarm = true;        // True if we are allowed to set alarm sound
    private boolean   showShare = true;        // True if we are allowed to share current track
    private boolean   showShareAction = true;  // True if the share button is to be shown on the action bar

    // Metadata update
    private boolean   refreshNeeded;    // True if the refresh button is to be shown on the action bar
    /**
     * True when the resource arrays describe a playlist that the manager can expand; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean   playlistExpandable;
    /**
     * The trackInfo fields below are filled by showTrackInfo, saved and restored across
     * re-creation, and read by onPrepareDialog to fill the track-info dialog.
     */
    boolean           showingTrackInfo; // True if showing track info
    private View      trackInfoView;
    int               trackInfoScrollY;
    String            trackInfoTitle;
    String            trackInfoAlbum;
    String            trackInfoArtist;
    String            trackInfoYear;
    String            trackInfoShoutcast;
    String            trackInfoDescription;
    /**
     * Item whose metadata is being fetched; while set it is saved in the instance state, and on
     * re-creation it makes onCreate load the playlist with a maximum age of zero.
     */
    AudioItem         pendingTrackInfoItem;
    /**
     * The running metadata fetch, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask      metadataTask;

    // Toast
    private Toast     toast = null;

    // Audio service bookkeeping
    private AudioService audioService;
    /**
     * Tracks only the player connection; audioService itself is not cleared on disconnect.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    /**
     * Set and cleared by cacheConnection; the context-menu cache actions fall back to intents when
     * cacheService is null.
     */
    private boolean cacheBound;                 // True if we are bound to the cache service

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Read from several threads, hence volatile; isNewHtml treats a uri equal to this value as not
     * worth fetching metadata for.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Flipped on each blink tick; the next tick shows or hides the current-time view according to
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the looper of the thread that built it;
     * showTrackInfo and the metadata error paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connects to the player service, aligns the service's playlist with this screen's list, and
     * then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the code below still checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            // Runs before the playlist sync below, so it reflects the service's playlist as it was
            // before this screen pushed its own.
            updateControls();

            // A service paused on this playlist starts the blink, as the Paused broadcast does.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is kept: this screen adopts it when it is the same
                // playlist, and otherwise leaves both lists as they are.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes the adapter show the service's
                        // current index and player state for this playlist.
                        currentPlaylist = servicePlaylist;
                        // startPosition 0 and setAutoResume(false) together keep the service from
                        // resuming an earlier position when it next plays.
                        audioService.startPosition = 0; // disable autoresume
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so this screen's list becomes
                    // the service's list.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0; // disable autoresume
                    audioService.setAutoResume(false);
                }

                // An auto-play request takes precedence over a pending reload; both are cleared so
                // refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Set shuffling and repetition state
            updateShuffleIndicator(getShuffleMode());
            // Both modes come from the persisted preferences, so the indicators match the saved
            // choice even before any playlist is loaded.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its old reference here; isPlaylistPlaying and the other guards
            // still see it until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; each context-menu cache action uses it when set
     * and falls back to a started-service intent otherwise.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchFile runs before mergeAndDelete, and the two calls keep this order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio551909_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    // Blinker Runnable
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each run flips visibility; BlinkTimer sets how often it runs.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing: it moves the seek bar and time text,
     * then reposts itself; it stops once playback stops or the service or seek bar is gone.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // -1 means the service has no position to report, which is shown as 0:00.
            int currentPosition = audioService.getCurrentPosition();

            // Update position text
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                // ProgressBar clamps progress into its range, so -1 leaves the bar at its start.
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            // Update the thumb if we are still playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Someone clicked on a list item to play a track.
    @Override
    public void onItemClick(int which) {
        // Adapter positions start at 0, so a negative index names no row.
        if (which < 0) { // should not happen
            return;
        }

        playTrack(which);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Create context menu for this item.
    @Override
    public void onCreateContextMenu(ContextMenu menu, int which) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(which)) {
            AudioItem track = currentPlaylist.getItem(which);

            if (track != null) {
                menu.setHeaderTitle(track.title);

                // Track info
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when the device reports a phone type, matching the check in
            // setTrackAsSound.
            if (showRingtone && hasTelephony()) {
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotification) {
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarm) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShare) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group id; the item id is the track index, and an id of -1 goes
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem        track;

        int which = item.getItemId();

        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Ringtone
                // bail out if we are not allowed to do this
                if (showRingtone) {
                    // Setting a system sound needs two grants: write-settings (checked here or
                    // requested through the system settings screen) and then storage, which
                    // setSoundWithPermission checks.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, which);
                    } else {
                        requestWriteSettings(1, which);
                    }
                }
                return true;

            case 2: // Notification
                // bail out if we are not allowed to do this
                if (showNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, which);
                    } else {
                        requestWriteSettings(2, which);
                    }
                }
                return true;

            case 3: // Alarm
                // bail out if we are not allowed to do this
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, which);
                    } else {
                        requestWriteSettings(3, which);
                    }
                }
                return true;

            case 4: // Share
                // bail out if we are not allowed to do this
                if (showShare) {
                    // Share text falls back to the station name when the track yields an empty
                    // description.
                    String message = "";

                    if (currentPlaylist != null) {
                        track = currentPlaylist.getItem(which);

                        if (track != null) {
                            message = getTrackDescription(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(share);
                }
                return true;

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog picks
            // up pendingTrackInfoItem and starts the metadata fetch.
            case 6: // Show track info
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(which);
                    if (track != null) {
                        track.type.isLive();
                        pendingTrackInfoItem = track;
                        showDialog(MetadataProgressDialog);
                    }
                }

                return true;

            // Downloads the track into the cache and hands the cache service a PendingIntent that
            // starts playback of this index once the download is done; live tracks and
            // non-downloadable ones are skipped.
            case 11: // Add to cache and play
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(which);

                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Each PendingIntent below gets its own request code from RequestCodes, so
                        // the playlist-load intent and the play intent are kept apart.
                        int requestCode = RequestCodes.next();
                        Playlist list = currentPlaylist;
                        String title = track.title;
                        PendingIntent playIntent;

                        Intent play = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", which);
                        play.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            play.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", list.id);
                        }
                        // The manager prefix and the embedded load intent let the player service
                        // reload this playlist when the PendingIntent fires.
                        play.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551909_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio551909_PlaylistManager.createLoadIntent(this, "Audio551909_playlist.json");
                        play.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        playIntent = PendingIntent.getService(this, requestCode, play, 0);

                        // Without a PendingIntent nothing is queued and an error toast is shown
                        // instead.
                        if (playIntent != null) {
                            // Direct call when bound; otherwise the same download is asked for by
                            // starting the cache service with the uri and the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, playIntent);
                            } else {
                                // Add to cache using an intent
                                Intent add = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                add.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", track.uri);
                                add.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                add.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", playIntent);
                                startService(add);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Queues the download without autoplay, through the bound service or an intent, again
            // only for downloadable non-live tracks.
            case 12: // Download to cache
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(which);

                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(track.uri);
                        } else {
                            // Add to cache using an intent
                            Intent add = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            add.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", track.uri);
                            add.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                            startService(add);
                        }
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the menu action does nothing.
            case 13: // Cancel download
                if (currentPlaylist != null && cacheService != null) {
                    track = currentPlaylist.getItem(which);

                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;

            // Play and Start both start the chosen index through playTrack.
            case 14: // Play
            case 15: // Start
                playTrack(which);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, stop and restart act on the player only when the service is playing this
            // playlist and the row is its current track.
            case 16: // Pause
                if (audioService != null && currentPlaylist != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && currentPlaylist.isCurrentIndex(which)) {
                        audioService.startPosition = 0; // disable autoresume
                        audioService.setAutoResume(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                        return true;
                    }
                }

                return true;

            case 17: // Stop
                if (audioService != null && currentPlaylist != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && currentPlaylist.isCurrentIndex(which)) {
                        audioService.startPosition = 0; // disable autoresume
                        audioService.setAutoResume(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                        return true;
                    }
                }

                return true;

            // Restart rewinds the player to 0 when the row is the current track of the playing
            // playlist; for any other row it resets only the cached progress, and the adapter is
            // refreshed when either succeeds.
            case 18: // Restart from the beginning
                if (audioService != null && currentPlaylist != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean success = false;
                    if (samePlaylist && currentPlaylist.isCurrentIndex(which)) {
                        audioService.startPosition = 0; // disable autoresume
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // Resets the remembered progress too, so the row does not keep showing
                            // the old position.
                            cacheService.updateProgress(currentPlaylist.getUri(which), 0);
                        }
                        success = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(currentPlaylist.getUri(which), 0);
                        success = true;
                    }

                    if (success) {
                        // Refresh adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }

                return true;

            // Removes the track from the cache through the bound service or, when unbound, by
            // starting the cache service with the delete action.
            case 19: // Delete from cache
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(which);

                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(track.uri);
                        } else {
                            // Delete from cache using an intent
                            Intent delete = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", track.uri);
                            startService(delete);
                        }
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    // Get a short description of a track.
    private String getTrackDescription(AudioItem track) {
        String message = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                message = track.title; // Title

                // The parentheses appear only when at least one of album, artist or year is
                // present, and the commas go only between parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";

                    if (hasAlbum) {
                        message = message + album;
                    }

                    if (hasArtist) {
                        if (hasAlbum) {
                            message = message + ", " + artist;
                        } else {
                            message = message + artist;
                        }
                    }

                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            message = message + ", " + year;
                        } else {
                            message = message + year;
                        }
                    }

                    message += ")";
                }

                // Streams get their uri appended, separated by a space when there is already text.
                if (track.isStream()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                message = track.uri;
            }
        }

        return getString(R.string.listening_to, message);
    }

    // Set sound with permission
    private void setSoundWithPermission(int which, int index) {
        pendingRequest = which;
        pendingTrackIndex = index;

        // Check for WRITE_EXTERNAL_STORAGE permission
        int permissionCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission the method returns early; the request code equals which, so
        // onRequestPermissionsResult knows which sound type to set.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest still equals which at this point, so the
                                        // request code matches the direct request below.
                                        ActivityCompat.requestPermissions(Audio551909.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
                return;
            }
        }

        // Reached only with storage permission granted; any value other than 1, 2 or 3 sets
        // nothing.
        switch (which) {
            case 1: // Ringtone
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // Notification
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // Alarm
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver for playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's list
                // with the old list; it is also true when the service has no playlist at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                // The persisted modes are copied onto the new list so a reload does not undo the
                // user's shuffle and repeat choice.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio551909_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;

                    // Syncing runs before refreshAdapter so the adapter and any auto-play see the
                    // service-aligned current index.
                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Resaves the list just loaded through the manager.
                    savePlaylistFile();

                    // Hands the new instance to the service only when it was playing this playlist
                    // or had none.
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0; // disable autoresume
                    }

                    updateControls();

                    // Same paused-state check as onServiceConnected, so a paused player keeps its
                    // blinking time after the list is replaced.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt by expansion from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio551909_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0; // disable autoresume
                    }
                }

                stopRefreshAnim();
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name; valueOf throws for any other
                // string, while a missing extra skips the switch.
                String statusStr = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only an expansion error stops the refresh spinner; saving and
                            // loading errors leave the UI as it is.
                            stopRefreshAnim();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Broadcast receiver for audio service update events
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws for anything else, a
                // missing extra included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Update the UI
                switch (state) {
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlink();
                        // Clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The title is taken from the service as soon as preparing starts, and the
                    // pause button is shown during preparation.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        startBlink();
                        break;

                    // Paused is the one state that starts the blink; the others call startBlink,
                    // which stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Refresh adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string; when the player is stopped and the
                // title shows something, a new text blanks it instead of replacing it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title
                // alone.
                String errorMessage = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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

    // Use the audio service to play a track
    private void playTrack(final int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        // Now get the track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        // Without a track or a bound service nothing is played, but the playlist's current index
        // has already moved.
        if (track == null || audioService == null) {
            return;
        }

        // Set sound playlist
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0; // disable autoresume
        audioService.setAutoResume(false);

        // Uses the service's own play action and class, so the intent reaches the running service.
        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", index);

        startService(play);
        // Forces setTrackTitle to look up the view again and lets updateControls replace the shown
        // title.
        trackTitleView = null;

        // Binding here happens only when not yet bound; the connection callback then runs
        // updateControls itself.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    // Bring the playlist held by the audio service in line with the given playlist
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service list equals currentPlaylist nothing needs mapping, and only the
            // player state is copied.
            if (!servicePlaylist.isEqualTo((Object) currentPlaylist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }

                // The service's index is kept only if it still points at the item the service is
                // playing; otherwise the playing item is searched in the new list, first as an
                // item and then by uri, so a track that moved from index 3 to 5 is found at 5.
                int newCurrentTrack = servicePlaylist.getCurrentIndex();
                if (newCurrentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newCurrentTrack), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        newCurrentTrack = playlist.indexOf(currentTrack);
                        if (newCurrentTrack == -1) {
                            newCurrentTrack = playlist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        newCurrentTrack = -1;
                    }
                }
                // An index not found (-1) or out of range leaves the new list's current index
                // unchanged.
                if (playlist.isValidIndex(newCurrentTrack)) {
                    playlist.setCurrentIndex(newCurrentTrack);
                }
            }

            // The new list takes the service's player state so rows render as playing or paused at
            // once.
            playlist.playerState = audioService.getState();
        }

        // Reached also when the service has no playlist, in which case the list is handed over as
        // it is.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0; // disable autoresume
    }

    // Set up the list adapter and restore the list position
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio551909));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Activity-private preferences, holding listIndex, kept apart from the getPrefs file used
        // for modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist; a player busy with anything else is left alone, and autoPlayTrack is
                // dropped either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play and no reload pending there is nothing to start, and
                // reloadPending stays as it is.
                if (!reloadPending) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * In the background, walks currentPlaylist and reconciles every known cache entry with the
     * files on disk and with what the player service is doing, returning whether any entry changed
     * so onPostExecute can redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio551909 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.currentPlaylist != null && owner.cacheService != null) {
                boolean enableCaching = NetworkUtils.isCacheEnabled();
                boolean enableDownloading = NetworkUtils.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean matchingPlaylist = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, currentAudio is AudioItem.empty()
                    // rather than the service's item.
                    AudioItem currentAudio = matchingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int          numberOfShoutcasts = owner.currentPlaylist.size();

                    // Checks isCancelled on every pass, so onStop's cancel ends the walk between
                    // tracks.
                    for (int track = 0; track < numberOfShoutcasts && !isCancelled(); track++) {
                        AudioItem shoutcastItem = owner.currentPlaylist.getItem(track);
                        if (shoutcastItem == null) {
                            continue;
                        }

                        String uri = shoutcastItem.uri;
                        boolean playing = shoutcastItem.matches(currentAudio);
                        if (owner.cacheService.isKnown(uri)) {
                            CacheItem item = owner.cacheService.getCacheItem(uri);
                            // A flagged entry is kept only while caching is enabled and its file
                            // exists; an unflagged DOWNLOADED entry gets the flag when the file
                            // exists and is reset to NONE when it does not.
                            if (item.downloaded) {
                                // Pinned item: Check it and unmark if needed
                                boolean okay = enableCaching && owner.existsInContentCache(item.fileName);

                                if (!okay) {
                                    // Item is no longer valid (caching is off or file is gone)
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Unpinned downloaded item: See if the item was marked as downloaded but does not actually exist
                                boolean okay = enableCaching && owner.existsInContentCache(item.fileName);

                                if (okay) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    // Item is no longer valid (caching was turned off or file is gone) so set its state to NONE
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // A queued entry is requested again when auto-download is on, except
                            // for live or non-downloadable tracks.
                            if (enableDownloading && state == CacheItem.CacheState.QUEUED) {
                                // If download is enabled, re-queue the item if it was marked as queued
                                if (shoutcastItem.isDownloadable() && !shoutcastItem.type.isLive()) {
                                    owner.cacheService.requestDownload(shoutcastItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !playing)) {
                                // If item state is PLAYING or STREAMING, reset to STOPPED because service is no longer playing this item
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // If this is the currently playing item, set its state
                        if (matchingPlaylist && playing) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int          numberOfShoutcasts = owner.currentPlaylist.size();

                    for (int track = 0; track < numberOfShoutcasts && !isCancelled(); track++) {
                        AudioItem shoutcastItem = owner.currentPlaylist.getItem(track);
                        if (shoutcastItem == null) {
                            continue;
                        }

                        String uri = shoutcastItem.uri;
                        if (owner.cacheService.isKnown(uri)) {
                            CacheItem item = owner.cacheService.getCacheItem(uri);
                            if (item.downloaded) {
                                // Pinned item: Check it and unmark if needed
                                boolean okay = enableCaching && owner.existsInContentCache(item.fileName);

                                if (!okay) {
                                    // Item is no longer valid (caching is off or file is gone)
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Unpinned downloaded item: See if the item was marked as downloaded but does not actually exist
                                boolean okay = enableCaching && owner.existsInContentCache(item.fileName);

                                if (okay) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    // Item is no longer valid (caching was turned off or file is gone) so set its state to NONE
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when the walk changed something and the task was not cancelled in the
         * meantime.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // If we are still alive and not cancelled, and the cache was updated and we have a view, cause the view to refresh
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Tell whether a cached file exists for the given cache file name
    private boolean existsInContentCache(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Update all controls, based on current state
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The idle state shows zero times and the no_track title, and redraws the list so no row
        // looks active.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Initialize seek bar contents
        seekBar.setEnabled(true);

        // Only a loaded track has a duration to size the seek bar with; a position or duration of
        // -1 shows as 0:00.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's title is used only when none is shown yet, the view was dropped, or
            // the title is the no_track text.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String timeString;

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTime(timeString);

            int duration = audioService.getDuration();
            timeString = duration != -1 ? TimeFormat.format(duration) : "0:00";
            setTotalTime(timeString);

            // The updater is started only while playing, and it stops itself once playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000); // update time display every second while playing
            }
        } else {
            seekBar.setProgress(0);
        }

        // A fresh listener is set on each call; only changes from the user seek, and they reach
        // the player only while it plays this playlist, though the time text follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    // Save track and playlist information
    private void savePlaylistFile() {
        Intent savePlaylist = new Intent("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.action.SAVE", null, this, Audio551909_PlaylistManager.class);
        savePlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551909_playlist.json");
        Audio551909_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(savePlaylist);
    }

    /**
     * Asks the manager to load Audio551909_playlist.json if it is no older than timeoutMillisecs;
     * the answer comes back through PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long timeoutMillisecs) {
        Intent loadPlaylist = new Intent("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.action.LOAD", null, this, Audio551909_PlaylistManager.class);
        loadPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551909_playlist.json");
        loadPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillisecs);
        startService(loadPlaylist);
    }

    /**
     * Seeds the manager with a list carrying only this playlist's key, id and modes, then asks it
     * to fill the list from the four resource arrays and save it; the refresh icon spins until the
     * EXPANDED or expansion-error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551909_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // fileKey and id match onCreate's non-expandable branch; keep the two in step.
        builder.fileKey = "Audio551909/playlist_987199_245788_551909";
        builder.source = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio551909_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551909_track_files);
        expandPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551909_track_titles);
        expandPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551909_track_descriptions);
        expandPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551909_track_types);
        expandPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551909_playlist.json");
        // Makes the manager save after expanding, which is why the EXPANDED branch of the receiver
        // does not save.
        expandPlaylist.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylist);

        // Start spinning the refresh icon
        startRefreshAnim();
    }

    // Call when track info should be shown
    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(MetadataProgressDialog);

                    String displayString;
                    String statusString = "";

                    // StreamMetadata.empty() is compared by reference; that object, or null, means
                    // no stream data, and only the title is shown.
                    if (result != null && result != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the display is the item title, a blank line, then the
                        // song, separated by the platform line separator.
                        if (result.getSongTitle().length() > 0) {
                            displayString = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            displayString = item.title;
                        }

                        // Status
                        statusString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        displayString = item.title;
                    }

                    // Album, artist and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoTitle = displayString;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = statusString;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialog);

                    isNewHtml(item.uri);
                }});
        }
    }

    /**
     * Sets the mode on this screen's list (shuffling it when turned on) and on the service's list,
     * then updates the indicator, persists the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // The service's list is a separate object only when the service holds another instance; it
        // is updated as well so playback follows the new mode.
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when hasSameOrder reports a
                // difference from currentPlaylist.
                boolean needShuffle = (currentPlaylist != null) ? !serviceList.hasSameOrder(currentPlaylist) : true;

                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Persist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads; commit writes
                // synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // Set the shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's list, updates the indicator, persists the
     * mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Persist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // Set the repeat indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The second setColorFilter call, with iconColor, is the filter that remains.
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    // Prepare and show a track info dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TrackInfoDialog:
                // Fields are filled only while the dialog is meant to be showing and its view was
                // inflated by onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) break;

                // Set the title field based on the item
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(R.string.track_has_no_title);
                    }
                }

                // Set the artist field
                View tvLabel = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the album field
                tvLabel = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the year field
                tvLabel = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast field
                tvLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set the description field
                tvLabel = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Posting the scroll lets the view lay out its new text before it is
                        // scrolled to the saved offset.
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
                } else {
                    if (tvLabel != null) {
                        tvLabel.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks a metadata task by item kind: stream data for live items, asset metadata for
            // packaged files, file metadata otherwise; the chosen listener later reports back, and
            // showTrackInfo closes this dialog.
            case MetadataProgressDialog:
                final AudioItem item = pendingTrackInfoItem;

                // With no item (for example after re-creation without one) nothing is fetched and
                // MissingItemRunnable is posted instead.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new MissingItemRunnable(this));
                    }
                    return;
                }

                // A live item whose uri equals lastBadHtml gets the dialog at once with empty
                // metadata instead of a new fetch.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        Audio551909StreamInfoListener listener = new Audio551909StreamInfoListener(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    return;
                }

                pendingTrackInfoItem = item;

                Audio551909TrackInfoListener listener = new Audio551909TrackInfoListener(this, item);

                // Asset paths are joined to the playlist folder when one is set: folder "music"
                // and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;

                    try {
                        String uri = item.uri;
                        String folder = null;
                        if (currentPlaylist != null) {
                            folder = currentPlaylist.folder;
                        }
                        String fullUri;
                        if (folder == null || "".equals(folder)) {
                            fullUri = uri;
                        } else {
                            fullUri = folder + "/" + uri;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(fullUri);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ItemErrorRunnable(this, item));
                        }
                    }
                } else {
                    FileMetadataTask task = new FileMetadataTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                }
                break;

            default:
                break;
        }
    }

    // Save transient state during re-creation of activity on rotation
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();

        switch (id) {
            // The list position is saved first so refreshAdapter can scroll back to it after the
            // expansion.
            case R.id.refresh:
                savePositionState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shares the now-playing text (plus the stream uri) when the service has a track,
            // otherwise the description of the playlist's current item, and falls back to the
            // station name when that gives nothing.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    message = getTrackDescription(currentPlaylist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(share);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so they are also offered to the superclass
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat modes are set only when a playlist exists; otherwise the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Prepare Options menu -- check the current shuffle and repeat modes
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int menuItemId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set Show as Action attributes, as appropriate for audio list menu
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for the spinner calls; setting it to null when refresh is removed
        // makes startRefreshAnim only remember the request.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnim();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;

        switch (which) {
            case TrackInfoDialog:
                // inflate the layout manually so we can specify a close onClickListener
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = (Dialog) new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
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

            case MetadataProgressDialog:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops a running fetch and forgets
                                // its item, so a late result is not expected.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(MetadataProgressDialog);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(which);
        }

        return dialog;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551909_activity_title);
    }

    // Activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) { // WRITE_SETTINGS Request
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Tell whether we can write settings
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    // Tell whether or not we have telephony
    private boolean hasTelephony() {
        boolean retVal = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                retVal = false;
            }
        }

        return( retVal );
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // obtain the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551909_activity_title);

        // Inflate the view stub for the music controls and set its inflated-ID to -1,
        // so the view hierarchy doesn't get broken.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // See if we have a play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // See if we have a pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // See if we have a previous track button
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // See if we have a next track button
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // See if we have shuffle and repeat mode buttons
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must hold the recycler view; it is used without a null check here and in many
        // methods below.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Restore saved metadata notification state
        boolean wasShowingTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata fetch was in flight, so the playlist is loaded fresh (maximum age 0) as
            // when the dialog was showing.
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            // -1 when the launching intent carries no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;
        // A manager job already running for this playlist is not restarted; its broadcasts deliver
        // the result instead.
        if (!Audio551909_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551909_track_types, R.array.Audio551909_track_files);

            // Expandable lists are loaded from the saved file, with maximum age 0 when track info
            // was showing or being fetched, so the file is ignored and the list re-expanded.
            if (playlistExpandable) {
                refreshNeeded = true;
                // First look for saved playlist, and if present, only expand if it is older than MAX_METADATA_AGE_MILLISECS
                loadPlaylistFile(showingTrackInfo || wasShowingTrackInfo ? 0 : MAX_METADATA_AGE_MILLISECS);
            } else {
                // Playlist cannot be expanded -- just build it from what we have
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.fileKey = "Audio551909/playlist_987199_245788_551909";
                builder = builder.fromResources(this, R.array.Audio551909_track_files,
                        R.array.Audio551909_track_titles, R.array.Audio551909_track_descriptions,
                        R.array.Audio551909_track_types);
                builder.source = Playlist.PlaylistMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                // Built synchronously; refreshAdapter can start auto-play only if the service is
                // already connected, otherwise onServiceConnected does it.
                currentPlaylist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a running job the refresh flags are computed here; after
            // re-creation they come from the saved state, and the spinner restarts if the job is
            // an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551909_track_types, R.array.Audio551909_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio551909_PlaylistManager.isExpanding(this)) {
                startRefreshAnim();
            }
        }

        // Ensure volume controls are tied to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getDefaultDisplay can be absent, so the rotation keeps -1 in that case.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Get icon colors
        applyIconColor(-1);
    }

    // Start spinning the refresh action icon, or remember to do so once the menu item exists
    private void startRefreshAnim() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    // Stop the refresh action icon from spinning
    private void stopRefreshAnim() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves dialog, refresh and title state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save current scroll position in case the activity is re-created
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    // Request write settings permission.
    private void requestWriteSettings(final int which, int index) {
        pendingRequest = which;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names this app's package, so the settings
                                // screen opens for it.
                                writeIntent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                                startActivityForResult(writeIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Pushes this screen's list first, since the service may have been started
                    // with another or none, then plays the playlist's current index (0 without a
                    // playlist).
                    if (audioService != null) {
                        // Set sound playlist if necessary. Can happen if the service was never started.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0; // disable autoresume

                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;

                        if (currentPlaylist != null) {
                            trackIndex = currentPlaylist.getCurrentIndex();
                        }

                        play.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

                        startService(play);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;

                // While the service plays this playlist it moves between tracks; otherwise only
                // the playlist's current index moves and the list is redrawn.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prev);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blink timer and leaves the current time visible; nothing is done until
     * currentTimeView has been looked up.
     */
    private void startBlink() {
        // Blinking stops only once setCurrentTime has looked up currentTimeView.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up on first use and keeps it; later calls only set the text.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Update play control state. isPlaying tells whether we are playing or buffering.
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Set the content view
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Reload or re-expand the playlist when coming back to the activity
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio551909_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(MAX_METADATA_AGE_MILLISECS);
            }
        }
    }

    /**
     * Private preferences file named by BundlePrefix, holding the persisted shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(BundlePrefix, MODE_PRIVATE);
    }

    // Get current shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Get current repeat mode
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    // Save activity and player state to SharedPreferences.
    private void savePositionState() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    // Get the list index
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        // Stored by enum name together with the current index, which may be -1.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Callback when we are stopping.
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio551909_PlaylistManager.isSaving(this)){
            savePlaylistFile();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        this.stopRefreshAnim();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent uses the service's START action with player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent start = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
            bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
            f.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            f.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            f.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.Torravel.DjLaguDayakHaning.Audio551909.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remember list position in case we get hidden or rebooted.
        this.savePositionState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }

    // Apply the toolbar swatch colors to the music controls
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyIconColor(swatchIconColor);
    }

    /**
     * True only when the service's playlist is the same playlist as this screen's list; most UI
     * updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null uri is never new; otherwise any uri other than the last one recorded in lastBadHtml
     * is.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * -1 takes the icon colour from the toolbar theme's primary colour; any other value is used as
     * given, and the indicator colour is derived from it through the theme when one resolves.
     */
    private void applyIconColor(int iconColheight) {
        if (iconColheight == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            iconColor = iconColheight;
        }

        // Starts equal to the icon colour and is replaced by the theme's secondary colour when a
        // toolbar theme is found.
        indicatorColor = iconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whether the grant was given or not, so a denied request
        // is not retried.
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String retVal;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return retVal;
    }

    // Use the ringtone service to set the track as the appropriate system sound.
    private void setTrackAsSound(int position, int soundType) {
        // ensure there is external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Streams cannot be set as sound
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // If no telephony, ring tones are not available
        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
            // Build the intent
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent = intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", item);
            intent = intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent = intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", soundType);

            // Start the service that sets the sound
            startService(intent);
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button id; dismissing
     * without a button calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener response, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, response)
                .setNegativeButton(android.R.string.cancel, response)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * One Toast is created and reused, so a new message replaces the one showing rather than
     * queuing behind it; empty messages are ignored.
     */
    private void showToast(String message) {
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
}
