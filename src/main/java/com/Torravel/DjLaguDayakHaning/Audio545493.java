/*
 * Runs a screen that lists audio tracks and drives their playback. It binds to AudioService to
 * play, pause, seek and step through tracks, and works with AudioCacheService for cached copies
 * and downloads. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio545493_PlaylistManager, whose answers come back as local broadcasts to
 * PlaylistManagerReceiver. The result is shown in the RecyclerView and handed to the service,
 * while AudioServiceReceiver turns playback events into updates of the seek bar, time labels,
 * title line and play or pause buttons. onCreate inflates the controls and starts the playlist
 * work, onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters. Ringtone, notification and alarm choices go through write-settings and storage
 * permission steps, with the menu group and track index parked in pending fields until the
 * callbacks finish them.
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
 * The activity is its own click listener for the player buttons, its own item listener for taps on
 * playlist rows, and its own context-menu builder for long presses. All three come together in
 * playTrackAt and onContextItemSelected, which turn a row position into a service request.
 */
public class Audio545493 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the track list. Its adapter is a PlaylistAdapter, created the first time
     * refreshPlaylistView runs. Many methods call getAdapter() on it without a null check, so it
     * must be set in onCreate before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means no station id has been read yet. onCreate fills it from
     * StationNames.getStationId, and the share actions pass it to StationNames.getName when there
     * is no now-playing text to share.
     */
    int accentColor = -1;
    /**
     * Track whose info dialog is being prepared. Context group 6 sets it before showDialog(3), and
     * onPrepareDialog(3) starts the lookup for it. postTrackInfo and the failure paths clear it.
     * It is saved under "GettingTrackInfo", so a pending lookup survives recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Background pass over the playlist that brings each known cache entry in line with the files
     * on disk and, when a service is bound, with the service's playback state. It returns a
     * Boolean that says whether any entry was altered, and onPostExecute redraws the list only
     * when that is true. The activity field must be assigned before execute, because
     * doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545493 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When isCacheEnabled reports false, every entry flagged as downloaded fails the
                // first check below and has its flag cleared, as though its file were gone.
                boolean networkAvailable = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is looked up only when the service's playlist is the same
                    // as this screen's. Otherwise a placeholder from AudioItem.empty() stands in,
                    // so matches() is called on a non-null argument.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() before each item, so onStop's cancel(true)
                    // ends the pass early. The changed flag gathered so far is still returned, but
                    // onPostExecute ignores results of a cancelled task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // The downloaded flag and the stored state are reconciled both
                                // ways. A flagged entry whose file cannot be found loses its flag.
                                // An unflagged entry in state DOWNLOADED gets the flag back if its
                                // file exists, or is reset to NONE if not. Example: flag false,
                                // state DOWNLOADED, file missing gives state NONE and changed set
                                // to true.
                                if (cacheItem.downloaded) {
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry gets a download request only when auto-download
                                // is enabled and the item is downloadable and not live. An entry
                                // still showing PLAYING or STREAMING is set to STOPPED unless it
                                // is the current track of the playlist the service is playing,
                                // which clears leftover playback marks from earlier sessions.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // item is skipped with continue, so its entry is left as it is and
                            // changed is not set for it.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file reconciliation runs. Playback
                    // states are not touched because there is nothing to compare them with.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A flagged entry whose file is still present needs no
                                        // change, so continue skips the changed = true at the
                                        // bottom of this block.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither flagged nor in state DOWNLOADED
                                        // are left alone, so they do not count as changes.
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            }
            // AsyncTask is used with raw types here, so the result is boxed as an Object and cast
            // back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is rebound only when the pass finished, found a change and the RecyclerView
            // exists. notifyDataSetChanged rebinds every row, so each row can show its updated
            // cache state.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR, and unregistered in onStop. It returns at once unless the service
     * is playing this screen's playlist, so playback started from another playlist does not move
     * these controls.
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
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState, and NullPointerException when the STATE extra is missing. The
                // sender must always supply a valid name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's title and the pause button, stops the
                    // paused-state blink, and puts the seek bar and time label back to zero before
                    // any position events arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared on stop unless it already shows the no_track text. That
                    // message stays on screen rather than being replaced by a blank.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.Torravel.DjLaguDayakHaning.R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // refreshPlayerControls reloads the duration and position and, because the
                    // service is now playing, schedules progressRunnable again so the time label
                    // keeps advancing.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blink timer, so the current time
                    // flashes until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is rebound, so the row of the current track can
                // show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The SEEK_POSITION extra is written straight into the seek bar progress, whose max
            // was set from the service duration in refreshPlayerControls, and the same number is
            // formatted for the time label. A missing extra reads as 0.
            if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // A null or empty text falls back to the no_track string. A non-empty text is blanked
            // while the service is stopped and the title does not already show no_track, so a
            // stopped player keeps an empty title line.
            if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.Torravel.DjLaguDayakHaning.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.Torravel.DjLaguDayakHaning.R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // TRACK_CHANGED falls through here without any effect. Only ERROR shows its message,
            // and only when the ERROR_MESSAGE extra is present.
            if (!"com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
     * Audio545493_PlaylistManager. The loaded or expanded playlist is read from that manager's
     * getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. Because && binds tighter than ||,
                // the result is false when no service is bound, or when the service holds a
                // playlist that is not the same as the current one. Example: service bound with a
                // null playlist gives true. Service bound playing another screen's playlist gives
                // false, and that playback is left alone.
                boolean updateService = true;

                if (Audio545493.this.audioService == null
                        || Audio545493.this.audioService.getPlaylist() != null
                        && !Audio545493.this.audioService.getPlaylist().isSameAs(Audio545493.this.playlist)) {
                    updateService = false;
                }

                // The saved shuffle and repeat modes are read before the loaded playlist is
                // installed and then written onto it, so the user's choices override whatever
                // modes were stored with the playlist file.
                Playlist.RepeatMode repeatMode = Audio545493.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio545493.this.getShuffleMode();
                Playlist loaded = Audio545493_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    Audio545493.this.playlist = loaded;
                    Audio545493.this.playlist.repeatMode = repeatMode;
                    Audio545493.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list is redrawn, so the new playlist
                    // picks up the service's current track index and player state first.
                    Audio545493.this.syncServicePlaylist(Audio545493.this.playlist);
                    Audio545493.this.refreshPlaylistView();
                    Audio545493.this.updateShuffleIndicator(Audio545493.this.getShuffleMode());
                    Audio545493.this.updateRepeatIndicator(Audio545493.this.getRepeatMode());
                    // The loaded playlist is written back right away, together with the modes just
                    // applied to it.
                    Audio545493.this.savePlaylist();

                    if (updateService) {
                        // updateService is only true when audioService was non-null.
                        Audio545493.this.audioService.setPlaylist(Audio545493.this.playlist);
                        Audio545493.this.audioService.startPosition = 0;
                    }

                    Audio545493.this.refreshPlayerControls();

                    // If the service is paused on this playlist, the blink resumes, since
                    // refreshPlayerControls above does not start it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                return;
            }

            if ("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to expanding the playlist from the
                // resource arrays. The answer then comes back as PLAYLIST_EXPANDED or ERROR.
                Audio545493.this.expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED, except that no save is requested here, because
            // expandPlaylist already asked the manager to save after expanding. The refresh
            // progress is hidden even when no playlist came back.
            if ("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if (Audio545493.this.audioService == null
                        || Audio545493.this.audioService.getPlaylist() != null
                        && !Audio545493.this.audioService.getPlaylist().isSameAs(Audio545493.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio545493.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio545493.this.getShuffleMode();

                Playlist expanded = Audio545493_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    Audio545493.this.playlist = expanded;
                    Audio545493.this.playlist.repeatMode = repeatMode;
                    Audio545493.this.playlist.shuffleMode = shuffleMode;
                    Audio545493.this.syncServicePlaylist(Audio545493.this.playlist);
                    Audio545493.this.refreshPlaylistView();
                    Audio545493.this.updateShuffleIndicator(Audio545493.this.getShuffleMode());
                    Audio545493.this.updateRepeatIndicator(Audio545493.this.getRepeatMode());

                    if (updateService) {
                        Audio545493.this.audioService.setPlaylist(Audio545493.this.playlist);
                        Audio545493.this.audioService.startPosition = 0;
                    }
                }
                Audio545493.this.hideRefreshProgress();
                return;
            }

            // Only the ERROR action gets past this test. A missing STATUS extra ends handling.
            // ERROR_EXPANDING hides the refresh progress that expandPlaylist showed, and the
            // saving and loading errors change nothing visible. valueOf throws for a status name
            // that is not a PlaylistStatus constant.
            if (!"com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");

                if (status == null) {
                    return;
                }

                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio545493.this.hideRefreshProgress();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean controlsEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity. Only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ThemeHelper themeResolver = new AndromoActivity.ThemeHelper();
    /**
     * Last toolbar swatch colour passed to onToolbarSwatchReady. It becomes the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * live ScrollView, onCreate restores it, postTrackInfo resets it to 0 for new info, and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScroll;
    /**
     * Uri of the live stream whose last metadata request ended with REQUEST_FAILED or BAD_PAGE.
     * For that uri onPrepareDialog shows empty metadata instead of trying again. It is saved under
     * "LastBad7Html". volatile makes a write from any thread visible to the thread that reads it
     * next.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio545493_PlaylistManager must
     * expand. It decides whether onCreate loads or builds the playlist, whether onStop saves it
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bound service or playlist refresh starts track 0 if nothing else is
     * playing. It is cleared once that check has been made.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * The refresh action from the options menu. It is null until onCreateOptionsMenu keeps it, and
     * showRefreshProgress falls back to progressActive while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists and
     * saved under "NeedRefreshAction".
     */
    private boolean needsRefresh;
    String trackInfoArtist;
    /**
     * This screen's list of tracks. onServiceConnected may swap in the service's own instance when
     * isSameAs reports the two are the same, so both then share one current index.
     */
    private Playlist playlist;
    private PendingCacheRequest playlistLoader;
    /**
     * Last text written to the title line, stored even when the view is missing. Several methods
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared. It is saved under "StatusText".
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu group (1 to 3) of a sound-setting request that is waiting on a permission step. -1
     * means none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the same waiting request. -1 means none. Both pending values are set and
     * cleared together.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for the play, pause, prev and next icons and the title and time text. It starts from
     * the same fixed value as activeIconColor, and applyToolbarTheme replaces both.
     */
    private int normalIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when a mode is active. applyToolbarTheme derives
     * it from the toolbar theme's secondary colour, with normalIconColor as the fallback.
     */
    private int activeIconColor = -536870913;
    /**
     * Set when a bind to AudioService is issued, so onStart does not bind again while a bind is in
     * progress. onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * These five flags gate the ringtone, notification, alarm and share context entries and the
     * share action in the toolbar. Each starts out true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * A Handler made with no arguments uses the Looper of the thread that creates the activity, so
     * the runnables posted to it run on the main thread, where dialogs and toasts may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. -1 means it could not be read.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra. It is played once, after
     * the service binds or after the playlist view is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection used by onStart and playTrackAt. On connect it stores the service, refreshes the
     * controls and reconciles playlists. On disconnect it only clears the bound flag, so
     * audioService keeps pointing at the old object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the reference held by ServiceBinder. The code that
            // follows checks audioService for null before using it.
            Audio545493.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio545493.this.serviceBound = true;

            // Controls are refreshed before the playlists are reconciled, so a track the service
            // is already playing shows its title, position and duration at once.
            Audio545493.this.refreshPlayerControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases. If the service already holds a non-empty playlist that is the same as
            // this one, that instance is adopted and given to the adapter. If the service holds
            // nothing, or an empty playlist, it receives this one. If it plays some other
            // playlist, neither side is changed.
            if (Audio545493.this.playlist != null && Audio545493.this.audioService != null) {
                Playlist servicePlaylist = Audio545493.this.audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio545493.this.audioService.setPlaylist(Audio545493.this.playlist);
                    Audio545493.this.audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track requested by the launch intent wins over refreshPending. Both flags end
                // up cleared, so neither can start playback a second time when the service
                // reconnects.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio545493.this.serviceBound = false;
        }
    };

    /**
     * Stores the cache service on connect and points it at the shared "audio_cache.dat" file
     * before mergeAndDelete is called with this screen's own cache file name. On disconnect it
     * clears the bound flag and playlistLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio545493.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio545493.this.cacheServiceBound = true;
            Audio545493.this.audioCacheService.switchFile("audio_cache.dat");
            Audio545493.this.audioCacheService.mergeAndDelete("Audio545493_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio545493.this.cacheServiceBound = false;
            Audio545493.this.playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible, so the current time label alternates between shown and
            // hidden for as long as the timer runs. The tick does nothing while the label has not
            // been looked up.
            if (currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the time label's space in the layout, so
                // the controls do not shift while it blinks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns true for a non-null uri that differs from the last stream whose metadata request
     * failed. A null uri gives false, so a live item without a uri goes straight to empty
     * metadata.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * True only when a service is bound, a playlist exists and isSameAs says the service is
     * working on this playlist. Almost every control update and the broadcast receiver check this
     * before touching the player UI.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Checks a cached file on disk. A null or empty name gives false without touching the file
     * system, as does an unbound cache service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Rebuilds the whole player bar from the service. The seek bar is looked up again on each call
     * because onStop drops the cached reference. When the service is not playing this playlist,
     * everything is reset to zero and no_track, and the list is redrawn.
     */
    private void refreshPlayerControls() {
        this.seekBar = ((SeekBar) findViewById(com.Torravel.DjLaguDayakHaning.R.id.seekbar));
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // The seek bar works in the service's duration and position units, and TimeFormat
                // formats the same numbers for the labels. A position or duration of -1 means
                // unknown and is shown as "0:00".
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is rewritten only when no title view is cached yet, no text has
                    // been set, or the text is the no_track message. An error message or
                    // now-playing text already on screen is kept.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(com.Torravel.DjLaguDayakHaning.R.string.no_track)))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    String timeText;
                    int millis = this.audioService.getCurrentPosition();
                    if (millis != -1) {
                        this.seekBar.setProgress(millis);
                        timeText = TimeFormat.format(millis);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    millis = this.audioService.getDuration();
                    setTotalTimeText(millis != -1 ? TimeFormat.format(millis) : "0:00");

                    if (this.audioService.isPlaying()) {
                        // Schedules the first progress tick one second later. progressRunnable
                        // then schedules itself again each second until the service stops playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh. Only changes made by the
                // user count. They seek the service only while it plays this playlist, but the
                // time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // No service, or the service is busy with another playlist. The seek bar is disabled
            // and set to zero, the labels are reset, the title shows no_track and any blinking
            // stops.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(com.Torravel.DjLaguDayakHaning.R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cached seek bar. onStop sets it to null, and refreshPlayerControls and resetProgress look it
     * up again when needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrackAt and onStop set it to null so the next setTrackTitleText looks
     * it up again.
     */
    private TextView trackTitleView;
    private boolean serviceBound = false;
    /**
     * A single Toast is reused by showToast, so a new mode message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set when the refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the progress once the item is found. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;

    /**
     * Which visibility the next blink tick applies. It starts as hidden-next, so the first tick
     * makes the label visible.
     */
    private boolean blinkVisible = false;

    /**
     * Per-second progress tick started by refreshPlayerControls. It reads the service position
     * into the seek bar and time label and reschedules itself only while the service is playing,
     * so a pause or stop ends the loop without explicit removal. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    private AudioService audioService;
    /**
     * Local broadcasts only reach receivers in this app process. onCreate sets this manager before
     * onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Receiver fields are null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private Audio545493.CacheSyncTask cacheSyncTask;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. Its OK button and cancel
     * clear it. It is saved under "ShowingTrackInfo", and onPrepareDialog fills the dialog only
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2). onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts for the info dialog rows, filled by showTrackInfo and restored from the saved state. A
     * null or empty value hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata lookup in progress, if any. Cancelling the progress dialog or destroying the
     * activity cancels it. postTrackInfo clears it when the result arrives.
     */
    MetadataTask trackInfoTask;

    /**
     * Lower-casing the literal gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for one item. With a title, any artist, album and year are
     * added in brackets, separated by ", ". Example: title "Song", artist "Band", album "LP", no
     * year gives "Song (Band, LP)". Album and year without artist give "Song (LP, Y)". A stream
     * item gets a space and its uri appended. Without a title the uri alone is used, or an empty
     * string when there is no uri.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.Torravel.DjLaguDayakHaning.R.string.listening_to, text);
    }

    /**
     * maxAgeMillis goes into the MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 hours) or 0.
     * PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes it expand the playlist from the resource arrays
        // instead. The file name must match the one used by savePlaylist and expandPlaylist.
        Intent loadIntent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.action.LOAD", null, this, Audio545493_PlaylistManager.class);
        loadIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545493_playlist.json");
        loadIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and also serves as the
     * permission request code. trackIndex is the track index. Both are parked in the pending fields
     * so the permission callbacks can finish the job.
     */
    private void requestStoragePermissionForSound(int requestCode, int trackIndex) {
        // The values are stored before anything else, because the dialog callback and
        // onRequestPermissionsResult run later and read them from these fields rather than from
        // the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Without storage permission there are two paths. If the system says an explanation is
        // due, a confirm dialog runs first and OK asks for the permission. Otherwise the request
        // goes out at once. Either way onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.Torravel.DjLaguDayakHaning.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545493.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the waiting request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission is already held, so the sound is set now. Groups 1 and 2 pass through
        // unchanged, and group 3 becomes sound type 4 because getSoundTypeName knows alarms as 4
        // and rejects 3.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }

        // The request was finished or ignored here, so nothing is left waiting.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Fills the info dialog fields. Metadata is used only when it is present and not the shared
     * StreamMetadata.empty() instance, which is compared by reference. The song title is then
     * placed after a blank line under the item title, and the status, listeners, peak, maximum and
     * bitrate lines are joined with the system line separator. Artist, album and year are always
     * emptied, so those rows stay hidden.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.status != 0
                    ? com.Torravel.DjLaguDayakHaning.R.string.metadata_status_online
                    : com.Torravel.DjLaguDayakHaning.R.string.metadata_status_offline) + lineSeparator
                    + getString(com.Torravel.DjLaguDayakHaning.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                    + getString(com.Torravel.DjLaguDayakHaning.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners)) + lineSeparator
                    + getString(com.Torravel.DjLaguDayakHaning.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners)) + lineSeparator
                    + getString(com.Torravel.DjLaguDayakHaning.R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clearing the task and pending item first means a cancel of the progress dialog no longer
     * reaches the task and a recreated activity will not restart the lookup. The runnable then
     * closes the progress dialog, fills the fields, resets the scroll and opens the info dialog on
     * the main thread.
     */
    private void postTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScroll = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with an empty text and a
     * duration of 0, the short duration, and later calls only change its text and show it again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The indicator is looked up on every call, so nothing happens when the controls layout is
     * missing. SEQUENTIAL sets the shuffle icon tinted with activeIconColor, SHUFFLE keeps the
     * current drawable and uses normalIconColor, and any other value sets the icon with the active
     * tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.Torravel.DjLaguDayakHaning.R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    color = this.normalIconColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.Torravel.DjLaguDayakHaning.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode sets its drawable inside the switch, and the setColorFilter call after the switch
     * replaces any filter set inside it. So ALL_TRACKS ends up tinted with normalIconColor, OFF
     * with activeIconColor, and unknown values keep the active tint through the early return.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Torravel.DjLaguDayakHaning.R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Torravel.DjLaguDayakHaning.R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Torravel.DjLaguDayakHaning.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.Torravel.DjLaguDayakHaning.R.attr.colorPrimary));
                    color = this.normalIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.Torravel.DjLaguDayakHaning.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist, so a service busy elsewhere always leaves the play button
     * showing. Both views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.play));
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.pause));
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * An iconColor of -1 means no colour was given, so the toolbar theme's primary colour is used.
     * When toolbar_theme is not set, normalIconColor keeps its previous value.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, com.Torravel.DjLaguDayakHaning.R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.normalIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.normalIconColor = iconColor;
        }
        // activeIconColor starts equal to normalIconColor and is then replaced by the toolbar
        // theme's secondary colour. The second argument, normalIconColor, is passed as the
        // fallback.
        this.activeIconColor = this.normalIconColor;
        int themeRes = ThemeUtils.resolveResourceId(this, com.Torravel.DjLaguDayakHaning.R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.normalIconColor);
        }

        // The transport icons and the title and time texts take normalIconColor, while the shuffle
        // and repeat indicators take activeIconColor. Views not present in the layout are skipped.
        ImageView playView = (ImageView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.normalIconColor);
        }

        TextView timeView = (TextView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.normalIconColor);
        }

        ImageView controlView = (ImageView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.normalIconColor);
        }
    }

    /**
     * "phone" is the telephony service name. The result is true for any phone type other than
     * none, and also when no TelephonyManager is returned, so only devices that report no phone
     * radio lose the ringtone option.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 on, changing system sounds needs the special write-settings grant that the user
     * gives in system settings. Earlier versions need no such step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request like the storage step does. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult recognises. Cancel clears the
     * pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.Torravel.DjLaguDayakHaning.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Maps the sound types used by setTrackAsSound to their display names: 1 ringtone, 2
     * notification sound, 4 alarm sound. Any other value, including 3, throws
     * IllegalArgumentException, which is why menu group 3 is turned into 4 before reaching here.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = com.Torravel.DjLaguDayakHaning.R.string.ringtone;
                    break;
                case 2:
                    resId = com.Torravel.DjLaguDayakHaning.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = com.Torravel.DjLaguDayakHaning.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Both time setters look up their view lazily and do nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Resets the seek bar and the current time label to zero but leaves the total time as it is.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.Torravel.DjLaguDayakHaning.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * With a refresh item, its action view is expanded now and nothing stays pending. Without one,
     * progressActive records the wish, and onCreateOptionsMenu shows the progress once the item
     * exists. Example: expandPlaylist called from onCreate before the menu is built sets
     * progressActive to true.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressActive = pending;
    }

    /**
     * Collapses the refresh action view if there is one and always drops any pending progress
     * request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Marks trackIndex as current first, so the selection is kept even when the adapter has no such
     * item or no service is bound. Then it hands over the playlist without autostart and sends the
     * play action with the index.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((audioItem == null) || (this.audioService == null)) {
            return;
        }
        // The service gets this playlist before the play intent is sent, so the TRACK_INDEX extra
        // refers to these tracks.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);

        startService(intent);
        // Clearing the cached title view makes the next title update look the view up again.
        this.trackTitleView = null;
        // If the service is not bound yet, it is bound with the same intent, and
        // onServiceConnected refreshes the controls when the bind completes. Otherwise they are
        // refreshed at once.
        if (!this.serviceBound) {
            this.serviceStarting = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlayerControls();
    }

    /**
     * Stops the timer and leaves the time label visible, so a pause that ends during the hidden
     * half of a blink does not leave the label blank. It does nothing until the label has been
     * looked up.
     */
    private void stopBlinking() {
        if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and the saved
     * state still see the latest text.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Puts a fresh playlist skeleton into the manager's shared slot before starting it, and sends
     * the resource ids of the file, title, description and type arrays that the manager fills it
     * from. SAVE_AFTER_EXPANDING makes the manager write the result to the same json file. The
     * refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING answer hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545493_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileKey = "Audio545493/playlist_987199_245788_545493";
        builder.source = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio545493_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_files);
        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_titles);
        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_descriptions);
        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_types);
        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545493_playlist.json");
        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The first call creates the adapter, with this activity as context, click listener and
     * context menu listener. Later calls only swap the playlist in. The list then scrolls to the
     * "listIndex" stored by savePlaylistState, or to 0.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.Torravel.DjLaguDayakHaning.R.layout.audio_list_row_audio545493));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay, or the refresh-pending start of track 0, happens only when the service is
        // stopped, or paused on a different playlist, so nothing already playing is interrupted.
        // autoPlayTrack is cleared whether or not it played. Without a bound service and a
        // playlist, both requests stay for onServiceConnected.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingThisPlaylist))) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.refreshPending) {
                    return;
                }
                boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingThisPlaylist))) {
                    playTrackAt(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * The shuffle and repeat modes live in this named file. List position and player state go to
     * the activity's own getPreferences(Context.MODE_PRIVATE) file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name defaults to OFF. Enum.valueOf throws IllegalArgumentException for a stored
     * name that matches no RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * name with commit, which writes synchronously. A toast appears only for a non-empty message,
     * so the menu paths that pass null change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist each time. The service's playlist takes the
     * mode too, and is shuffled only when there is no local playlist or hasSameOrder says its
     * order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service playlist differs
     * from the current one and is not the same as the new one, the method returns and the service
     * keeps its own playlist. Otherwise the current index is carried over, taken from the
     * service's index when that still points at the service's current item, or found in the new
     * list by item and then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, is not applied, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied onto the new playlist, so savePlaylistState
                // stores the real state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // When the service had no playlist yet, the index logic is skipped and the new
            // playlist is handed over directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, together with
     * the playlist's player state and current index. Nothing is written when the layout manager is
     * missing.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * soundType is a sound type as named by getSoundTypeName. The checks run in order: external
     * storage mounted, a valid index, not a live stream, and a phone for ringtones. Each failure
     * shows its own toast. SetRingtoneService does the actual work.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(com.Torravel.DjLaguDayakHaning.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on devices without a phone radio.
                    // Notification and alarm sounds are still allowed there.
                    if (!isCellularPhone() && soundType == 1) {
                        Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item goes into the intent as a Parcelable, and the playlist folder is
                    // sent with it, so the service can locate the file behind the item.
                    ringtoneIntent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.Torravel.DjLaguDayakHaning.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The manager takes the playlist from its shared slot, so the slot is filled before the SAVE
     * intent starts it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.action.SAVE", null, this, Audio545493_PlaylistManager.class);
        saveIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545493_playlist.json");
        Audio545493_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 for a row that has no adapter position, and such clicks are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and a group number as its action.
        // onContextItemSelected reads both back. The info entry appears only for a real item, and
        // the ringtone entry only on phones.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.Torravel.DjLaguDayakHaning.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.Torravel.DjLaguDayakHaning.R.string.audio_context_menu_title);
            }

            if ((this.ringtoneMenuEnabled) && (isCellularPhone())) {
                menu.add(1, position, 0, com.Torravel.DjLaguDayakHaning.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, com.Torravel.DjLaguDayakHaning.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, com.Torravel.DjLaguDayakHaning.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, com.Torravel.DjLaguDayakHaning.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.Torravel.DjLaguDayakHaning.R.string.Audio545493_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.Torravel.DjLaguDayakHaning.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. That
        // screen returns no useful result code, so the grant is checked again. If it was given,
        // the waiting request moves on to the storage permission step. If not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    requestStoragePermissionForSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent serviceIntent;

        // Play hands the current playlist to the service and starts its current index, or 0
        // without a playlist. It sends nothing while no service is bound.
        if (id == com.Torravel.DjLaguDayakHaning.R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;

                serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int number;
                if (this.playlist != null) {
                    number = this.playlist.getCurrentIndex();
                } else {
                    number = 0;
                }

                serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", number);
                serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.Torravel.DjLaguDayakHaning.R.id.pause) {
            if (this.audioService != null) {
                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == com.Torravel.DjLaguDayakHaning.R.id.stop) {
            if (this.audioService != null) {
                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == com.Torravel.DjLaguDayakHaning.R.id.prev) {
            // Prev and next go to the service only while it plays this playlist. Otherwise only
            // the local selection moves and the list is redrawn, so a later play starts from the
            // new position.
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.Torravel.DjLaguDayakHaning.R.id.next) {
            if (isPlayingThisPlaylist()) {
                serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.Torravel.DjLaguDayakHaning.R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes. The repeat indicator cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.Torravel.DjLaguDayakHaning.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.Torravel.DjLaguDayakHaning.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.Torravel.DjLaguDayakHaning.R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.Torravel.DjLaguDayakHaning.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.Torravel.DjLaguDayakHaning.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.Torravel.DjLaguDayakHaning.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index set in onCreateContextMenu.
        int trackIndex = menuItem.getItemId();

        // An item id of -1 carries no track index, so the item goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent serviceIntent;
        // Group numbers pick the action: 1 to 3 set a sound, 4 shares, 6 shows info, 11 downloads
        // and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
        // stops, 18 restarts from zero and 19 deletes the cached copy. Each group consumes the
        // item even when its checks fail.
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // The write-settings grant is checked first. Once both grants are held the
                    // track is set at once. Otherwise the permission callbacks continue with the
                    // parked group and index.
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            String nowPlaying = getNowPlayingText(item);
                            // When the built text is empty, the station name for accentColor is
                            // shared instead.
                            String shareText = nowPlaying.length() == 0
                                    ? getString(com.Torravel.DjLaguDayakHaning.R.string.listening_to, StationNames.getName(this, this.accentColor))
                                    : nowPlaying;

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;

            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);

                    if (item != null) {
                        item.type.isLive();
                        // The item is parked and the progress dialog shown. onPrepareDialog(3)
                        // then starts the metadata lookup for it.
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Two separate numbers from RequestCodes.next keep the play and load
                        // PendingIntents apart, since PendingIntents for the same target that
                        // differ only in extras would otherwise be the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX", Audio545493_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio545493_PlaylistManager.createLoadIntent(this, "Audio545493_playlist.json");
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service == null) {
                            Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The download runs through the bound cache service when there is one.
                        // Otherwise a DOWNLOAD intent starts the cache service with the same uri
                        // and the play PendingIntent to fire once the file is ready.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, service);
                        } else {
                            serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", service);
                            startService(serviceIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isLive())) {
                        // Queues a download without autoplay, directly or through a DOWNLOAD
                        // intent when the cache service is not bound. Live and non-downloadable
                        // items are skipped.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(item.uri);
                            return true;
                        }
                        serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item.uri);
                        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service, and there is no intent fallback here.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the track the service is currently playing from this
                // playlist. For any other row the item is consumed without effect.
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                return true;
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean handled = false;
                    // For the current track the service seeks to zero and the stored cache
                    // progress is reset. For other rows only the stored progress is reset. The
                    // list is redrawn only when something was done.
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        // Deletes the cached copy through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(item.uri);
                            return true;
                        }
                        serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", item.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is fetched here because onStart registers the receivers with it
        // and runs after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.Torravel.DjLaguDayakHaning.R.string.Audio545493_activity_title);
        // The buttons looked up below live in the music_controls layout, so the stub is inflated
        // before the lookups. setInflatedId(View.NO_ID) keeps the inflated root's own id.
        ViewStub controlsStub = (ViewStub) findViewById(com.Torravel.DjLaguDayakHaning.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.Torravel.DjLaguDayakHaning.R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            // If the stub inflates nothing it is hidden. The lookups below then find no buttons
            // and skip their listeners.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.play));
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.pause));
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.Torravel.DjLaguDayakHaning.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView. It is dereferenced at once and later by many
        // methods without checks.
        this.recyclerView = ((RecyclerView) findViewById(com.Torravel.DjLaguDayakHaning.R.id.recycler));
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = StationNames.getStationId(this);
        }

        boolean restoringTrackInfo;
        // Restores the info dialog fields and flags. restoringTrackInfo is true when the dialog
        // was open or a lookup was pending. In either case the playlist load below asks for a max
        // age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved title is written back through setTrackTitleText, so the view and
                // statusText agree at once.
                setTrackTitleText(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // -1 means no autoplay was requested. The value is used after the service binds or the
            // playlist view refreshes.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded in the background and arrives
        // through PlaylistManagerReceiver. Otherwise the playlist is built from the resource
        // arrays at once and shown. When the manager is busy, only a fresh start recomputes the
        // flags, and an expand already running shows the refresh progress.
        if (!Audio545493_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_types, com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileKey = "Audio545493/playlist_987199_245788_545493";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_files, com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_titles,
                        com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_descriptions, com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_types);

                tracksBuilder.source = Playlist.PlaylistMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_types,
                        com.Torravel.DjLaguDayakHaning.R.array.Audio545493_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            if (Audio545493_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.Torravel.DjLaguDayakHaning.R.id.contentAdLayout));

        // "window" is the window manager service. Only the rotation of the default display is read
        // from it.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch colour yet, so the toolbar theme's primary colour tints the
        // controls until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog
            // can fill it, and both OK and cancel mark it as no longer showing.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.Torravel.DjLaguDayakHaning.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.Torravel.DjLaguDayakHaning.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Id 3 is the indeterminate progress shown while metadata loads. Cancelling it cancels
            // the running task, forgets the item and removes the dialog, so it is built fresh next
            // time.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.Torravel.DjLaguDayakHaning.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.Torravel.DjLaguDayakHaning.R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share action always sits on the toolbar with the share icon.
        // Otherwise it is removed.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(com.Torravel.DjLaguDayakHaning.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.Torravel.DjLaguDayakHaning.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.Torravel.DjLaguDayakHaning.R.id.share);
        }

        // The refresh action is kept only for expandable playlists. If progress was requested
        // before the menu existed, it is shown now.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(com.Torravel.DjLaguDayakHaning.R.id.refresh);
            if (this.progressActive) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.Torravel.DjLaguDayakHaning.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.Torravel.DjLaguDayakHaning.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled and the service reference dropped, so late
        // results cannot reach this activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;

        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case com.Torravel.DjLaguDayakHaning.R.id.goto_current_track:
                Toast.makeText(this, com.Torravel.DjLaguDayakHaning.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.Torravel.DjLaguDayakHaning.R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it once the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.Torravel.DjLaguDayakHaning.R.id.repeat_mode_all:
                // The repeat options work only with a playlist present. Without one they go to the
                // base class.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.Torravel.DjLaguDayakHaning.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.Torravel.DjLaguDayakHaning.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.Torravel.DjLaguDayakHaning.R.id.share: {
                String nowPlayingText = "";
                // While the service has a track, its now-playing text is shared unless it is the
                // no_track message, followed by the stream uri for stream items. Otherwise the
                // local current item is used. An empty result falls back to the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(com.Torravel.DjLaguDayakHaning.R.string.no_track)))) {
                        nowPlayingText = getString(com.Torravel.DjLaguDayakHaning.R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlayingText.length() == 0
                        ? getString(com.Torravel.DjLaguDayakHaning.R.string.listening_to, StationNames.getName(this, this.accentColor))
                        : nowPlayingText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false, so super also receives the item after the mode is set.
            case com.Torravel.DjLaguDayakHaning.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case com.Torravel.DjLaguDayakHaning.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Stop is consumed even when no service is bound.
            case com.Torravel.DjLaguDayakHaning.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the list position and player state each time the screen leaves the
        // foreground.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a managed dialog is shown. For id 2 it refills every row from the
        // trackInfo fields, and for id 3 it starts the metadata lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : getString(com.Torravel.DjLaguDayakHaning.R.string.track_has_no_title));
                }

                // Artist, album, year, status and description rows follow one rule: a non-empty
                // value shows its heading, divider and text, and anything else hides all three.
                View heading = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.artist_heading);
                View line = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.album_heading);
                line = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.year_heading);
                line = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.description_heading);
                line = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out. A scroll
                        // made before the text is measured would stop at the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScroll);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // For a live item, a stream uri that did not fail last time starts a
                // StreamMetadataTask. A uri recorded in lastBadHtml gets the empty metadata at
                // once, without a network request.
                if (item.type.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamMetadataTask.DialogListener streamListener = new StreamMetadataTask.DialogListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                postTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only these two error codes record the uri. Any other failure
                                // lets the next request try the stream again.
                                if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    postTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                StreamMetadataTask.DialogListener fileListener = new StreamMetadataTask.DialogListener() {
                    @Override
                    public void onResult(StreamMetadata metadata) {
                        postTrackInfo(item, metadata);
                    }
                };

                // Asset items are opened from the app assets, under the playlist folder when one
                // is set. Example: folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                // or empty folder gives "a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio545493.this, getString(com.Torravel.DjLaguDayakHaning.R.string.error_unable_to_open_audio_track, "\"" + item.title + "\""), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by FileMetadataTask from its uri.
                FileMetadataTask urlTask = new FileMetadataTask(fileListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no parked item there is nothing to look up, so a toast is posted and the
            // progress dialog removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio545493.this, "Unable to get track info. Try again later.", Toast.LENGTH_LONG).show();

                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menus are prepared each time they open, so the checked shuffle and repeat entries always
        // match the modes stored in the preferences.
        MenuItem menuItem = menu.findItem(com.Torravel.DjLaguDayakHaning.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.Torravel.DjLaguDayakHaning.R.id.shuffle_mode_off
                        : com.Torravel.DjLaguDayakHaning.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(com.Torravel.DjLaguDayakHaning.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int checkedId = com.Torravel.DjLaguDayakHaning.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.Torravel.DjLaguDayakHaning.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.Torravel.DjLaguDayakHaning.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu groups, and 3 maps to sound type 4 as in
        // requestStoragePermissionForSound. An empty result array counts as denied. The pending values are cleared whatever the answer.
        switch (requestCode) {
            case 1:
                // An empty grant array, as the platform gives when a request is interrupted, is
                // treated the same as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A manager status of EXPANDED expands
        // again, SAVED reloads with the 24-hour max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio545493_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a lookup is under way, so onCreate reads null back
        // otherwise.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise the last stored trackInfoScroll is not written.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(com.Torravel.DjLaguDayakHaning.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScroll = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScroll);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from the preferences on every start, but the bind intent below
        // always asks for player type 0.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting keeps a bind already in progress from being repeated.
        if ((!this.serviceBound) && (!this.serviceStarting)) {
            this.serviceStarting = true;
            Intent serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and the connection callback then
            // reconciles the playlists.
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio545493.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Runs before the bind completes, so until onServiceConnected fires the bar shows its
        // stopped, no_track state.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding, so a
        // running job is not overlapped.
        if ((this.playlistExpandable) && (!Audio545493_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is tied to serviceBound. Both flags are cleared, so the next onStart binds
        // again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the next start looks them up again, and any refresh progress is
        // hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // A backgroundColor of -1 means no swatch colour, so the controls keep their background.
        // iconColor is passed on, and -1 there falls back to the toolbar theme colour.
        if (backgroundColor != -1) {
            // The colour is remembered and painted behind the music controls bar.
            this.toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(com.Torravel.DjLaguDayakHaning.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main as the content, which must supply the recycler, the music_controls
        // stub and the ad layout used in onCreate.
        setContentView(com.Torravel.DjLaguDayakHaning.R.layout.audio_main);
    }
}
