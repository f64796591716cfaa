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
import android.media.MediaMetadataRetriever;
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

public class Audio545509 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created on the main thread along with the activity, so runnables posted here from metadata
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshPlaylistAdapter and onServiceConnected first finds both a playlist and a service
     * consumes it and resets it to -1, so the track is started at most once per launch.
     */
    private int autoPlayIndex = -1;
    private static boolean firstRun = true;
    /**
     * Contents of the track-info dialog (id 2), filled either by showTrackInfo for streams or by
     * the tag callback in onPrepareDialog. They are saved in onSaveInstanceState so a recreated
     * activity can refill the dialog without fetching again; trackInfoScrollY keeps the dialog's
     * scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Station id from StationNames, looked up once in onCreate; share text falls back to the
     * station's name when no track label can be built.
     */
    int appIconResId = -1;
    /**
     * The playlist this screen shows. It may be replaced by the manager's broadcasts or by the
     * service's own instance in onServiceConnected, and shuffle, repeat and current index are read
     * and written on it directly.
     */
    private Playlist playlist;
    /**
     * Background task that reconciles cache records with this playlist; cancelled in onStop so it
     * does not keep running for a stopped screen.
     */
    private PlaylistCacheTask playlistCacheTask;
    private PendingCacheRequest loader;
    /**
     * Tint for the play, pause and skip buttons, the title and time labels, and the shuffle and
     * repeat indicators when active. applyToolbarTheme replaces this starting value with one from
     * the toolbar theme or the swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when inactive; derived from primaryColor in
     * applyToolbarTheme, and equal to it when no toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceStarting
     * is set when a bind is requested and cleared only in onStop, so onStart does not issue a
     * second bind while one is pending or established.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Local broadcast hub; the three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gate the context-menu actions: each flag decides whether its entry is added in
     * onCreateContextMenu and whether onContextItemSelected acts on it. shareMenuShown keeps or
     * removes the share entry of the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Current phase of the paused-state blink of the elapsed-time label, flipped by the blinker
     * runnable on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * True when the track list needs the playlist manager to expand it, as reported by
     * Playlist.isExpandable. Only then is the playlist loaded from and saved to its json file, and
     * only then does onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing row 0 once the playlist and the service are both ready, used when
     * autoPlayIndex names no row. Cleared after it is acted on.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Helper that answers isParentReachable; static, so one instance serves every instance of this
     * activity.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * needRefresh keeps the refresh entry in the options menu. refreshing records that the refresh
     * spinner should be showing, so onCreateOptionsMenu can expand it once the menu item exists;
     * refreshItem is null until then.
     */
    private boolean needRefresh;
    private boolean refreshing;
    private MenuItem refreshItem;
    /**
     * Views found lazily by findViewById and cached. trackTitleView and progressBar are dropped in
     * onStop, and trackTitleView also in playTrackAt, so they are looked up again afterwards.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated shuffle or repeat taps replace its text instead
     * of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Root of the track-info dialog layout, set when dialog 2 is created; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is compared with
     * the no_track string to decide whether a stopped player clears the title, and saved as
     * StatusText.
     */
    private String statusText;
    /**
     * True while the track-info dialog is meant to be up; its OK and cancel handlers clear it, and
     * showTrackInfoTask and showTrackInfo set it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while progress dialog 3 is up, and the task doing the
     * fetch. Both are cleared when a result arrives, on cancel and in onDestroy; pendingItem is
     * also saved, so a recreated activity still has it when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Uri of the last stream whose metadata request failed with REQUEST_FAILED or BAD_PAGE.
     * isNewHtml compares against it so that uri is not queried again; it is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * A set-as-sound request held across permission prompts. Type 1 is ringtone, 2 notification
     * and 3 alarm, the same numbers as the context-menu groups and the storage permission request
     * codes; the index is the playlist row. Both are -1 when nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
     * only while the service is playing, so pausing or stopping ends the cycle until
     * refreshPlayerControls starts it again. A position of -1 from the service is shown as 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if(audioService != null) {
                if (progressBar != null) {
                    int audioPos = audioService.getCurrentPosition();
                    String timeStr;
                    if (audioPos != -1) {
                        progressBar.setProgress(audioPos);
                        timeStr = TimeFormat.format(audioPos);
                    }
                    else {
                        progressBar.setProgress(audioPos);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. Every action is ignored unless
     * the service holds this screen's playlist, so playback of another playlist leaves these
     * controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isServicePlayingPlaylist()) {
                if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
                    intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch(state) {
                        // While preparing, the pause button shows as if playing, progress resets
                        // to zero and any pause blink stops.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopProgressBlink();
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before resetting.
                            if(progressBar == null) {
                                progressBar = findViewById(R.id.seekbar);
                            }
                            if(progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            stopProgressBlink();
                            // The title is blanked on stop unless it already reads the no_track
                            // text, which therefore stays visible.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // refreshPlayerControls reloads duration, position and title and
                            // restarts the progress ticker.
                            refreshPlayerControls();
                            updatePlayPauseVisibility(true);
                            stopProgressBlink();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            // The elapsed time flashes while paused; the next Preparing, Stopped
                            // or Playing state ends the flashing through stopProgressBlink.
                            if(blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // Rows are redrawn after any state change so they can reflect the service's
                    // new state. recycler is set in onCreate, before onStart registers this
                    // receiver.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The position comes from the broadcast extra rather than from the
                        // service, defaulting to 0.
                        int progress = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleStr = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track string. A non-empty text that
                    // arrives while the service is stopped is blanked, unless the title already
                    // reads no_track.
                    if (titleStr == null || titleStr.length() == 0) {
                        int titleResId = R.string.no_track;
                        titleStr = getString(titleResId);
                    }
                    else {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleStr = "";
                            }
                        }
                    }
                    setTrackTitle(titleStr);
                } else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are picked up through the state broadcasts
                } else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                    // Error text takes the title slot; a missing message leaves the title as it
                    // was.
                    String errorMsg = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results of the manager's load, expand and save requests. The playlist itself does
     * not travel in the intent: it is read from Audio545509_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced, because it must compare the service
                // against the old playlist. It is also true when the service has no playlist yet,
                // and false whenever audioService is null, which guards the dereference below.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Shuffle and repeat are read from preferences before the swap and written onto
                // the new playlist, so the stored choice wins over whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist NewPlaylist = Audio545509_PlaylistManager.getCurrentPlaylist();
                if (NewPlaylist != null) {
                    playlist = NewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateSavedIndicators();
                    // The loaded playlist is written back with the current modes; the manager's
                    // PLAYLIST_SAVED reply needs no handling.
                    savePlaylistFile();
                    // When the service held the old copy, or nothing, it is pointed at the new
                    // instance and told to start at position 0.
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    // A paused service gets its blink restarted here, since refreshPlayerControls
                    // does not start it.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file is not loaded, the list is rebuilt from resources instead;
                // the reply then comes as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without a save, since the expand request
                // already asks the manager to save after expanding. The refresh spinner is hidden
                // even when no playlist arrived.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist NewPlaylist = Audio545509_PlaylistManager.getCurrentPlaylist();
                if (NewPlaylist != null) {
                    playlist = NewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateSavedIndicators();
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIndicator();
            } else if("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws for a status name it does not know. Only ERROR_EXPANDING
                // changes the UI, by stopping the refresh spinner that expandPlaylist started.
                String statusStr = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service holds
        // no playlist, the new one is handed over with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service playlist is compared with the field playlist, still the old one at
                // this point. If they differ and the service playlist is not the same list as the
                // new one, the service is playing something else and is left alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when the item there is the
                    // one the service is playing. Otherwise the playing item is searched in the
                    // new list, by equality and then by uri. For example, if the service list
                    // reports -1 while a track plays and that track is row 5 of the new list,
                    // indexOf returns 5 and row 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                    }
                    // isValidIndex filters out -1, so when no match is found the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list so savePlaybackPosition
                // can store it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only for a non-null uri that differs from the last one whose metadata fetch failed. A
     * null uri gives false, which sends a live item straight to the dialog with empty metadata.
     */
    private boolean isNewHtml(String html) {
        if(html != null) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Clears the pending fetch and, on the main thread, swaps the progress dialog for the
     * track-info dialog. Stream statistics fill the trackInfoShoutcast section, while artist,
     * album and year are blanked so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String info;
                    // empty() is compared by reference, so only the instance it returns counts as
                    // no data, along with null.
                    if(result != null && result != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a current song the title gets it after a blank line: item title
                        // "Live" and song "Band - Tune" give "Live", two line separators, then
                        // "Band - Tune". Without a song, the item title alone is used.
                        trackInfoTitle = (result.getSongTitle().length() > 0)? (item.title + separator + separator + result.getSongTitle()) : item.title;
                        // A non-zero status reads as online. Each figure goes on its own line, in
                        // the order status, current and unique listeners, peak, maximum, bitrate.
                        info = ((result.status != 0)? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item. Artist, album and year go in brackets after the title,
     * skipping empty parts: title "Tune", artist "Band", no album and year "Y" give "Tune (Band,
     * Y)". Streams add a space and their uri. An item with no title uses its uri alone, and a null
     * item or one with neither gives an empty label, which is then placed in the listening_to
     * format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String soundLabel = "";
        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // isStream is checked only when a title exists. A title-less item already shows
                // its uri.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                soundLabel = title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    soundLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, soundLabel);
    }

    /**
     * Sets a sound once storage can be written. With permission already held it acts at once and
     * clears the pending request. Otherwise it asks for WRITE_EXTERNAL_STORAGE with the sound type
     * as request code, showing an explanation first when the system says one is due, and
     * onRequestPermissionsResult finishes the job with pendingTrackIndex.
     */
    private void requestStorageAndSet(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        int storageCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(storageCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        } else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                    public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType still equals type here unless another
                                        // request replaced it while the dialog was open, so the
                                        // request code maps back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio545509.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
                                        break;
                                    // The Cancel button, like any other non-OK button, drops the
                                    // pending request; dismissing the dialog does the same through
                                    // the cancel listener.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from requestStorageAndSet. The length check covers
     * a request that ended with no results. The pending request is cleared after every result,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode){
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones, a telephony device; each failure ends in a toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position))? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio545509.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(Audio545509.this, SetRingtoneService.class);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio545509.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio545509.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved json playlist, passing maxAge in milliseconds as the age
     * limit. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.LOAD", null, this, Audio545509_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545509_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * statusText is stored even if the view is not found yet, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. A shell playlist with the
     * current shuffle and repeat modes and this class's name as id is published through the
     * manager's static slot before the service starts, and the manager answers with
     * PLAYLIST_EXPANDED after saving. The refresh spinner starts now, or once the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio545509_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileKey = "Audio545509/playlist_987199_245788_545509";
        builder.source = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist items = builder.build();
        Audio545509_PlaylistManager.setCurrentPlaylist(items);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545509_track_files);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545509_track_titles);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545509_track_descriptions);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545509_track_types);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545509_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private void refreshPlaylistAdapter() {
        if(recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if(adapter == null) {
            // The first call creates the adapter; later calls keep the same adapter instance and
            // only swap in the playlist.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545509));
        }
        else {
            // The cast relies on PlaylistAdapter being the only adapter set on this list.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by savePlaybackPosition, or row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play runs here only if the service object exists; otherwise
        // onServiceConnected handles it. Playback starts only when the service is stopped, or
        // paused on another playlist, so reopening the screen does not interrupt what is playing.
        // The request is dropped either way.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the row current, then starts it through a play intent carrying its index. Nothing
     * plays without an adapter item and a service object. The cached title view is dropped so the
     * next title update looks it up again. If the service is not bound, the same intent is used to
     * bind; otherwise the controls refresh at once.
     */
    private void playTrackAt(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if(!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerControls();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if(position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. Track info is offered only for an existing item, and the
     * ringtone entry only on telephony devices.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int position) {
        if(playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if(track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneAllowed && isPhoneDevice()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context items carry the track position as their item id (see onCreateContextMenu), and the
        // group id selects the action. Id -1 is left to the superclass.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem playItem = null;
        switch (item.getGroupId()) {
            // Shows progress dialog 3; its onPrepareDialog starts the metadata fetch for
            // pendingItem.
            case 6:
                if (this.playlist != null) {
                    playItem = this.playlist.getItem(position);
                    if (playItem != null) {
                        boolean isLive = playItem.type.isLive();
                        pendingItem = playItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 to 19 are not added by onCreateContextMenu. Any menu that uses them must also
            // put the track position in the item id.
            case 14:
            // Groups 14 and 15 both play the row, the same as a tap on it.
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Resets the row's saved progress to zero. If it is the service's current track,
            // playback also seeks to 0; the cache's progress record is updated when the cache
            // service is bound. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = (isActiveTrack && playlist.isCurrentIndex(position));
                    boolean changed = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Pause acts only on the service's current track of this playlist; other rows are
            // ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intentPause);
                    }
                }
                break;
            // Stop, with the same current-track check as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intentStop);
                    }
                }
                break;
            // Downloads a non-live downloadable track and plays it when done. The play intent,
            // with row index, playlist id, manager prefix and title, is wrapped in a PendingIntent
            // along with a second PendingIntent for the manager's load request. The bound cache
            // service gets it directly; otherwise a DOWNLOAD intent with the AUTOPLAY extras is
            // sent.
            case 11:
                if (playlist != null) {
                    playItem = playlist.getItem(position);
                    if (playItem != null) {
                        boolean isLive = playItem.type.isLive();
                        if(playItem.isDownloadable() && !isLive) {
                            // The play intent and the load intent get separate ids from
                            // RequestCodes. PendingIntents that differ only in extras and share a
                            // request code would otherwise collapse into one.
                            int id = RequestCodes.next();
                            Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", position);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX", Audio545509_PlaylistManager.getPrefix());
                            String title = playItem.title;
                            if((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
                            }
                            int viewId = RequestCodes.next();
                            Intent loadIntent = Audio545509_PlaylistManager.createLoadIntent(this, "Audio545509_playlist.json");
                            PendingIntent pLoadIntent = PendingIntent.getService(this, viewId, loadIntent, 0);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);
                            PendingIntent pIntent = PendingIntent.getService(this, id, intent, 0);
                            if(pIntent != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(playItem.uri, false, true, pIntent);
                                }
                                else {
                                    intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", playItem.uri);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", pIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without playback, through the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    playItem = playlist.getItem(position);
                    if (playItem != null) {
                        boolean isLive = playItem.type.isLive();
                        if(playItem.isDownloadable() && !isLive) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(playItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    playItem = playlist.getItem(position);
                    if(playItem != null) {
                        audioCacheService.cancelDownload(playItem.uri);
                    }
                }
                break;
            // Deletes the cached file, through the bound cache service or a DELETE intent.
            case 19:
                if(playlist != null) {
                    playItem = playlist.getItem(position);
                    if (playItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(playItem.uri);
                        } else {
                            Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", playItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Setting a sound takes two grants: write-settings first (requestWriteSettingsAndSet,
            // then onActivityResult), then storage (requestStorageAndSet, then
            // onRequestPermissionsResult), ending in setAsSound. The group number doubles as the
            // sound type.
            case 1:
                if(ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                if(notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                if(alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            // Shares the row's label as plain text through ACTION_SEND, falling back to the
            // station name when the label is empty.
            case 4:
                if(shareAllowed) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            String text = buildTrackLabel(track);
                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, appIconResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The blink may have left the label invisible, so stopping it also forces the label visible.
     * Nothing happens until the label has been found.
     */
    private void stopProgressBlink() {
        if(blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both time setters look their label up on first use and skip the update when the layout has
     * no such view.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545509_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences
     * under listIndex, read back by refreshPlaylistAdapter, plus the player state and current
     * track. Does nothing before the layout manager exists. commit writes synchronously, so the
     * values are stored before the caller goes on.
     */
    private void savePlaybackPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Explains the write-settings need, then opens the system screen for this app with
     * PERMISSION_SETTINGS_REQUEST_CODE. That screen reports no grant, so onActivityResult checks
     * again. Declining or dismissing drops the pending request.
     */
    private void requestWriteSettingsAndSet(final int type, final int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                                startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code does not report the grant, so canWriteSettings is
        // asked again. On success the storage step runs with the remembered type and row, and only
        // if both are still set.
        if(requestCode == PERMISSION_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSet(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canSetSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSetSettings = Settings.System.canWrite(this);
        }
        return canSetSettings;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, and setAsSound passes only
     * the three TYPE constants.
     */
    private String getSoundTypeLabel(int type) {
        int strId = R.string.ringtone;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise the phone type must not be
     * PHONE_TYPE_NONE, which rules out devices without telephony.
     */
    private boolean isPhoneDevice() {
        boolean accept = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null) {
            accept = true;
        }
        else {
            accept = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return accept;
    }

    /**
     * True when the service holds this screen's playlist, whatever its play state.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up on every call. With the service on this playlist, the bar is enabled
     * and its maximum, position, time labels and seek listener are refreshed from the service, and
     * the ticker starts if audio is playing. Otherwise the controls return to idle with the
     * no_track title. The title is replaced only when it is missing or reads no_track, so other
     * text already shown stays.
     */
    private void refreshPlayerControls() {
        progressBar = findViewById(R.id.seekbar);
        if(progressBar != null) {
            if(audioService != null && isServicePlayingPlaylist()) {
                progressBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeStr = "0:00";
                    int audioPos = audioService.getCurrentPosition();
                    if (audioPos != -1) {
                        progressBar.setProgress(audioPos);
                        timeStr = TimeFormat.format(audioPos);
                    }
                    else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(timeStr);
                    timeStr = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeStr = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(timeStr);
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The time label follows the drag even after the
                        // service moves to another playlist, but seekTo runs only while it holds
                        // this one.
                        if (fromUser) {
                            if (audioService != null) {
                                if(isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null in this branch, so the call cannot fail on a null
                // service.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shuffle on keeps the current icon and uses primaryColor; sequential, and any other mode,
     * restores the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton b = findViewById(R.id.indicator_shuffle);
        if(b != null) {
            int color;
            switch(shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat-one shows the repeat-one icon and all-tracks the plain repeat icon, both in
     * primaryColor; off uses the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = findViewById(R.id.indicator_repeat);
        if(v != null) {
            int color;
            switch(repeatMode) {
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named preferences file, separate from the activity's getPreferences store, holding
     * REPEAT_MODE and, under PLAYLIST_MODE, the shuffle mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws if a stored name is not a RepeatMode.
     * The playlist, service and OFF fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            String repeatStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null){
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            String shuffleStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to service and playlist, updates the indicator, stores it so later
     * playlists pick it up, and shows the text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The local playlist is shuffled first. The service's playlist is shuffled only when its order
     * then differs from the local one; when both are the same object, hasSameOrder holds after the
     * first shuffle, so the list is not shuffled twice. Switching to sequential only sets the mode
     * and leaves the order to Playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if(audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if(activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The toast is created once and its text replaced on later calls; empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows one of the two buttons: pause only while playing and while the service holds this
     * playlist, play in every other case.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = (isPlaying && isServicePlayingPlaylist());
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(!showPause) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(!showPause) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updateSavedIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expands the refresh entry's action view when the menu exists; otherwise sets refreshing so
     * onCreateOptionsMenu does it later. refreshing is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private void updateRefreshItem() {
        boolean wait = false;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            wait = true;
        }
        refreshing = wait;
    }

    /**
     * Collapses the spinner and clears the deferred flag.
     */
    private void hideRefreshIndicator() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * A swatch of -1 means primaryColor comes from the toolbar theme, and keeps its old value when
     * no theme resolves; any other value is used as given. secondaryColor is derived from
     * primaryColor through the theme, or equals it without one. Both are then applied to the
     * player controls.
     */
    private void applyToolbarTheme(int swatchColor) {
        if(swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                int fgColor = ThemeUtils.getPrimaryColor(themedContext);
                primaryColor = fgColor;
            }
        }
        else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            int fgColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
            secondaryColor = fgColor;
        }

        ImageView view = findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Reconciles the cache service's records with this playlist off the main thread. It clears
     * download flags whose file is gone or whose caching is off, confirms files recorded as
     * downloaded, re-requests queued auto-downloads and marks the active track as streaming,
     * playing or paused. activity must be set before execute. The Boolean result says whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio545509 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean handled = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both switches are read once per run.
                boolean allowCaching = NetworkUtils.isCacheEnabled();
                boolean allowDownloading = NetworkUtils.isAutoDownloadEnabled();
                boolean isCurrentPlaylist = false;
                if(activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in as the
                    // comparison target for matches.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String baseUri = track.uri;
                            boolean isActiveTrack = track.matches(currentTrack);
                            if (activity.audioCacheService.isKnown(baseUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(baseUri);
                                // A record flagged downloaded loses the flag when caching is off,
                                // its file name is empty, or the file no longer exists under the
                                // cache path.
                                if (cacheItem.downloaded) {
                                    if (!allowCaching || (activity.audioCacheService == null || cacheItem.fileName == null || (cacheItem.fileName.length() == 0) || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(baseUri, false);
                                        handled = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(baseUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(baseUri, CacheItem.CacheState.NONE);
                                    }
                                    handled = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record with auto-download on is requested again if the
                                // track is downloadable and not live. Any other record still
                                // marked PLAYING or STREAMING is set to STOPPED unless it is the
                                // service's active track.
                                if (!allowDownloading || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isActiveTrack) {
                                            activity.audioCacheService.setItemStatus(baseUri, CacheItem.CacheState.STOPPED);
                                            handled = true;
                                        }
                                    }
                                } else {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                }
                            }
                            // The active track's record follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if (isCurrentPlaylist) {
                                if (isActiveTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(baseUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(baseUri, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(baseUri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        // A stopped service leaves the record alone, and continue
                                        // skips setting the change flag.
                                        continue;
                                    }
                                    handled = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service object, only the download-flag checks run, as in the branch
                    // above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String baseUri = track.uri;
                            if (activity.audioCacheService.isKnown(baseUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(baseUri);
                                if (cacheItem.downloaded) {
                                    if (!allowCaching || (activity.audioCacheService == null || cacheItem.fileName == null || (cacheItem.fileName.length() == 0) || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(baseUri, false);
                                        handled = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(baseUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(baseUri, CacheItem.CacheState.NONE);
                                    }
                                    handled = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can read it back from the Object result.
            Boolean done = new Boolean(handled);
            return done;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean done = (Boolean)result;
            // A cancelled task leaves the list as it is even if it changed records.
            if(!isCancelled() && done) {
                if(activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before asking for the save, since
     * the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.action.SAVE", null, this, Audio545509_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545509_playlist.json");
        Audio545509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult; the storage
     * permission requests use the codes 1 to 3.
     */
    private static final int PERMISSION_SETTINGS_REQUEST_CODE = 50;

    /**
     * On connect, takes the service from the binder, refreshes the controls and restarts the pause
     * blink if needed. If the service already holds a non-empty copy of this playlist, the screen
     * adopts the service's instance so both share one index and order; if the service holds
     * nothing or an empty list, it gets this playlist. A service on another non-empty playlist is
     * left as it is. Pending auto-play then starts without the stopped-or-paused test
     * refreshPlaylistAdapter applies.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null && isServicePlayingPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service and its bound flag, set by cacheConnection; while audioCacheService is null
     * the context menu sends intents to AudioCacheService instead.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // After connecting, the cache moves to the shared audio_cache.dat file first, and only
            // then is this screen's Audio545509_cache.dat passed to mergeAndDelete.
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio545509_cache.dat");
        }

        // loader is dropped along with the binding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Toggles the elapsed-time label between visible and invisible on each tick while the blinker
     * runs; the phase flips only when the label exists.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and saved
     * state is restored before the playlist source is chosen. If the manager is already loading,
     * its broadcast delivers the playlist. An expandable list is loaded from its file; any other
     * list is built from resources here and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545509_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recycler = findViewById(R.id.recycler);
        // Adapter changes do not resize the list view, so RecyclerView can skip a full relayout of
        // it.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(appIconResId == -1) {
            appIconResId = StationNames.getStationId(this);
        }

        boolean savedShowingTrackInfo = false;
        if(savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing track info, which later makes the
            // playlist load with maxAge 0.
            if(pendingItem != null)
            {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Optional row to start on launch; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load already running, for example when the activity is recreated mid-load, is not
        // started again; its broadcast supplies the playlist. Expandability is recomputed here
        // only on a fresh start, since a restore brought it back from state.
        if (Audio545509_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio545509_track_types, R.array.Audio545509_track_files);
                needRefresh = playlistExpandable;
            }
            if(Audio545509_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545509_track_types, R.array.Audio545509_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours: 24 × 60 × 60 × 1000. A restored track-info dialog
                // passes 0 instead.
                long maxAge = 86400000L;
                if(showingTrackInfo || savedShowingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistFile(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes and the same id expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileKey = "Audio545509/playlist_987199_245788_545509";
                builder = builder.fromResources(this, R.array.Audio545509_track_files, R.array.Audio545509_track_titles, R.array.Audio545509_track_descriptions, R.array.Audio545509_track_types);
                builder.source = Playlist.PlaylistMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours apply first; onToolbarSwatchReady may replace them later.
        applyToolbarTheme(-1);
    }

    /**
     * Share is pinned to the toolbar with its icon when shareMenuShown holds. The refresh entry
     * stays only when needRefresh holds, and a spinner requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshing) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle entries leave handled false, so they also go to the superclass and its answer is
     * returned. Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int menuId = item.getItemId();
        switch (menuId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshPlaylistAdapter can
                // scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred when it has a track, with the stream
                // uri appended for streams; otherwise the playlist's current item is labelled.
                // Without either, the station name is used.
                if(audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem activeTrack = audioService.getCurrentItem();
                    if(activeTrack != null && activeTrack.isStream()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += activeTrack.uri;
                    }
                }
                else if(playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if(index != -1) {
                        AudioItem activeTrack = playlist.getCurrentItem();
                        text = buildTrackLabel(activeTrack);
                    }
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, appIconResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        if(!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists refresh on restart: an EXPANDED status rebuilds the list, a SAVED
     * one reloads the file with a 24-hour limit, and other statuses leave it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio545509_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Play starts the playlist's current row, or row 0 without a playlist. Prev and next go
     * through the service while it holds this playlist; otherwise they only move the local
     * selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF again.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        int id = v.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intentPause);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intentStop);
            }
        }
        else if(id == R.id.prev) {
            if(isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            if(isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            switch(getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retaining = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service and unregisters the three receivers so no broadcast reaches a stopped
     * screen. Cached title and seek bar views are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio545509_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if(playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;
        hideRefreshIndicator();
    }

    /**
     * Binds the service unless a binding exists or is pending, registers each of the three
     * receivers once, and refreshes the controls. Until the binding completes the controls stay
     * idle; onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545509.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * A real swatch colours the controls bar. The text colour is passed on as the swatch for
     * applyToolbarTheme, so -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is stored only while the info dialog
     * is showing and its view exists; otherwise onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshing);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog during a fetch. The
     * activity keeps a created dialog, and onPrepareDialog refreshes it before each showing.
     * Cancelling dialog 3 cancels the fetch and removes the dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section other than the title is shown only when its text is non-empty,
     * and an empty title shows track_has_no_title. For dialog 3, preparing starts the fetch for
     * pendingItem; without an item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }
                    // Artist section; the album, year, trackInfoShoutcast and description sections
                    // below follow the same show-or-hide pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the restored offset
                                // can be reached.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    // Live items fetch stream metadata unless their uri failed before, in which
                    // case the dialog opens with empty metadata.
                    if(pendingItem.type.isLive()) {
                        if(isNewHtml(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;
                            StreamMetadataTask.DialogListener listener = new StreamMetadataTask.DialogListener() {
                                @Override
                                public void onResult(StreamMetadata result) {
                                    // The empty instance is turned into null; showTrackInfo treats
                                    // both as no data.
                                    if (result != null && result == StreamMetadata.empty()) {
                                        result = null;
                                    }
                                    pendingTask = null;
                                    pendingItem = null;
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only these two codes mark the uri as failed, so later
                                    // requests for it skip the fetch.
                                    if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        // Other items read tags from the asset or file; the callback fills the
                        // dialog fields, falling back to the item title, and posts
                        // showTrackInfoTask.
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = null;
                                String artist = "";
                                String album = "";
                                String year = "";
                                if(info != null) {
                                    // A tag may be null. Only the title falls back,
                                    // to the item's title, and onPrepareDialog treats null fields
                                    // as empty.
                                    title = info.title;
                                    artist = info.artist;
                                    album = info.album;
                                    year = info.year;
                                }
                                if(title == null || title.isEmpty()) {
                                    title = item.title;
                                }
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(showTrackInfoTask);
                                }
                            }
                        };
                        // Assets sit under the playlist folder when one is set: folder "music" and
                        // uri "tune.mp3" open "music/tune.mp3". If the file cannot be opened, the
                        // dialog opens with the item's own title and description and no stream
                        // data.
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try
                            {
                                String assetFile = pendingItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if(assetFolder != null && !"".equals(assetFolder)) {
                                    assetFile = assetFolder + "/" + assetFile;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(assetFile);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset items pass their uri straight to the file metadata task.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { pendingItem.uri });
                        }
                    }
                }
                else if(handler != null)
                {
                    // With no item to fetch, dialog 3 is removed on a later turn of the main loop
                    // rather than during its own preparation.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Runs on the handler: replaces the progress dialog with the track-info dialog, whose fields
     * the tag callback has already set.
     */
    Runnable showTrackInfoTask = new Runnable() {
        public void run() {
            removeDialog(3);
            showingTrackInfo = true;
            showDialog(2);
        }
    };
}
