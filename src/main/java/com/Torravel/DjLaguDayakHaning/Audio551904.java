/*
 * Lists the tracks of a playlist and drives a bound playback service through play, pause, stop,
 * skip, shuffle, repeat and seek controls. The playlist is built from resource arrays or, when
 * expandable, requested from a playlist manager service whose results arrive as local broadcasts,
 * replace the playlist field and are handed to the player. onStart binds the player and registers
 * receivers that keep the seek bar, title and buttons in step; onStop saves the playlist, unbinds
 * and unregisters. Shuffle and repeat live in shared preferences and override what a loaded
 * playlist carries. Track long-presses offer sound setting, sharing, cache actions and a metadata
 * dialog.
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

public class Audio551904 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; only isParentReachable consults it.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, saved across recreation under "StatusText".
     * updateSeekBarUi and the Stopped and text-changed broadcasts compare it with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods check it
     * for null because the bind completes asynchronously some time after onStart asks for it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, cache actions fall back to starting AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no sync outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area; it is captured only while dialog 2 is showing and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what dialog 2 shows. They are filled before showDialog(2),
     * saved in onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt with the
     * same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. While it is non-null dialog 3 is up or about to be; it is
     * saved as a parcelable so onCreate can treat track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup. Result callbacks act only while this is non-null, so clearing it on
     * cancel, on result or in onDestroy turns any late result into a no-op.
     */
    MetadataTask pendingMetadataTask;
    /**
     * Uri of the last stream whose status page could not be read; a repeat request for that uri
     * skips the network task and shows empty metadata. Volatile so a write from a task callback is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the manager service. It gates
     * loading in onCreate, saving in onStop and re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both a playlist and a service are present; cleared after it is
     * acted on.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only when refreshNeeded is true; null until the options menu is
     * created.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner should be running. When it is set before the menu exists,
     * onCreateOptionsMenu applies it; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True for expandable playlists; keeps the refresh action in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is displayed; the dialog's OK and cancel handlers clear it, and it is
     * saved so a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. After onServiceConnected adopts the service's copy, this
     * field and the service refer to the same object.
     */
    private Playlist playlist;
    private PendingCacheRequest pendingCacheHandle;
    /**
     * Views cached lazily by their setters; null means look them up again with findViewById.
     * onStop and playTrackAt null some of them to force a fresh lookup and a title rewrite.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from StationNames.getStationId; passed to StationNames.getName
     * for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Request code and track index of a ringtone, notification or alarm request that is waiting on
     * a permission dialog or the system settings screen; -1 in both means nothing is waiting.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyThemeColors replaces both colors from the toolbar
     * theme or swatch.
     */
    private int colorActive = -536870913;
    private int colorInactive = -536870913;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceStarted marks that a
     * bind has been requested, so onStart does not ask for a second one while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Gates for the long-press actions; each is checked both when the context menu is built and
     * again when an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink tick applies next; flipped on every tick that finds the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from metadata callbacks
     * run on the UI thread where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate; -1 if the display could not be
     * obtained.
     */
    private int displayRotation = -1;
    /**
     * Track to start, taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service consumes it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the playback service: it stores the service, adopts or seeds the service's
     * playlist, runs any pending autoplay and refreshes the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Syncs the controls at once in case the service is already playing this playlist.
            updateSeekBarUi();

            // A paused player on this playlist gets the blinking time label, the same as a Paused
            // broadcast would give.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same list is adopted as the displayed
                // object, so both sides share current index and order; a different list in the
                // service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position 0 and auto-resume off, the same two calls playTrackAt
                        // makes before a play request.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An index from the launching intent plays whatever the service was doing;
                // otherwise a pending autoplay starts at track 0. Both need a playlist and a
                // service, hence their place inside this block.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes from preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service, points it at "audio_cache.dat" and then calls
            // mergeAndDelete with this activity's own cache file name; both calls run in this
            // order on every connect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio551904_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheHandle = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick; a time view not yet looked up skips the tick and
            // leaves blinkVisible unchanged.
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

    /**
     * Seek bar poller: reads the player position once and reposts itself every 1000 ms while the
     * service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            // Without a service or a seek bar the chain stops and is not rescheduled.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position, and the label shows 0:00; any other
                    // value is formatted with TimeFormat.format.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio551904.this.progressTask, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then a parenthesised list of the non-empty artist,
     * album and year, then a stream's uri, all wrapped in the listening_to format. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; a stream adds a space
     * and its uri. A track with no title falls back to its uri, and a null item yields the format
     * with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of the three parts is present, and a
                // comma separates parts only after the first one.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;

                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }

                // Streams also carry their uri, separated by one space when text precedes it.
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                String location = item.uri;

                if (location != null && location.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Last step before setting a sound: makes sure external storage may be written, then calls
     * setAsRingtoneOrSound. Request codes 1, 2 and 3 map to types 1, 2 and 4, which
     * getSetTypeLabel names ringtone, notification sound and alarm sound. The code and track are
     * stored first because a request that goes to the system finishes later in
     * onRequestPermissionsResult, which reads permissionTrackIndex.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Any value but PERMISSION_GRANTED means the permission is still needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains the need first; OK asks for
            // the permission with the stored code, while cancel or dismissal forget the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio551904.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly, and the answer lands in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held, so act now. Example: request code 3 for track 5 calls
            // setAsRingtoneOrSound(5, 4). An unknown code does nothing.
            switch (requestCode) {
                case 1:
                    this.setAsRingtoneOrSound(trackIndex, 1);
                    break;

                case 2:
                    this.setAsRingtoneOrSound(trackIndex, 2);
                    break;

                case 3:
                    this.setAsRingtoneOrSound(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // Nothing is pending any more, so both stored values return to -1.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.action.LOAD", null,
                this, Audio551904_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551904_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for a stream. With metadata the title gains two line breaks and
     * the current song, and the status text lists online or offline state, listener counts, peak,
     * maximum and bitrate on separate lines; without it only the track title remains. Artist,
     * album and year are emptied here in every case, so their sections hide in onPrepareDialog.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        String shoutcastText;
        // Reference comparison: only the exact object StreamMetadata.empty() returns is treated as
        // no metadata.
        if (result != null && result != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSep)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSep)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSep)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSep)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup: the pending task and item are cleared first, so callbacks that test
     * pendingMetadataTask ignore anything later; then, on the main thread, progress dialog 3 is
     * removed, the fields are filled, the scroll reset and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        this.pendingMetadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the active color when shuffling and the inactive one
     * otherwise; the sequential and fallback cases also reset the drawable. A layout without the
     * button is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = this.colorInactive;
                    break;

                case SHUFFLE:
                    activeColor = this.colorActive;
                    break;

                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the displayed and the service playlist, updates the icon,
     * stores the mode under "PLAYLIST_MODE" and toasts the message when one is given. Turning
     * shuffle on reshuffles the displayed list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrder says it differs from the
                // displayed list, so a list the two sides share is not shuffled twice in one call.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows repeat-one art for ONE_TRACK and the plain repeat art otherwise, tinting active for
     * ONE_TRACK and ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int activeColor;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = this.colorInactive;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.colorActive;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    activeColor = this.colorActive;
                    break;

                default:
                    iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the displayed playlist, updates the icon and stores
     * it under "REPEAT_MODE". A null or empty message shows no toast, which is how the options
     * menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers a back press or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this activity's playlist, so a different list in the service leaves the
     * play button up.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a file name is given and the path getCachePath
     * builds for it exists on disk.
     */
    private boolean isCachedFileAvailable(String cachePath) {
        return this.audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(this.audioCacheService.getCachePath(cachePath)).exists();
    }

    /**
     * True for a non-null uri other than the one in lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String candidate) {
        return candidate != null && !candidate.equals(this.lastBadHtml);
    }

    /**
     * First step when the app may not change system settings: stores the request and offers the
     * system write-settings screen for this package. The screen's return arrives in
     * onActivityResult with code 50, which re-checks access and moves on to the storage step.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            // A service without a playlist simply takes the new one below.
            if (current != null) {
                Playlist.prepare();
                // The service holds a list other than the displayed one: its position carries over
                // only if the new list is the same list; otherwise the service is left alone and
                // the method returns.
                if (!current.isEqualTo((Object) this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while its item matches what the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: the service plays uri X, the new
                    // list holds X at index 6, so 6 becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the player's state, which savePlaybackState later stores.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service list equals the displayed one; the service then
            // switches to the new list with start position 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, replacing its text, instead of creating one per message; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colors the controls. -1 takes the active color from the toolbar theme's primary color, and
     * any other value is used as given. The inactive color, used for the shuffle and repeat icons,
     * starts as the active one and is replaced by the theme's secondary color when a toolbar theme
     * exists. Each view is looked up and skipped if absent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.colorActive = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.colorActive = color;
        }

        // Without a toolbar theme both colors stay equal, so the shuffle and repeat icons look the
        // same on and off.
        this.colorInactive = this.colorActive;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.colorInactive = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.colorActive);
        }

        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.colorActive);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.colorActive);
        }

        iv = (ImageView) this.findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) this.findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.colorInactive, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.colorActive);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound after checks
     * that each end in a long toast on failure: external storage must be mounted, a playlist and a
     * valid index must exist, the track must not be live, and a ringtone needs telephony. Type
     * must be 1, 2 or 4, because getSetTypeLabel throws for any other value when a message needs a
     * label.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selected = null;
                if (this.playlist.isValidIndex(index)) {
                    selected = this.playlist.getItem(index);
                }

                if (selected != null) {
                    if (selected.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.isTelephonyAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at a list position: marks it current, hands the whole playlist to the
     * service and starts the service's play action with the index. The item is read through the
     * adapter, so nothing is sent while the adapter is missing or has no item there.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem target = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (target != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Dropping the cached title view makes updateSeekBarUi rewrite the title with the
            // service's now-playing text, since its test treats a null view as stale.
            this.trackTitleView = null;

            // Not bound yet: bind with the same intent; the control refresh then comes from
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updateSeekBarUi();
        }
    }

    /**
     * Same lazy lookup and caching as setTotalTimeText; a missing view drops the text.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps types 1, 2 and 4 to their string labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int labelRes;
        switch (type) {
            case 1:
                labelRes = R.string.ringtone;
                break;

            case 2:
                labelRes = R.string.notification_sound;
                break;

            case 4:
                labelRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(labelRes);
    }

    /**
     * The title is recorded in statusText even when the view is absent, so later comparisons and
     * state saving see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A playlist
     * built by the expander with the current modes and this class name as id is installed as the
     * manager's current playlist first, and the manager is told to save after expanding. The
     * result arrives as PLAYLIST_EXPANDED; meanwhile the refresh spinner starts, or is deferred
     * until the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio551904_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileKey = "Audio551904/playlist_987199_245788_551904";
        expander.source = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio551904_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551904_track_files);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551904_track_titles);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551904_track_descriptions);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551904_track_types);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551904_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshState();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its data
     * afterwards, then scrolls to the row savePlaybackState stored under "listIndex", 0 by
     * default.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio551904));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only once both a playlist and a service exist. A track from the intent, or
        // track 0 when autoPlayPending is set, starts only if the service is stopped or paused on
        // a different list, so a player busy with this list is not interrupted; the request is
        // consumed either way.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes, shared with any code that opens the
     * same name. List position and player state go to getPreferences instead, which is private to
     * this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF by default. valueOf never returns null, so the playlist
     * and service fallbacks run only when no preferences object is available; a stored name that
     * is not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's preferences. -1, meaning no row is fully visible, is saved as 0, so
     * refreshPlaylistView scrolls to the top.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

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
     * True when the bound service's playlist is the same list as the displayed one; seek and skip
     * handling and every player broadcast are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only a phone type of none means no
     * telephony.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view; without the item it
     * sets refreshSpinning so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshState() {
        boolean needSpinner;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needSpinner = false;
        } else {
            needSpinner = true;
        }

        this.refreshSpinning = needSpinner;
    }

    /**
     * Collapses the action view when the item exists and clears the deferred request either way.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Resyncs the player strip with the service. When the service plays this playlist the bar is
     * enabled, scaled to the track duration, positioned, labelled and polled; otherwise it resets
     * to 0:00 with the no_track title, blinking stops and the list redraws.
     */
    private void updateSeekBarUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // The duration sets the bar's maximum, so positions from the service and from the
                // seek listener share its unit.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when it looks stale: no cached view, no text yet,
                    // or the no_track text.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-per-second poller; progressTask keeps itself going while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTask, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Re-installed on each call. A user drag seeks the player only when it plays this
                // list, but the time label follows the thumb regardless.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();

            RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Installs the current playlist in the manager and asks it to write the JSON file; the manager
     * answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.action.SAVE", null,
                this, Audio551904_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551904_playlist.json");
        Audio551904_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Stops the blink only when the time view is known, and leaves the label visible.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the track position, which
     * onContextItemSelected reads back. An invalid position gives an empty menu, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio551904_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If access is
        // now granted and a request is still stored, it continues with the storage-permission
        // step; otherwise the request is forgotten.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands the current playlist to the service and starts its current track, or
            // index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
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
                // With the player on another list or none, previous and next only move the
                // displayed list's cursor and redraw it; nothing plays.
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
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
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();

                // Toggles between sequential and shuffled, with a toast for the new state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting
                // each step.
                switch (mode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;

                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 is not a track entry and goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int itemGroupId = item.getGroupId();
        AudioItem selected;
        Intent serviceIntent;
        switch (itemGroupId) {
            case 1:
                // Without write-settings access the request detours through the system screen;
                // with it, it goes straight to the storage-permission step. Groups 1, 2 and 3
                // carry request codes 1, 2 and 3, and code 3 later becomes type 4.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        this.requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        this.requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        this.requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    // Share sends a text/plain SEND intent built from the track's title, artist,
                    // album, year and stream uri, falling back to the station name when that text
                    // is empty.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        selected = this.playlist.getItem(trackIndex);

                        if (selected != null) {
                            String nowPlayingText = this.buildNowPlayingText(selected);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    selected = this.playlist.getItem(trackIndex);
                    if (selected != null) {
                        selected.type.isLive();
                        // The info is fetched when dialog 3 is prepared; storing the item first
                        // lets onPrepareDialog find it.
                        this.pendingTrackInfoItem = selected;
                        this.showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    selected = this.playlist.getItem(trackIndex);

                    // Download with autoplay, for downloadable non-live tracks. A play
                    // PendingIntent carrying the track index, playlist id, the manager's action
                    // prefix, the title and a PendingIntent that reloads the saved playlist is
                    // handed to the cache service together with the download request.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlistForDownload = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

                        if (playlistForDownload != null) {
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", playlistForDownload.id);
                        }

                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551904_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio551904_PlaylistManager.createLoadIntent(this, "Audio551904_playlist.json");
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    selected = this.playlist.getItem(trackIndex);

                    // Download only, without autoplay, with the same bound and unbound split.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.requestDownload(selected.uri);
                        } else {
                            serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", selected.uri);
                            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; unbound, the action does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    selected = this.playlist.getItem(trackIndex);

                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the chosen track.
            case 15:
                this.playTrackAt(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen track is the current one of the list the
                // player is running.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    // Restart from zero: for the playing track the player seeks to 0 and the
                    // cache's saved progress is reset; for any other track only the saved progress
                    // is reset, which needs the cache service. The list redraws when either
                    // happened.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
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
                        RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    selected = this.playlist.getItem(trackIndex);
                    // Removes the track's cached copy, directly or through a DELETE intent.
                    if (selected != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(selected.uri);
                        } else {
                            serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", selected.uri);
                            this.startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires up the controls and list, restores dialog and menu state, then obtains the playlist:
     * built from resources right away, or loaded through the manager when it is expandable and no
     * load is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio551904_activity_title);
        // The controls layout is inflated into the stub; a failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = StationNames.getStationId(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; a pending track-info item also counts as track
        // info still to show.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading, this instance waits for its broadcast instead of
        // starting another load.
        if (!Audio551904_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551904_track_types,
                    R.array.Audio551904_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A fresh start accepts a saved playlist up to 86400000 ms old, which is one day;
                // with a track-info dialog showing or pending, 0 is passed instead.
                this.loadPlaylistFromFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, so the list shows at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileKey = "Audio551904/playlist_987199_245788_551904";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio551904_track_files,
                        R.array.Audio551904_track_titles,
                        R.array.Audio551904_track_descriptions,
                        R.array.Audio551904_track_types);
                resourceExpander.source = Playlist.PlaylistMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While a load is running, a first start still computes whether the list is
            // expandable; after recreation the saved flag is kept. An expansion in progress
            // restarts the spinner.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551904_track_types,
                        R.array.Audio551904_track_files);
            }
            if (Audio551904_PlaylistManager.isExpanding(this)) {
                this.updateRefreshState();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated audio_track_info view; dialog 3 is an
     * indeterminate progress dialog while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;

        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int id) {
                                // Closing either way clears showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling dialog 3 cancels the task and clears pendingMetadataTask,
                        // which makes its callbacks ignore any result.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(i);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.updateRefreshState();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling and clearing the task keeps a late result from posting dialogs for a
        // destroyed activity.
        if (this.pendingMetadataTask != null) {
            this.pendingMetadataTask.cancel(true);
            this.pendingMetadataTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat entries need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";

                // With a loaded track the service's now-playing text is shared, unless it is the
                // no_track text, plus a stream's uri; otherwise the displayed list's current track
                // is described. An empty result falls back to the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem itemToShare = this.audioService.getCurrentItem();

                    if (itemToShare != null && itemToShare.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + itemToShare.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Fills dialog 2 from the trackInfo fields. A section whose value is null or empty
            // hides its heading, divider and text, and an empty title shows track_has_no_title
            // instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTV = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleTV != null) {
                    String title = this.trackInfoTitle;

                    if (title != null && title.length() > 0) {
                        titleTV.setText(this.trackInfoTitle);
                    } else {
                        titleTV.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTV = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTV != null) {
                        artistTV.setText(this.trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTV = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTV != null) {
                        albumTV.setText(this.trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTV = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTV != null) {
                        yearTV.setText(this.trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTV = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTV != null) {
                        shoutcastTV.setText(this.trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTV = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTV != null) {
                        descriptionTV.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTV != null) {
                        descriptionTV.setText(this.trackInfoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null) {
                            // Posted to the view so the saved scroll is applied after the new
                            // description text has been laid out.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (i == 3) {
            // Preparing dialog 3 starts the lookup for pendingTrackInfoItem: live streams query
            // their status page unless that uri failed last time, and other tracks read tags from
            // an asset or a file. With no item, the dialog is removed.
            final AudioItem trackItem = this.pendingTrackInfoItem;

            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A uri recorded in lastBadHtml skips the network and shows the track with
                    // empty metadata.
                    if (this.isNewHtml(trackItem.uri)) {
                        this.pendingTrackInfoItem = trackItem;
                        StreamMetadataTask.DialogListener listener = new StreamMetadataTask.DialogListener() {
                            @Override
                            public final void onResult(StreamMetadata result) {
                                if (pendingMetadataTask != null) {
                                    showTrackInfo(trackItem, result);
                                }
                            }

                            @Override
                            public final void onError(String uri, int code) {
                                // Only a failed request or a bad page is remembered in
                                // lastBadHtml.
                                if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        this.pendingMetadataTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }

                    this.showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }

                this.pendingTrackInfoItem = trackItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo metadata) {
                        // Results count only while the task is still pending, so a cancelled or
                        // finished lookup is ignored.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // Missing metadata falls back to the track's own title and
                                        // empty album, artist and year.
                                        trackInfoTitle = metadata != null ? metadata.title : trackItem.title;
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                };

                if (trackItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    this.pendingMetadataTask = task;

                    try {
                        String location = trackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins a non-empty playlist folder and the uri. Example:
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder uses "a.mp3" alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        this.pendingMetadataTask = null;
                        this.pendingTrackInfoItem = null;

                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(trackItem, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                FileMetadataTask task = new FileMetadataTask(listener);
                this.pendingMetadataTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }

            // No item to look up: the progress dialog is closed.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; OFF is the repeat
     * fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                MenuItem shuffleModeMenuItem;

                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeMenuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeMenuItem = repeatModeMenu.findItem(repeatResId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        // Only a granted first result acts, using the stored track index; code 3 sets an alarm
        // sound, type 4. The stored values are cleared whether or not the permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.permissionTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.permissionTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.permissionTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, status EXPANDED triggers a new expansion and status SAVED a
        // reload with the one-day limit; other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio551904_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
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

        // The track being looked up is saved so onCreate can treat track info as pending.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while dialog 2 shows; otherwise the key is
        // absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View svView = this.trackInfoView.findViewById(R.id.scrollview);

            if (svView != null) {
                this.trackInfoScrollY = svView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted marks a requested bind, so this does not repeat one that is already
        // pending.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already, and onStop unregisters and nulls it,
        // keeping registrations paired.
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

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Syncs the controls now; if the service binds later, onServiceConnected syncs them again.
        this.updateSeekBarUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out unless the manager is already saving.
        if (this.playlistExpandable && !Audio551904_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped, so the next updateSeekBarUi looks them up and rewrites the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // -1 means no swatch: the controls keep their background, while the colors still update
        // from color.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the displayed one; the stored modes override the file's,
            // the service's current track carries over, and the list, icons and seek bar refresh.
            // It is saved back afterwards.
            if ("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service also receives the
                // new list when it had none or held the same list as the old displayed one.
                boolean keepServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio551904_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: build one from resources.
                expandPlaylist();
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that no save is requested here, since the
                // expansion request already asked the manager to save, and the spinner stops.
                boolean keepServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio551904_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551904.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // stops the spinner.
                String statusStr = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Player broadcasts are ignored unless the service plays the displayed list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant; otherwise it
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing resyncs the duration and starts the poller; Paused shows play and
                    // blinks the time label.
                    case Playing:
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; a stopped player that already shows other text
                // blanks the title instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                // A player error replaces the title with its message.
                String errorMessage = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it from a worker thread.
         */
        Audio551904 activity;

        /**
         * Walks each playlist item known to the cache service and corrects its record, returning
         * whether any correction was made.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Read once per run; downloaded marks are kept only while caching is allowed.
                boolean allowCache = NetworkUtils.isCacheEnabled();
                boolean allowDownload = NetworkUtils.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // When the player runs another list, AudioItem.empty() is used as the current
                    // item.
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);

                        if (item != null) {
                            String location = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);

                            if (this.activity.audioCacheService.isKnown(location)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(location);

                                // A downloaded flag survives only while caching is allowed and the
                                // file exists. A DOWNLOADED state without the flag is repaired the
                                // other way: the flag is set if the file exists, otherwise the
                                // state resets to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested when auto-download is on; a PLAYING
                                // or STREAMING mark on anything but the player's current item
                                // becomes STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !matchesCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The player's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (playingThisPlaylist && matchesCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    int size = this.activity.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);

                        if (item != null) {
                            String location = item.uri;

                            if (this.activity.audioCacheService.isKnown(location)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(location);

                                if (cacheItem.downloaded) {
                                    if (!(allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // The list redraws only when this run changed something and was not cancelled.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
