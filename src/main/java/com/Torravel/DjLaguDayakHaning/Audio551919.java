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
 * Implements View.OnClickListener for the control-bar buttons and the adapter's click and
 * context-menu callbacks. Playback commands go to AudioService as intents through startService,
 * while reads such as state, position and current item go through the bound service instance held
 * in audioService.
 */
public class Audio551919 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One static helper is shared by every instance of this activity, and it is only consulted by
     * isParentReachable.
     */
    private static ThemeHelper activityHelper = new ThemeHelper();

    /**
     * Assigned in onCreate, before onStart registers the three receivers through it, so the
     * lifecycle order guarantees it is set when registration happens. Broadcasts sent through it
     * stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager = null;

    // BroadcastReceiver for changes in AudioService's state.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are non-null exactly while registered: onStart creates one only when the field is
     * null, and onStop unregisters it and sets it back to null, so a receiver is never registered
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. It stays null until
     * binding completes, so every use in this class checks for null first.
     */
    private AudioService audioService;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * audioServiceBinding is set before bindService is called, so a second onStart or playTrack
     * does not issue another bind while the first one is pending. onStop clears both flags
     * together after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound = false;

    /**
     * The activity's own copy of the track list. It can be replaced wholesale by the manager's
     * shared playlist or by the service's instance. When it isSameAs the service's playlist, this
     * screen controls the live playback (see isPlayingThisPlaylist).
     */
    private Playlist playlist;
    /**
     * Computed in onCreate from the track-type and track-file resource arrays and kept in the
     * saved instance state. When true, loading, expanding and saving all go through the playlist
     * manager service instead of building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist. It is consumed, and
     * reset to false, by whichever of onServiceConnected or refreshPlaylistView sees both first.
     */
    private boolean pendingAutoPlay;
    // Track to start playing once the playlist is available (-1 = none).
    private int autoPlayTrack = -1;

    /**
     * Stored only when onToolbarSwatchReady receives a value other than -1, and then used as the
     * background of the music controls.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from this manager and
     * refreshPlaylistView scrolls back to that row, so the list position survives pauses.
     */
    protected LinearLayoutManager layoutManager;
    private PendingCacheRequest pendingCacheRemoval;
    /**
     * Cancelled and cleared in onStop, so a sync that is still running stops touching the cache
     * records once the activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single reused Toast, so quick repeated mode changes replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Re-read from PodcastPreferences in each onStart, so a player-type setting changed elsewhere
     * is picked up when the screen returns.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Which track options are offered.
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a selected entry. The ringtone entry additionally needs
     * hasTelephony.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share toolbar action or removes it.
     */
    private boolean shareVisible = true;

    // Station id used for the default share text.
    int cachedColor = -1;

    // Progress blinker.
    private boolean blinkVisible = false;
    /**
     * Each time the BlinkTimer runs this task it flips the elapsed-time view between visible and
     * invisible, so the time flashes while the timer is started. The Paused state starts it, and
     * startBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so the next run shows the opposite
                // visibility; without this the view would keep one state.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created when the activity is constructed on the main thread, so work posted to it runs on
     * the UI thread. The metadata callbacks rely on this to touch dialogs and fields safely from
     * task results.
     */
    private final Handler uiHandler = new Handler();

    // Progress updater.
    private Runnable progressUpdater = new Runnable() {
        // Polls the service for the playback position and mirrors it on the seek bar and the
        // elapsed-time text. A position of -1 is shown as 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The task reposts itself every 1000 ms only while the service reports
                    // playing. After a pause or stop the loop ends, and refreshControls starts it
                    // again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Main AudioService connection.

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind issued in onStart or playTrack completes. It caches the service,
        // redraws the controls, reconciles the activity's playlist with the service's playlist,
        // and then performs any pending autoplay request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the app's ServiceBinder and the service is read from its
            // reference. A null result is tolerated by the checks that follow.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            audioServiceBound = true;
            // Controls are refreshed first, so the seek bar, buttons and title reflect the
            // service's current state before any playlist change below.
            refreshControls();

            if (audioService != null) {
                // When the service is paused on this activity's playlist, the elapsed time starts
                // flashing, matching what the Paused broadcast does.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist.
                // Resetting startPosition to 0 and turning auto-resume off means the next play
                // request starts from its beginning instead of resuming.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes priority over pendingAutoPlay.
                // Both are cleared after use, so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from whichever playlist ended
            // up active.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared here. The audioService reference is kept, so the null
        // checks elsewhere do not detect an unexpected disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    // AudioCacheService connection.

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection the cache service is switched to the common file audio_cache.dat first,
        // and only then asked to mergeAndDelete this activity's own cache file, so the merge has a
        // target file.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio551919_cache.dat");
        }

        // Dropping the pending removal request keeps a request made for the lost service from
        // being applied later.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheRemoval = null;
        }
    };

    /**
     * Builds share text from an item as "title (artist, album, year)", using only the parts that
     * are non-empty. A stream also gets its URI appended. An item without a title falls back to
     * its URI alone, and a null item gives an empty description. For example, title "Song", no
     * artist, album "Hits" and year "1999" gives "Song (Hits, 1999)". The result is always passed
     * through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                description = title;

                // For a stream item named "Radio", the description becomes "Radio " followed by
                // the stream URI, so the shared text carries the address.
                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * A negative index, such as a click on a row without a position, is ignored. The two calls
     * after playTrack compute analytics values whose results are not used.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id of each entry carries the row index and the group id selects the action (6
     * track info, 1 ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both
     * back. No entries are added for an index that is not valid in the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem source = playlist.getItem(index);
            if (source != null) {
                menu.setHeaderTitle(source.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // When the row's item is null, the generic title is shown and the track-info entry
                // is left out, because that entry needs an item.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These fields hold the text for the track-info dialog. They are filled by showTrackInfo or by
     * the file and asset metadata callback, read in onPrepareDialog, and saved and restored across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    /**
     * The vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState,
     * reapplied after layout in onPrepareDialog, and reset to 0 whenever a new track's info is
     * shown.
     */
    int trackInfoScrollY;

    // Receivers.

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioService broadcasts, but only while this activity's playlist is the
         * service's playlist. Events from another playlist would otherwise overwrite this screen's
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the state extra is missing or is not the name of a
                // PlaybackState, so the service must always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // any flashing and resets the progress display to 0:00 before the new track
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshControls re-reads the duration and position and restarts
                    // progressUpdater, which stopped on its own when playback last paused.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        startBlinking();
                        break;

                    // When paused, the play button returns and the elapsed time starts flashing.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop sets seekBar to null, so a Stopped event arriving later looks the
                    // view up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startBlinking();

                        // The title is blanked unless it already shows the no_track message, which
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their appearance follows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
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

            // Ringtone results need no UI update here.
            if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
         * shared playlist and carry over the user's modes, NOT_LOADED falls back to expanding from
         * resources, and an expansion error hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the service
                // against the old playlist. It is true when the service holds no playlist or is
                // playing the one this screen showed. Then playback moves over to the new
                // instance.
                boolean keepPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // Shuffle and repeat modes are read from preferences before the swap and written
                // onto the loaded playlist, so the modes stored in the file do not override the
                // user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio551919_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track index into the new
                    // playlist before the view and indicators are redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading republishes the playlist as the manager's shared
                    // one and asks the manager to write it back to the JSON file.
                    savePlaylist();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the list is rebuilt from the resource
                // arrays, and PLAYLIST_EXPANDED arrives later.
                expandPlaylist();
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without calling savePlaylist here, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden whether or not a shared playlist was available.
                boolean keepPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio551919_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through Enum.valueOf, so an unknown name throws. Only an
                // expansion error changes the UI, by hiding the refresh progress.
                String statusString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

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

    // Hands the new playlist to AudioService, carrying over the current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already holds a different instance of the same playlist, its current
        // track is carried into newPlaylist. The service's index is used when it still points at
        // the service's current item; otherwise the item is found in newPlaylist by indexOf, and
        // then by URI. For example, if the service plays the item with URI X but its index is
        // stale, and newPlaylist has X at 5, index 5 is set. If the service holds an unrelated
        // playlist, the method returns without replacing it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // At both call sites the playlist field already points at newPlaylist, so this
                // test skips the index carry-over when the service's playlist equals the one being
                // installed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1, or an index whose item is not the service's current item,
                    // means the stored index cannot be trusted, so the position is looked up by
                    // item instead.
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        // Current index in servicePlaylist is invalid
                        // or does not match current item in AudioService.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index that cannot be found in newPlaylist (still -1) is not applied, so
                    // the new playlist keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's state is copied onto the playlist, so savePlaybackState later
                // stores the real player state under playerState.
                newPlaylist.playerState = audioService.getState();
            }

            // This hand-over is also reached when the service had no playlist at all, which
            // installs newPlaylist as the first playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix. Every caller in this class
     * discards the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * The item whose info is being fetched. It is parcelled into the saved state, and a restored
     * value makes onCreate treat the track-info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Written by the stream task's error callback and read on the UI thread; volatile makes the
     * write visible across threads. A stream whose URI equals this value is not queried again, and
     * the value survives recreation through the saved state.
     */
    volatile String lastBad7Html;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and it is saved so that a recreated activity knows about it.
     */
    boolean showingTrackInfo;

    /**
     * Asks the playlist manager service to load Audio551919_playlist.json, passing a maximum age
     * in milliseconds. Callers pass either 0 or one day, 1*24*60*60*1000 = 86,400,000 ms. The
     * outcome comes back as a LOADED, NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.action.LOAD", null, this, Audio551919_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551919_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from a task's callback, so all work is posted to the UI thread. The pending
     * task and item are cleared first, so a later cancel of the progress dialog finds nothing to
     * cancel. The posted work dismisses the progress dialog, fills the dialog fields and shows the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(REFRESHING_TRACK_INFO_DIALOG_ID);

                    String shoutcast = "";
                    // Stream details appear only for real metadata. Null or StreamMetadata.empty()
                    // yields a title-only dialog.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title is added after a blank line, for example "Radio"
                        // plus two line separators plus "Song A". Otherwise only the item title is
                        // used.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online for any non-zero status and offline for 0.
                        // Listener counts and bitrate follow, each on its own line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline +
                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked because stream metadata carries none of
                    // them, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isDifferentFromLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the shuffle icon in the active colour. SHUFFLE only
     * switches to the default colour and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it on SHUFFLE, then to the
     * service's playlist. The service's playlist is reshuffled only when hasSameOrder says it
     * differs from the activity's order, or when the activity has no playlist. The mode is then
     * stored and drawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in getPrefs. getShuffleMode reads it back from there,
                // so the preference, not the playlist field, is what the indicators and menus
                // show.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null here, so those mode changes happen without a toast. Button
        // taps pass a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the plain repeat icon in the active colour, ONE_TRACK uses the repeat-one icon in
     * the default colour, and ALL_TRACKS uses the plain repeat icon in the default colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so that playback in progress follows the new mode right away.
     * Then the activity's playlist is updated and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The separate
     * cancel listener covers back-press or touch-outside dismissal, so callers can clear their
     * pending state on every way the dialog can close.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * These hold the requested action across the asynchronous permission dialogs and the settings
     * screen, with -1 meaning none. The type is the menu group code 1, 2 or 3, not the ringtone
     * type; group 3 (alarm) maps to ringtone type 4 where the request is carried out.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The pause button is shown only when the caller says playback is on and this activity's
     * playlist is the service's; otherwise the play button is shown. Exactly one of the two
     * buttons is visible.
     */
    private void updatePlayButtons(boolean getPlaying) {
        boolean playing = (getPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream URI. A null URI gives
     * false, so no stream metadata request is made for it.
     */
    private boolean isDifferentFromLastBad7Html(String htmlPatternString) {
        return (htmlPatternString != null && !htmlPatternString.equals(lastBad7Html));
    }

    /**
     * Enum.valueOf never returns null and throws on an unknown stored name, so the fallbacks below
     * run only when getPrefs returns null. Those fallbacks use the playlist's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The same scheme as getShuffleMode, reading REPEAT_MODE with OFF as the default. The playlist
     * and service fallbacks apply only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Null or empty text shows nothing. Otherwise the single Toast is created on first use and its
     * text replaced on later calls.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Both colours start at the same fixed ARGB value until applyColorTheme replaces them.
     * defaultIconColor tints the ordinary controls and text, and activeIconColor tints the shuffle
     * and repeat indicators.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * An argument of -1 means no text colour came from the toolbar swatch. In that case the
     * default colour is taken from the toolbar theme's primary colour when that theme attribute
     * resolves to a non-zero id, and otherwise the previous value is kept. The active colour is
     * the toolbar theme's secondary colour, with the default colour as fallback, and all the
     * control views are then re-tinted.
     */
    private void applyColorTheme(int actionBarTextColor) {
        if (actionBarTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            defaultIconColor = actionBarTextColor;
        }
        // Set default color.
        activeIconColor = defaultIconColor;

        // Set active color only if a theme has been specified for the toolbar.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    defaultIconColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultIconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

    // Private stuff.

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps ringtone type codes to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Any
        // other code throws IllegalArgumentException. In this class, setRingtoneFromItem is only
        // ever called with 1, 2 or 4.
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not live, and that a ringtone (type 1) is only set on a
     * device with telephony. Each failed check shows its own toast. On success the item, its
     * playlist folder and the type go to SetRingtoneService, which reports back through the
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (!item.type.isLive()) {
                        // Only type 1 needs telephony, so notification (2) and alarm (4) sounds
                        // can still be set on devices without a phone.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(Audio551919.this, SetRingtoneService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(Audio551919.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio551919.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio551919.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio551919.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio551919.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the index on the activity's playlist, then reads the item at that same index from the
     * adapter. It returns early without an item or without a service. Otherwise it hands the
     * playlist over, resets startPosition and auto-resume, and sends the play intent with
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes the next refreshControls treat the title as unset
        // and replace it with the service's now-playing text.
        trackTitleView = null;

        // When not yet bound, the same play intent is used to bind, and onServiceConnected later
        // refreshes the controls. When already bound, they are refreshed right away.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshControls();
        }
    }

    /**
     * A missing TelephonyManager is counted as having telephony. Only a manager that reports
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu has not been created yet, refreshActive records the request so
     * onCreateOptionsMenu can show it later. Otherwise the refresh item's action view is expanded
     * at once.
     */
    private void showRefreshAction() {
        refreshActive = (shareMenuItem == null);
        if (!refreshActive) {
            android.support.v4.view.MenuItemCompat.expandActionView(shareMenuItem);
        }
    }

    /**
     * Collapses the refresh action view when the item exists and always clears the request flag,
     * so a later menu rebuild does not show it again.
     */
    private void hideRefreshAction() {
        if (shareMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(shareMenuItem);
        }
        refreshActive = false;
    }

    /**
     * The playlist is published as the manager's shared playlist before the SAVE intent is sent,
     * so the manager has something to write when it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.action.SAVE", null, this, Audio551919_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551919_playlist.json");
        Audio551919_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a playlist built without fromResources, but with the same fileKey, id and current
     * modes used in onCreate, as the shared playlist. The resource array ids are then passed to
     * the manager, which expands the list and saves it. The refresh action shows progress until
     * PLAYLIST_EXPANDED or an expansion error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551919_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.fileKey = "Audio551919/playlist_987199_245788_551919";
        playlistBuilder.source = Playlist.PlaylistMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id onCreate assigns, so playlists
        // built on either path carry one id.
        playlistBuilder.id = getClass().getName();
        Audio551919_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551919_track_files);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551919_track_titles);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551919_track_descriptions);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551919_track_types);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551919_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and rebinds it to the current playlist afterwards, then
     * restores the stored scroll row. If both the playlist and the service exist, it also performs
     * a pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551919));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState under listIndex is restored, with 0 as the
            // default for a first visit.
            int scrollToPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToPosition);
            }
        }

        // If the playlist and the service are available, start any requested playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or while it is paused
                // on some other playlist. A paused or playing session on this same playlist is
                // never restarted from here.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared even when it was not started, so the request from
                // the launching intent is acted on at most once.
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    // Without a pending request there is nothing to start, and the method ends
                    // here.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Reached after either branch has run, so both kinds of autoplay request are consumed
            // once the playlist and service are present.
            pendingAutoPlay = false;
        }
    }

    /**
     * Cached views. seekBar is set to null in onStop and looked up again by refreshControls or the
     * Stopped handler.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the refresh menu item found in onCreateOptionsMenu, or null when that item was
     * removed. showRefreshAction and hideRefreshAction expand and collapse it.
     */
    private MenuItem shareMenuItem;
    /**
     * Whether the refresh action should be showing progress. It is stored in the saved state under
     * SAVED_PROGRESS_DISABLED and applied when the menu is built.
     */
    private boolean refreshActive;
    /**
     * Whether the menu keeps the refresh item at all. It is set for expandable playlists and kept
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Stops the blinker and forces the elapsed time visible, so the display is steady during
     * preparing, playing and stopped states.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onPause and before a refresh. It records the first fully visible row, using 0
     * when there is none (empty list or no row fully shown), plus the player state and current
     * track index when a playlist exists. These go to the activity-private preferences, not the
     * named file used for modes.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist isSameAs the
     * service's playlist. Broadcast handling, seeking and prev/next routing depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The view is looked up lazily, so calls made before it exists, or before it is cached, still
     * reach it once it is in the layout.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The last title text, kept apart from the view so that it survives view lookups and
     * recreation through the saved state, and so that it can be compared with the no_track
     * message.
     */
    private String statusText;

    /**
     * The text is recorded even when the view cannot be found, so the saved state still holds it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the seek bar again on every call and then takes one of two branches. For an active
     * playlist it sets range, position, times and title and starts the progress loop. Otherwise it
     * disables the bar, resets times to 0:00, shows no_track and redraws the rows.
     */
    private void refreshControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, nothing has been
                    // set, or the no_track message is showing, so an error or broadcast text shown
                    // earlier stays in place.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // A position of -1 is shown as progress 0 and 0:00; a duration of -1 likewise
                    // shows a total of 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormat.format(time));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts progressUpdater, which then reposts itself each second while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. A user drag seeks the service only
                // while this playlist is active, but the elapsed-time text always follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                startBlinking();

                // The rows are redrawn so any row shown as current or playing is cleared when this
                // playlist is not the active one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Return the activity's audio SharedPreferences with {@code Context.MODE_PRIVATE}.
    private SharedPreferences getPrefs() {
        // A named file, separate from the activity-private preferences used for scroll and track
        // position. The shuffle and repeat modes are stored here, and any component of the app
        // that opens the same file name sees them.
        return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
    }

    // End private stuff.

    @Override
    protected void onStart() {
        // streamType is refreshed on each start, the service is bound when no bind is done or
        // pending, and the three receivers are registered when absent. refreshControls runs last,
        // so the bar shows its no-track state until the service connects.
        super.onStart();

        // Make sure to get the current PlayerType.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to service.
        if (!audioServiceBound) {
            if (!audioServiceBinding) {
                audioServiceBinding = true;
                // The bind uses the START action with player type 0. BIND_AUTO_CREATE creates the
                // service if it is not running.
                Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // BroadcastReceiver to update UI with AudioService state changes.
        if (audioServiceReceiver == null) {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // all go to AudioServiceReceiver, which ignores any action it does not match.
            IntentFilter audioServiceFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            audioServiceFilter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioServiceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These playlist-manager actions are delivered to PlaylistManagerReceiver, which does
            // nothing for PLAYLIST_SAVED.
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshControls();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists only, ads are reset and the playlist is refreshed by the
        // manager's last status. EXPANDED runs a new expansion, SAVED reloads with a one-day
        // maximum age (86,400,000 ms), and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio551919_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        // The expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes do not overlap. Then the cache sync task is cancelled, the service is
        // unbound, all receivers are unregistered, and cached views are dropped so they are found
        // again on the next start.
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Audio551919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop syncing download states.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            // Both flags are reset together so the next onStart binds again.
            audioServiceBound = audioServiceBinding = false;
        }

        // Unregister BroadcastReceiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause. The retention flag is
        // reset because onRetainCustomNonConfigurationInstance sets it only during a configuration
        // change.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Any outstanding metadata task is cancelled with interruption and its references dropped,
        // along with the service reference, before the base class destroys the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // When the delayed ad load fires, the banner is placed in the content ad layout, the same
        // container onCreate fills.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same activity title string the toolbar shows is reported for analytics.
        return getString(R.string.Audio551919_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Keys of the saved-instance-state bundle. onSaveInstanceState writes them and onCreate reads
     * them. SAVED_PROGRESS_DISABLED stores refreshActive and SAVED_PENDING_ITEM stores the pending
     * item.
     */
    private static final String SAVED_PROGRESS_DISABLED = "StartProgressWhenActionReady";
    private static final String SAVED_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_PATTERN = "LastBad7Html";
    private static final String SAVED_PENDING_ITEM = "GettingTrackInfo";
    private static final String SAVED_PENDING_ITEM_TITLE = "TrackInfoTitle";
    private static final String SAVED_PENDING_ITEM_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_PENDING_ITEM_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_PENDING_ITEM_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_PENDING_ITEM_ARTIST = "TrackInfoArtist";
    private static final String SAVED_PENDING_ITEM_YEAR = "TrackInfoYear";
    private static final String SAVED_PENDING_ITEM_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_CURRENT_STATUS = "StatusText";
    /**
     * Name of the launching-intent extra that selects a track to autoplay. A missing extra gives
     * -1, which means none.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Ids for the legacy managed dialogs. The progress dialog (3) runs a metadata fetch and then
     * swaps itself for the info dialog (2).
     */
    static final int REFRESHING_TRACK_INFO_DIALOG_ID = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Sets up the broadcast manager, control bar and list, restores saved state, reads the
     * autoplay extra, and then chooses how the playlist is obtained: through the manager for
     * expandable playlists, or built at once from resources otherwise. broadcastManager must be
     * set here, because onStart registers receivers through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551919_activity_title);

        // The control bar is inflated from a ViewStub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the station id.
        if (cachedColor == -1) {
            cachedColor = StationNames.getStationId(this);
        }

        // The local flag is also raised when a pending item was restored. A restored dialog or
        // pending fetch then makes the playlist load below use a maximum age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString(SAVED_LAST_PATTERN);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(SAVED_PENDING_ITEM);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_PENDING_ITEM_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_PENDING_ITEM_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_PENDING_ITEM_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_PENDING_ITEM_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_PENDING_ITEM_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_PENDING_ITEM_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_PENDING_ITEM_SCROLLY, 0);

            statusText = savedInstanceState.getString(SAVED_CURRENT_STATUS);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // refreshActive and refreshNeeded are restored here so that onCreateOptionsMenu can
            // rebuild the refresh action in its earlier state.
            refreshActive = savedInstanceState.getBoolean(SAVED_PROGRESS_DISABLED);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, so a recreated activity whose intent still carries the extra
            // repeats the request. refreshPlaylistView and onServiceConnected consume it.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading, for example after recreation during a load, no second
        // load is started. The expandable flag is only recomputed on a fresh start, and the
        // refresh progress is shown when the manager is expanding.
        if (!Audio551919_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551919_track_types, R.array.Audio551919_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 0 when track info is showing or pending, and one day
                // (86,400,000 ms) otherwise. The result comes back through
                // PlaylistManagerReceiver.
                loadPlaylist(((this.showingTrackInfo || showingTrackInfo) ? 0 : 1 * 24 * 60 * 60 * 1000));
            }
            else {
                // Non-expandable playlists are built directly from the four resource arrays, with
                // the stored modes and the class name as id, and shown at once without the
                // manager.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.fileKey = "Audio551919/playlist_987199_245788_551919";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio551919_track_files, R.array.Audio551919_track_titles, R.array.Audio551919_track_descriptions, R.array.Audio551919_track_types);
                resourceBuilder.source = Playlist.PlaylistMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio551919_track_types, R.array.Audio551919_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio551919_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set contentAdLayout for this Activity.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display activeDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (activeDisplay != null) {
            // The current rotation is stored in lastRotation.
            lastRotation = activeDisplay.getRotation();
        }

        // An initial tint with -1, meaning no swatch colour yet. onToolbarSwatchReady re-tints
        // once the toolbar colours are known.
        applyColorTheme(-1);
    }

    /**
     * Shows share as a permanent action when shareVisible, otherwise removes it. The refresh item
     * is kept only when refreshNeeded, and then stored in shareMenuItem and expanded if progress
     * was requested before the menu existed; otherwise the field is cleared and the item removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            shareMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                showRefreshAction();
            }
        }
        else {
            shareMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class variant receives the inflater and false and produces the final result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request codes are the menu group codes that requestPermissionForSet passed in (1, 2, 3), and
     * they map to ringtone types 1, 2 and 4. An empty grantResults array, as with an interrupted
     * request, counts as denial. The pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and an action is pending, the flow continues with the
     * storage-permission step; otherwise the pending action is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestPermissionForSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M the write-settings permission is granted at install, so only M and later
     * query Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Records the pending action, then handles the storage permission. When it is missing, the
     * rationale dialog is shown first if the platform asks for it, or the permission is requested
     * directly, with the group code as request code. When it is granted, the action runs at once
     * (group 3 becomes alarm type 4) and the pending state is cleared.
     */
    private void requestPermissionForSet(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(Audio551919.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code comes from the pending type stored above, so
                                // onRequestPermissionsResult receives the same group code as a
                                // direct request would.
                                ActivityCompat.requestPermissions(Audio551919.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(index, 1);
                    break;

                case 2:
                    setRingtoneFromItem(index, 2);
                    break;

                case 3:
                    setRingtoneFromItem(index, 4);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the pending action and asks for confirmation. Confirming opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Declining or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The item id is the row index and the group id the action, as set up in onCreateContextMenu
     * or in the adapter's own menus. Set-as actions go through write-settings, then storage
     * permission, then SetRingtoneService. An index of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForSet(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                // Track info only records the item and opens the progress dialog. onPrepareDialog
                // for that dialog starts the actual metadata fetch.
                case 6: {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem item_ = playlist.getItem(index);
                    if (item_ == null) {
                        break;
                    }

                    item_.type.isLive();
                    pendingItem = item_;
                    showDialog(REFRESHING_TRACK_INFO_DIALOG_ID);
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForSet(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForSet(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                // Share text comes from describeItem; if it is empty, the station name is used
                // instead. A missing playlist or item shows a toast and no share sheet.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item_ = playlist.getItem(index);
                            if (item_ != null) {
                                String itemDescription = describeItem(item_);
                                if (itemDescription.length() == 0) {
                                    itemDescription = getString(
                                            R.string.listening_to, StationNames.getName(this, cachedColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start playback of the selected row.
                case 14:
                case 15: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Download-and-play, only for downloadable, non-live items. A play intent carrying
                // index, playlist id, manager prefix and title, plus a PendingIntent that reloads
                // the playlist file, is wrapped as a PendingIntent. The bound cache service
                // receives it directly; otherwise it is passed in a DOWNLOAD intent with autoplay
                // on.
                case 11: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(index);
                        if (item_ != null && item_.isDownloadable() && !item_.type.isLive()) {
                            // Each PendingIntent gets its own request code from RequestCodes. Two
                            // PendingIntents for equal intents with the same code would be merged
                            // into one.
                            int requestCode = RequestCodes.next();

                            Playlist downloadPlaylist = playlist;
                            String downloadTitle = item_.title;

                            Intent playIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX", Audio551919_PlaylistManager.getActionPrefix());
                            if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", downloadTitle);
                            }

                            // The load intent gets its own PendingIntent with a separate request
                            // code, so it cannot be merged with the play PendingIntent created
                            // next.
                            Intent playlistLoadIntent = Audio551919_PlaylistManager.createLoadIntent(
                                    this, "Audio551919_playlist.json");
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this, RequestCodes.next(), playlistLoadIntent, 0));

                            // Sent by AudioCacheService to start playback once the download allows it.
                            PendingIntent requestedPendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (requestedPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item_.uri, false, true, requestedPendingIntent);
                                }
                                else {
                                    Intent i = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item_.uri);
                                    i.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                    i.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", requestedPendingIntent);
                                    startService(i);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Download-only, without autoplay, for the same kinds of items as the
                // download-and-play group.
                case 12: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(index);
                        if (item_ != null && item_.isDownloadable() && !item_.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item_.uri);
                            }
                            else {
                                Intent i = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item_.uri);
                                i.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service. Without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item_ = playlist.getItem(index);
                        if (item_ != null) {
                            audioCacheService.cancelDownload(item_.uri);
                        }
                    }
                    break;
                }

                // Removes the item's cached file through the bound service, or through a DELETE
                // intent when unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(index);
                        if (item_ != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(item_.uri);
                            }
                            else {
                                Intent i = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item_.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }

                // Restart from the beginning. For the current track of the active playlist the
                // service seeks to 0 and resume is turned off. The cache service's stored progress
                // for the URI is reset to 0 whenever that service is bound, and the rows are
                // redrawn after either change.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        boolean needRefresh = false;
                        if (isPlayable) {
                            // Reset to beginning.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }

                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);

                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Pause and stop (group 17) act only when the row is the current track of the
                // active playlist; any other row is ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Pause if playing.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Stop if playing.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                default: {
                    // Group ids outside those handled here belong to other menus, so the base
                    // class handles them.
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs are created once and reused until removeDialog is called, and
     * onPrepareDialog fills their contents each time they are shown. The info dialog's OK and
     * cancel both clear showingTrackInfo. Cancelling the progress dialog stops the fetch only if a
     * task is still running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated again each time the dialog is created, so onPrepareDialog and
                // onSaveInstanceState always read the view of the current dialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case REFRESHING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(REFRESHING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Stream status text and item description for the info dialog. An empty value hides its
     * section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields, hiding heading, divider and text for any empty value. For the progress dialog it
     * starts the metadata fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = getString(R.string.track_has_no_title);
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog has been
                                // laid out; scrolling earlier would have no content height to
                                // scroll within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the fetch by item kind. Live streams use StreamMetadataTask, unless this URI
            // failed last time, in which case a title-only dialog is shown. Assets are read
            // through AssetMetadataTask on an asset file descriptor, and other items through
            // FileMetadataTask on the URI. Without a pending item the progress dialog is simply
            // removed.
            case REFRESHING_TRACK_INFO_DIALOG_ID: {
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLive()) {
                        boolean hasPattern = isDifferentFromLastBad7Html(requestedItem.uri);
                        if (hasPattern) {
                            pendingItem = requestedItem;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.DialogListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    showTrackInfo(requestedItem, metadata);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // A failed request or bad page records the URI, so later info
                                    // requests for that stream skip the network and show the title
                                    // only.
                                    if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                        lastBad7Html = uri;
                                    }
                                }
                            });
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.uri});
                        }
                        else {
                            showTrackInfo(requestedItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = requestedItem;
                        // Runs when the file or asset metadata is ready and posts the dialog swap
                        // to the UI thread. A non-empty metadata title wins over the item title.
                        // Artist, album and year copy whatever metadata holds, which may be null,
                        // and onPrepareDialog treats null like empty.
                        TrackInfoCallback receiver = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(REFRESHING_TRACK_INFO_DIALOG_ID);

                                            if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                                                trackInfoTitle = metadata.title;
                                            }
                                            else {
                                                trackInfoTitle = requestedItem.title;
                                            }
                                            trackInfoArtist = (metadata != null ? metadata.artist : "");
                                            trackInfoAlbum = (metadata != null ? metadata.album : "");
                                            trackInfoYear = (metadata != null ? metadata.year : "");
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = requestedItem.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        if (requestedItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
                            pendingTask = assetTask;
                            try {
                                String assetPath = requestedItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed: folder "music" and URI
                                // "a.mp3" open "music/a.mp3" from the assets.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(requestedItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(receiver);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                }
                else {
                    // No pending item, as after a restore without one, means there is nothing to
                    // fetch, so the progress dialog is removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(REFRESHING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private int lastRotation = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go to the service when this playlist is active, and otherwise only
     * move the idle playlist's cursor. Shuffle toggles between its two modes, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the playlist is sent, so the play button resumes at
                    // whatever row prev, next or a click last selected.
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Step back in the idle playlist.
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio551919.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Advance in the idle playlist.
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio551919.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                switch (oldRepeatMode) {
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
            }
        }
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track text, plus the URI of a
     * current stream item. Without a service track it uses the current playlist item, and with
     * neither it uses the station name. Refresh stores the list state first and then re-expands.
     * The shuffle items leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String itemDescription = "";
                // This branch uses the service's track even when the service holds a different
                // playlist than the one shown here.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        itemDescription = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.isStream()) {
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }
                        itemDescription += item_.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemDescription = describeItem(playlist.getCurrentItem());
                }

                if (itemDescription.length() == 0) {
                    itemDescription = getString(
                            R.string.listening_to, StationNames.getName(this, cachedColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh: {
                // Save current playlist state.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        // Items not handled here go to the base class, and its result decides what this method
        // returns.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Before the menu is shown, the shuffle and repeat submenus tick the entries that match the
     * stored modes. An unknown repeat mode ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                MenuItem shuffleModeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK: {
                        MenuItem repeatModeSingle = sub.findItem(R.id.repeat_mode_single);
                        if (repeatModeSingle != null) {
                            repeatModeSingle.setChecked(true);
                        }
                        break;
                    }

                    case ALL_TRACKS: {
                        MenuItem repeatModeAll = sub.findItem(R.id.repeat_mode_all);
                        if (repeatModeAll != null) {
                            repeatModeAll.setChecked(true);
                        }
                        break;
                    }

                    case OFF:
                    default: {
                        MenuItem repeatModeOff = sub.findItem(R.id.repeat_mode_off);
                        if (repeatModeOff != null) {
                            repeatModeOff.setChecked(true);
                        }
                        break;
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance. onPause resets the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending item only when one exists, then the failed stream URI and the info-dialog
     * state. The dialog's current scroll offset is read before being stored, followed by the
     * dialog text fields, the refresh flags, the expandable flag and the title text. onCreate
     * reads every key back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_PENDING_ITEM, pendingItem);
        }

        outState.putString(SAVED_LAST_PATTERN, lastBad7Html);

        outState.putBoolean(SAVED_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_PENDING_ITEM_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_PENDING_ITEM_TITLE, trackInfoTitle);
        outState.putString(SAVED_PENDING_ITEM_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_PENDING_ITEM_ARTIST, trackInfoArtist);
        outState.putString(SAVED_PENDING_ITEM_YEAR, trackInfoYear);
        outState.putString(SAVED_PENDING_ITEM_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_PENDING_ITEM_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_PROGRESS_DISABLED, refreshActive);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_CURRENT_STATUS, statusText);
    }

    /**
     * A toolbar colour of -1 means none was found, so the control background is left unchanged.
     * The controls are re-tinted either way, with the text colour that was passed in.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionBarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(actionBarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, on a
     * background thread. activity must be assigned before execute, because doInBackground
     * dereferences it without a check. Without a bound cache service or without a playlist it
     * changes nothing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio551919 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean refreshView = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean getCacheSetting = NetworkUtils.isCacheEnabled();
                boolean getDownloadSetting = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when this is not the service's playlist, so no
                    // row counts as current.
                    AudioItem currentItem = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item_ = activity.playlist.getItem(i);
                        if (item_ == null) {
                            continue;
                        }

                        String uri = item_.uri;
                        boolean isCurrent = item_.matches(currentItem);

                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // A downloaded flag is cleared when caching is off or the named file
                            // is missing. A DOWNLOADED state without the flag gets the flag back
                            // if the file exists, and otherwise drops to NONE. Either change
                            // triggers a redraw.
                            if (cacheItem.downloaded) {
                                if (!getCacheSetting || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    refreshView = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (getCacheSetting && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshView = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Start queued downloads when automatic downloading is on.
                            if (getDownloadSetting && state == CacheItem.CacheState.QUEUED) {
                                // Only downloadable, non-live items are requested. Other queued
                                // entries stay queued.
                                if (item_.isDownloadable() && !item_.type.isLive()) {
                                    activity.audioCacheService.requestDownload(item_.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                if (!isActivePlaylist || !isCurrent) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }
                        }

                        // The current row of the active playlist gets its record from the service:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves the record as it is.
                        if (isActivePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                refreshView = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                refreshView = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run, because no current
                    // track can be determined.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item_ = activity.playlist.getItem(i);
                        if (item_ == null) {
                            continue;
                        }

                        String uri = item_.uri;

                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                if (!getCacheSetting || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    refreshView = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (getCacheSetting && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshView = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                // Playlist exists but cache service not initialized.
            }
            Boolean result = Boolean.valueOf(refreshView);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
