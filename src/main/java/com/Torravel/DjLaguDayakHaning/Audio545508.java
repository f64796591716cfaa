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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long-press menus are built by
 * onCreateContextMenu and handled by onContextItemSelected.
 */
public class Audio545508 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance because it is static; in the code shown it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the Stopped handling compare it with the no_track string to decide
     * whether to overwrite it, and it survives rotation through the "StatusText" key.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and reset to null in onDestroy, so every use in this
     * class guards against null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass doesn't outlive the visible screen.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's ScrollView; saved while the dialog shows and
     * reset to 0 whenever fresh info is shown.
     */
    int scrollY;
    /**
     * These six strings feed the sections of dialog 2 in onPrepareDialog; an empty or null value
     * hides that section's heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched; onPrepareDialog for dialog 3 reads it to start the
     * fetch, and it is stored under "GettingTrackInfo" so a fetch in flight can resume after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it;
     * each result path sets it back to null.
     */
    MetadataTask metadataLoader;
    /**
     * Uri of the stream whose metadata request last failed with REQUEST_FAILED or BAD_PAGE;
     * isNewHtml compares against it so that stream is not fetched again. volatile makes a write
     * from any thread visible to the main thread.
     */
    volatile String lastHtml;
    /**
     * True when the playlist goes through the playlist manager service instead of being built
     * directly from resources; it decides whether onStop saves and whether onRestart reloads.
     */
    private boolean isExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready; onCreate resets
     * it to false and each consumer clears it after one use.
     */
    private boolean playFirstPending;
    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item once the options menu exists; null before that or when needRefresh
     * hides the item.
     */
    private MenuItem refreshItem;
    /**
     * Request to show the refresh spinner; if the menu item isn't ready yet the flag stays true
     * until onCreateOptionsMenu can expand it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action appears in the menu; true only for expandable playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist currentPlaylist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the station id has not been looked up; onCreate resolves it, and the share paths
     * use it for their fallback text.
     */
    int stationId = -1;
    private PendingCacheRequest pendingCacheRequest;
    private boolean cacheBound;
    /**
     * pendingType and pendingIndex hold a ringtone request across permission dialogs and the
     * system settings screen; -1 in both means nothing is pending, and every dialog outcome that
     * gives up resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tint values until applyColors replaces both with theme-derived or toolbar-swatch
     * colors.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound and serviceBinding together stop onStart from issuing a second bindService
     * while a bind is connected or in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * Phase of the blinking time label; flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * metadata callbacks use it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded during onCreate.
     */
    private int rotation = -1;
    private static boolean sEnabled = true;
    private int toolbarColor;
    /**
     * Track index asked for by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is cleared once the track has been started or skipped.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Receives the AudioService binding; on connect it reconciles the screen's playlist with the
     * service's and fires any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both connections unwrap the service from the same ServiceBinder type.
            ServiceBinder extra = (ServiceBinder)service;
            audioService = (AudioService)extra.serviceReference.get();

            // serviceBinding is left true here; onStop clears both flags together when it unbinds.
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track of this playlist resumes the blinking time label so the paused state
            // is visible right after binding.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciles playlists once both exist: if the service already holds an equivalent
            // non-empty playlist, the screen adopts the service's instance so index and state
            // match; if the service has none or an empty one, it takes ours.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is not the same as ours is left in the service
                // untouched, so another screen's playback keeps going.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // startPosition 0 and autoResume off make the next play start from the
                        // beginning of a track instead of resuming.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit auto-play track wins over playFirstPending; both flags are cleared
                // so the start happens only once per launch.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons follow the stored preferences, which may differ from what the service
            // reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding and stores it in cacheService, which the context-menu
     * download, cancel, reset and delete actions use when set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder extra = (ServiceBinder)service;
            cacheService = (AudioCacheService)extra.serviceReference.get();

            cacheBound = true;

            // switchFile runs first with "audio_cache.dat", then mergeAndDelete is given this
            // screen's own cache file name.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio545508_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A queued cache request can't be served without the service, so it is dropped with
            // the connection.
            pendingCacheRequest = null;
        }
    };

    /**
     * Started when playback is paused and stopped by stopBlink; each tick runs the runnable below
     * against the current-time label.
     */
    private BlinkTimer blinkController = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // INVISIBLE hides the time but keeps its space, so the controls don't shift
                    // while it blinks. VISIBLE shows it again. Each tick flips the phase.
                    int visibility = View.VISIBLE;
                    // Trace from blinkOn false: the first tick hides the label and sets blinkOn
                    // true, the second shows it and sets blinkOn false, and so on.
                    if (blinkOn) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    currentTimeView.setVisibility(visibility);
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * Polls the service once a second to move the seek bar and the elapsed-time label; the chain
     * is kicked off by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int msec = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the bar then receives -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormat.format(msec));
                } else {
                    seekBar.setProgress(msec);
                    setCurrentTime("0:00");
                }

                // Reposts itself only while playing, so pausing or stopping ends the chain until
                // refreshPlaybackUi starts it again.
                if (audioService != null && audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Trace: title "Song", album empty, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a stream item then gets " " plus its uri appended. An item
     * without a title uses its uri alone, and a null item leaves the text empty before it is
     * wrapped in the listening_to format.
     */
    private String buildNowPlaying(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String titleString = audioItem.title;
            if (titleString != null && titleString.length() > 0) {
                String albumString = audioItem.album;
                String artistString = audioItem.artist;
                String yearString = audioItem.year;

                boolean haveAlbum = albumString != null && albumString.length() > 0;
                boolean haveArtist = artistString != null && artistString.length() > 0;
                boolean haveYear = yearString != null && yearString.length() > 0;

                // Only fields that are present go into the parentheses, separated by ", ", so no
                // empty slots or stray commas appear.
                if (haveAlbum || haveArtist || haveYear) {
                    titleString += " (";

                    if (haveAlbum) {
                        titleString += albumString;

                        if (haveArtist) {
                            titleString += ", " + artistString;
                        }

                        if (haveYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (haveArtist) {
                        titleString += artistString;

                        if (haveYear) {
                            titleString += ", " + yearString;
                        }
                    } else if (haveYear) {
                        titleString += yearString;
                    }

                    titleString += ")";
                }

                boolean isStream = audioItem.isStream();

                if (isStream) {
                    trackText = titleString.length() > 0 ? titleString + " " : titleString;
                    trackText += audioItem.uri;
                } else {
                    trackText = titleString;
                }
            } else {
                // Without a title the uri is the only identifying text; if that is empty too,
                // trackText stays "".
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Starts setting a track as ringtone (1), notification sound (2) or alarm sound (3). Without
     * storage permission it asks first, passing the type as request code so
     * onRequestPermissionsResult can finish the job with pendingIndex; with permission it calls
     * setAs at once.
     */
    private void startSetAs(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the rationale dialog comes first and
            // only its positive button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio545508.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // The request code is the menu type 1, 2 or 3, which onRequestPermissionsResult
                // maps to setAs in the same way as the switch below.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    setAs(index, 1);
                    break;
                }
                case 2: {
                    setAs(index, 2);
                    break;
                }
                case 3: {
                    // Menu type 3 becomes 4, the value getTypeName names as alarm sound; types 1
                    // and 2 pass through unchanged.
                    setAs(index, 4);
                    break;
                }
                default:
                    break;
            }

            // The request is complete, so nothing stays pending for onActivityResult or the
            // permission callback.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is passed as
     * MAX_AGE_MILLISECS; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.action.LOAD", null,
                this, Audio545508_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545508_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for dialog 2. With a song title, title "Radio" and song "Tune"
     * give "Radio", two line separators, then "Tune"; the status text stacks online state,
     * listener counts and bitrate one per line. Artist, album and year are cleared so those
     * sections hide.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata result) {
        String status = "";
        String lineSep = System.getProperty("line.separator");
        if (result != null && result != StreamMetadata.empty()) {
            // A result whose song title is empty still supplies the status lines; only the title
            // keeps the item's own name.
            boolean hadName = result.getSongTitle().length() > 0;
            if (hadName) {
                trackTitle = item.title + lineSep + lineSep + result.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // A nonzero status reads as online, zero as offline.
            status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
        }
        // A null result, or the empty() placeholder when it compares equal, leaves status "",
        // which hides that section in onPrepareDialog.
        trackShoutcast = status;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Same result path as a finished metadata task, used when no fetch is needed: it clears the
     * task state, then on the main thread closes progress dialog 3 and opens dialog 2 scrolled to
     * the top.
     */
    private void showTrackInfoLater(AudioItem item, StreamMetadata result) {
        metadataLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with activeColor and SEQUENTIAL with inactiveColor; any other mode
     * gets the plain icon and inactive tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, then stores it under
     * "PLAYLIST_MODE", which getShuffleMode reads back by enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        Playlist matchingPlaylist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            matchingPlaylist = audioService.getPlaylist();
        }

        if (matchingPlaylist != null) {
            matchingPlaylist.shuffleMode = shuffleMode;
            // When the service playlist already has the same order as ours, for example because it
            // is the very object just shuffled above, it is not shuffled a second time, so both
            // lists stay in the same order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !matchingPlaylist.hasSameOrder(currentPlaylist) : true)) {
                matchingPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getAppPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        // Menu paths pass null and skip the toast; the toolbar buttons pass a message.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable, and both end
     * tinted with activeColor; OFF keeps the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.Torravel.DjLaguDayakHaning.R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode into the service and the screen's playlist, updates the icon and
     * stores "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getAppPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant in
     * which; dismissing with back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionRationale(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(17039370, clickListener)
                .setNegativeButton(17039360, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A true argument is trusted only when this screen's playlist is the one in the service, so
     * another screen's playback shows the play button here. Exactly one of play and pause is
     * visible, using GONE so the other takes its place.
     */
    private void updatePlayButtons(boolean play) {
        if (play) {
            play = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last uri whose metadata fetch failed.
     * Trace: lastHtml "a" and html "a" give false, so onPrepareDialog skips the fetch and shows
     * the title only.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastHtml);
        return newHtml;
    }

    /**
     * Used when Settings.System.canWrite is false: after the rationale, the positive button opens
     * the system screen for this package with request code 50, and onActivityResult rechecks the
     * permission and restarts startSetAs.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Hands the playlist to the service, keeping the service's current track selected when both lists match.
    private void syncWithServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Lists that are already equal need no remapping; a service list that is not even
                // the same playlist makes the method return without handing ours over.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service's remembered index is kept only when it still points at the
                    // service's current item; otherwise the current item is looked up in our list,
                    // first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An unmatched item leaves index -1, which isValidIndex rejects, so our
                    // playlist keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copies the live playback state so rows can show playing or paused without
                // querying the service.
                playlist.playerState = audioService.getState();
            }

            // Reached both after a match and when the service had no playlist at all.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick messages replace each other instead of
     * queueing; null or empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * swatchColor -1 means no toolbar swatch: the active color then comes from the toolbar theme's
     * primary color, or stays unchanged if the theme attribute is missing. The inactive color is
     * derived from the active one and tints the shuffle and repeat indicators, while every other
     * control uses the active color.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = titleColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // getSecondaryColor receives the active color as its second argument, and without a
            // toolbar theme both colors stay equal.
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), inactiveColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not live, and a ringtone type 1 has a phone; only then does
     * SetRingtoneService get the item, its folder and the type. Each failed check shows its own
     * toast.
     */
    private void setAs(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(index)) {
                    audioItem = currentPlaylist.getItem(index);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set on any device.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getTypeName throws for any type other than 1, 2 or 4; every caller in
                        // this class passes one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Selects the track in our playlist, hands the playlist to the service and sends a play intent
     * carrying the index. Nothing is sent when the adapter has no item at that position or the
     * service isn't connected; recyclerView must already be set up by onCreate.
     */
    private void playTrack(int track) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(track);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", track);
            startService(intent);

            // Dropping the cached view makes refreshPlaybackUi treat the title as unset and
            // rewrite it with the service's now-playing text.
            trackTitleView = null;
            // Binding with the same intent covers the case where play is requested before the
            // service connection exists; once bound, only the UI needs refreshing.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to localized names and throws IllegalArgumentException with an "Invalid
     * type" message for any other value.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = "Invalid type: " + ringtoneType;
        switch (ringtoneType) {
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException(typeName);
            }
        }

        return typeName;
    }

    /**
     * statusText is recorded first so the text survives even when the view can't be found yet and
     * is restored after rotation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager, with the stored
     * shuffle and repeat modes. The manager saves after expanding, replies with PLAYLIST_EXPANDED
     * or an ERROR broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545508_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileKey = "Audio545508/playlist_987199_245788_545508";
        builder.source = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The playlist is handed over through a static setter before the service starts, so the
        // manager finds it when the intent arrives.
        Audio545508_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545508_track_files);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545508_track_titles);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545508_track_descriptions);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545508_track_types);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545508_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls back to the row
     * saved by savePosition, then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio545508));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playingMatchingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on a different playlist; paused on this same playlist leaves
                // the user's pause alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingMatchingPlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean playingMatchingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingMatchingPlaylist) {
                    playTrack(0);
                }
            } else {
                // Without anything pending, return early and leave the flags as they are.
                return;
            }

            // Cleared even when the service state blocked playback, so the first-track request is
            // not retried later.
            playFirstPending = false;
        }
    }

    /**
     * Mode settings use this named file; the list position uses getPreferences, which is private
     * to this activity.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getAppPrefs();
        if (sp != null) {
            // The default is the OFF name, so a missing key yields OFF; a stored name that is not
            // a RepeatMode makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback chain runs only when no preferences object is returned.
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode: the stored "PLAYLIST_MODE" name, defaulting to SEQUENTIAL,
     * wins over the playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getAppPrefs();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index;
     * refreshList reads "listIndex" back when the list is rebuilt.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, stored as 0 so the restore scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check used throughout the class for "this screen's playlist is the one loaded in the
     * service".
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no phone; when no TelephonyManager
     * is returned the device is treated as having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        if (tm != null) {
            int type = tm.getPhoneType();
            hasTelephony = type != 0;
        }

        return hasTelephony;
    }

    /**
     * If the menu item doesn't exist yet, refreshSpinning stays true and onCreateOptionsMenu
     * starts the spinner later; otherwise the action view expands now and the flag is cleared.
     */
    private void startRefreshSpin() {
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing this screen's playlist; otherwise
            // everything resets to 0:00 and the no_track title.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // The bar's max is the duration in milliseconds, so progress and seek positions
                // share that unit.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when unset or still showing no_track, so an error
                    // message or a stream's own text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (msec != -1) {
                        timeString = TimeFormat.format(msec);
                        seekBar.setProgress(msec);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeString);

                    msec = audioService.getDuration();
                    timeString = "0:00";
                    if (msec != -1) {
                        timeString = TimeFormat.format(msec);
                    }

                    setTotalTime(timeString);

                    // Starts the once-a-second progressUpdater chain; it stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh; only drags by the user seek, and only
                // while this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so no row still shows a playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter, then a SAVE intent writes it to
     * the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.action.SAVE", null,
                this, Audio545508_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545508_playlist.json");

        Audio545508_PlaylistManager.setPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Restores the label to VISIBLE so a stop never leaves it hidden mid-blink; nothing happens
     * until the time view has been found.
     */
    private void stopBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item carries the row index as its item id and the action as its group id (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. An
     * out-of-range index produces no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem audioItem = currentPlaylist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAs.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545508_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request 50 comes back from the write-settings screen; if permission is now granted, the
     * saved request restarts startSetAs, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else {
                // Both values must still be set; a dialog that gave up resets them to -1.
                if (pendingType != -1 && pendingIndex != -1) {
                    startSetAs(pendingType, pendingIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; transport actions are sent as intents to the
     * service class instead of as direct calls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or index 0 when there is no
                    // playlist.
                    int startIndex = 0;
                    if (currentPlaylist != null) {
                        startIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When this playlist is playing, the service moves to the previous track;
                // otherwise only the selection moves in our list and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current one from preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index from onCreateContextMenu; -1 marks an item that isn't one
        // of ours and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // Each ringtone type first needs the write-settings grant;
                    // requestWriteSettings keeps the type and index so the flow can resume after
                    // the settings screen.
                    if (canWriteSettings()) {
                        startSetAs(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }

                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetAs(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }

                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Type 3 is passed on, and startSetAs maps it to 4 before calling setAs.
                        startSetAs(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }

                return true;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uriString = buildNowPlaying(audioItem);

                            // Falls back to the station name when the built text is empty.
                            if (uriString.length() == 0) {
                                uriString = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", uriString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;
            }
            case 6: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Showing dialog 3 calls onPrepareDialog, which reads pendingItem and
                        // starts the matching metadata task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }
            // Groups 14 and 15 start the row's track, then break to the analytics calls below.
            case 14:
            case 15: {
                playTrack(index);
                break;
            }
            // Downloads the track and plays it when done: a play intent with the index, playlist
            // id, manager prefix, optional title and a nested PendingIntent that reloads the saved
            // playlist is wrapped in a PendingIntent and given to the cache service. Live and
            // non-downloadable items are skipped.
            case 11: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Fresh request codes keep these PendingIntents distinct, since
                        // PendingIntents with equal intents and the same code are reused by the
                        // system.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545508_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio545508_PlaylistManager.createLoadIntent(this, "Audio545508_playlist.json");
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            // Success breaks out to the analytics calls; only a null PendingIntent
                            // falls through to the error toast.
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            }
            // Pauses only when the pressed row is the current track of the playlist playing in the
            // service; any other row does nothing.
            case 16: {
                if (audioService != null && currentPlaylist != null) {
                    boolean switchToThisTrack = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (switchToThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }
            case 17: {
                if (audioService != null && currentPlaylist != null) {
                    boolean switchToThisTrack = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    if (switchToThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                return true;
            }
            // Queues a download without auto-play, using the bound service when connected and a
            // DOWNLOAD intent otherwise.
            case 12: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                return true;
            }
            // Cancelling needs the bound cache service; without it the request is ignored.
            case 13: {
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }
            // Resets saved progress to 0 for the row: the current track of this playlist is also
            // sought to 0, while other rows only reset the cache's stored progress, and only when
            // the cache service is bound.
            case 18: {
                if (audioService != null && currentPlaylist != null) {
                    boolean switchToThisTrack = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);
                    boolean needListUpdate = false;
                    if (switchToThisTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(currentPlaylist.getUri(index), 0);
                        }

                        needListUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(currentPlaylist.getUri(index), 0);
                        needListUpdate = true;
                    }

                    if (needListUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only through the breaks of groups 11, 14 and 15; every other handled group
        // returns directly.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545508_activity_title);

        // The music controls are inflated into the stub before any control lookups below, which
        // would otherwise find nothing.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
            // find it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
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

        // recyclerView is assumed present in the layout, since refreshList, playTrack and several
        // handlers call it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        boolean havePendingMetadata = false;
        // Restores the fields written by onSaveInstanceState; a restored pendingItem means a
        // metadata fetch was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                havePendingMetadata = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is put back right away so the screen doesn't show a blank until the
            // service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner wanted before recreation is shown again once the options menu exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            isExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing sets this flag true in the code shown, so only an explicit AutoPlayTrack index
        // causes auto-play here.
        playFirstPending = false;

        // When the manager isn't already loading, an expandable playlist is requested from it and
        // any other is built right away from resource arrays.
        if (!Audio545508_PlaylistManager.isLoading(this)) {
            isExpandable = Playlist.isExpandable(this, R.array.Audio545508_track_types, R.array.Audio545508_track_files);
            if (isExpandable) {
                needRefresh = true;
                // The max age is 86400000 ms, which is 24 hours, normally, and 0 when a track-info
                // dialog or fetch is being restored.
                loadPlaylist(!showingTrackInfo && !havePendingMetadata ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileKey = "Audio545508/playlist_987199_245788_545508";
                builder = builder.fromResources(this, R.array.Audio545508_track_files, R.array.Audio545508_track_titles,
                        R.array.Audio545508_track_descriptions, R.array.Audio545508_track_types);
                builder.source = Playlist.PlaylistMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // A load already in progress will report by broadcast. On a fresh start isExpandable
            // is worked out here; after recreation the restored value stands.
            if (savedInstanceState == null) {
                isExpandable = Playlist.isExpandable(this, R.array.Audio545508_track_types, R.array.Audio545508_track_files);
                needRefresh = isExpandable;
            }

            if (Audio545508_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The volume keys control the music stream on this screen, and the banner goes into the
        // content ad layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 applies theme colors until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress spinner while it loads. The same
     * id-based dialog API calls onPrepareDialog each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(17039370,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on both OK and cancel stops
                                        // onSaveInstanceState from asking to reopen the dialog
                                        // after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running task and discards its item so a late result can't
                // reopen dialog 2; with no task running, cancel only dismisses.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned as an always-visible action with its own icon, or removed when disabled.
        if (showShare) {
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

        // The refresh action exists only for expandable playlists; a spin requested before the
        // menu existed starts here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling stops a pending fetch from posting dialogs to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The list position is saved before the playlist is rebuilt, so refreshList can scroll
            // back to it.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Each repeat choice needs a playlist; otherwise the item falls through to the base
            // class.
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Prefers the service's now-playing text with a stream's uri appended; falls back to
            // the current item of our playlist, then to the station name.
            case R.id.share: {
                String uriString = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            uriString = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Only stream items append their uri, so a file track shares just its
                        // title text.
                        if (audioItem.isStream()) {
                            if (uriString.length() > 0) {
                                uriString += " ";
                            }

                            uriString += audioItem.uri;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    uriString = buildNowPlaying(audioItem);
                }

                if (uriString.length() == 0) {
                    uriString = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", uriString);
                startActivity(intent);
                break;
            }
            // Both shuffle entries are applied here and still reported as not handled, so the base
            // class also sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position and state are stored each time the screen leaves the foreground.
        savePosition();
        retaining = false;
    }

    /**
     * Dialog 2 gets its text and section visibility filled from the track fields; dialog 3 starts
     * the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless track info is meant to be showing and the dialog view
                // has been inflated.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String textString = getString(R.string.track_has_no_title);
                            if (trackTitle != null && trackTitle.length() > 0) {
                                textString = trackTitle;
                            }

                            tv.setText(textString);
                        }

                        // Each of the five sections shows its heading, divider and text together,
                        // or hides all three with GONE when its value is empty.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackDescription);
                                tv.setVisibility(View.VISIBLE);

                                // The scroll is restored only for the description section, which
                                // is the one that can run long.
                                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    // Posting waits until layout, because scrolling before the
                                    // text is measured would be cut back to 0.
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0, scrollY);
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
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
            // Starts the right loader for pendingItem: a stream task for live items, an asset or
            // file task otherwise. When nothing is pending the progress dialog is closed.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // A stream whose last fetch failed is not fetched again; its title shows
                        // at once with empty metadata.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;

                            final AudioItem item = audioItem;
                            StreamMetadataTask streamTask = new StreamMetadataTask(
                                new StreamMetadataTask.DialogListener() {
                                    @Override
                                    public void onResult(StreamMetadata result) {
                                        metadataLoader = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    showTrackInfo(item, result);
                                                    scrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                    isNewHtml(item.uri);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(String uri, int code) {
                                        // Only these two error codes mark the uri as failed; other
                                        // errors leave it eligible for another attempt.
                                        if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                            lastHtml = uri;
                                        }
                                    }
                                }
                            );

                            metadataLoader = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoLater(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        // Non-live items use the same listener for both asset and file loaders,
                        // and each result swaps the progress dialog for dialog 2.
                        pendingItem = audioItem;
                        final AudioItem item = audioItem;
                        StreamMetadataTask.DialogListener fmdListener = new StreamMetadataTask.DialogListener() {
                            @Override
                            public void onResult(StreamMetadata result) {
                                metadataLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, result);
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(fmdListener);

                            metadataLoader = assetTask;

                            String metadataUri = audioItem.uri;
                            // The playlist folder is prefixed to asset paths. Trace: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                metadataUri = folder + "/" + metadataUri;
                            }

                            try {
                                AssetFileDescriptor afd = getAssets().openFd(metadataUri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataLoader = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(fmdListener);
                            metadataLoader = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Posted so the dialog is removed after this prepare call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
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

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem mi = shuffleMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF is also the entry checked for any mode not listed.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem mi = repeatMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from startSetAs; a grant runs setAs with the saved index, with type 3
     * mapped to 4 as in startSetAs. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is dropped on every outcome, including unrelated request codes
        // passed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: EXPANDED status runs a fresh expansion, SAVED
        // status reloads the file with the 24-hour max age.
        if (isExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio545508_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that this instance is being kept for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate; the dialog's scroll offset is captured only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only when set, matching onCreate's null test.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View v = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
            if (v != null) {
                scrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", isExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Pairs with onStop: binds the audio service once, registers the three local receivers once
     * each, then refreshes the controls for the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 brings the service up before it is used; both flags
        // guard against binding twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice, since onStop nulls each one
        // after unregistering it.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds and unregisters.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isExpandable && !Audio545508_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views cached here are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // The spinner stops even if an expansion is still running; onCreate shows it again if the
        // manager is still expanding.
        stopRefreshSpin();
    }

    /**
     * A real swatch recolors the music controls' background; the text color becomes the active
     * color, and -1 makes applyColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while this screen's playlist is the
     * one in the service, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio545508.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on a null or
                // unknown value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A new track is loading: show its title and the pause button, stop blinking
                    // and reset the position to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked only when it shows something other than no_track,
                        // so no_track stays visible.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // A full refresh picks up the new duration and restarts the progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }
                    // A pause shows the play button and starts the blinking time label.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormat.format(msec));
                }
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; with the service stopped, any other text becomes a
                // blank title unless no_track is already showing.
                String displayText = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        displayText = "";
                    }
                }

                setTrackTitle(displayText);
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                // Error messages replace the title so they are visible in the controls.
                String msg = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and, when the service is
     * connected, with what is playing; onPostExecute redraws rows only if a record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it at once.
         */
        Audio545508 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // offlineMode is whether caching is enabled and downloadAbort whether
                // auto-download is enabled; with caching disabled every fileExists check below
                // comes out false.
                boolean offlineMode = NetworkUtils.isCacheEnabled();
                boolean downloadAbort = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currPlaylistIsPlaying = activity.currentPlaylist.isSameAs(
                            activity.audioService.getPlaylist());
                    // With another playlist playing, current is compared against
                    // AudioItem.empty(), so no row here is treated as the current track.
                    AudioItem currentTrack = currPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.currentPlaylist.size();

                    // isCancelled is checked each pass so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentTrack);

                            boolean needUpdate = false;
                            boolean fileExists;
                            if (activity.cacheService.isKnown(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                // A record flagged downloaded whose file is gone loses the flag; a
                                // DOWNLOADED state gets the flag set if the file exists, or is
                                // reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    fileExists = offlineMode && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = offlineMode && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // Reads the state captured before the changes above, so a record
                                // just reset to NONE is still judged by its old state.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAbort && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                } else {
                                    // Rows marked playing or streaming that are not the service's
                                    // current track are moved to STOPPED.
                                    boolean playingOrStreaming = state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING;
                                    if (playingOrStreaming) {
                                        if (!currPlaylistIsPlaying || !isCurrent) {
                                            activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The current track's record is set to STREAMING or PLAYING while
                            // playing, PAUSED while paused, and left alone in any other state.
                            if (currPlaylistIsPlaying && isCurrent) {
                                CacheItem.CacheState state;
                                boolean stateSet;
                                if (activity.audioService.isPlaying()) {
                                    stateSet = true;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    boolean paused;
                                    if (activity.audioService.isPaused()) {
                                        paused = true;
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        paused = false;
                                        state = null;
                                    }
                                    stateSet = paused;
                                }

                                if (stateSet) {
                                    activity.cacheService.setItemStatus(trackUri, state);
                                    needUpdate = true;
                                }
                            }

                            // One changed record is enough to make onPostExecute redraw the list.
                            if (needUpdate) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // untouched.
                    int n = activity.currentPlaylist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean needUpdate = false;

                            if (activity.cacheService.isKnown(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = offlineMode && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(trackUri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = offlineMode && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists();

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }

                            if (needUpdate) {
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or one without changes leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the
     * screen's, takes the stored modes, is reconciled with the service and redrawn. A missing
     * saved playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced, so it compares the service with
                // the old playlist: true when the service has none or already holds this playlist.
                boolean isPlayingFirst = Audio545508.this.audioService != null
                        && (Audio545508.this.audioService.getPlaylist() == null
                        || Audio545508.this.audioService.getPlaylist().isSameAs(Audio545508.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio545508.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio545508.this.getShuffleMode();
                // The playlist arrives through the manager's static getter, not in the broadcast.
                Playlist loadedPlaylist = Audio545508_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio545508.this.currentPlaylist = loadedPlaylist;
                    Audio545508.this.currentPlaylist.repeatMode = repeatMode;
                    Audio545508.this.currentPlaylist.shuffleMode = shuffleMode;

                    // Reconciling first lets the new list inherit the service's current index
                    // before the rows are drawn.
                    Audio545508.this.syncWithServicePlaylist(Audio545508.this.currentPlaylist);

                    Audio545508.this.refreshList();
                    Audio545508.this.updateShuffleIcon(Audio545508.this.getShuffleMode());
                    Audio545508.this.updateRepeatIcon(Audio545508.this.getRepeatMode());
                    // Saving right after the load keeps the stored file in step with the modes
                    // just applied.
                    Audio545508.this.savePlaylist();
                    // The service is only switched to the new list when it had none or already
                    // held this playlist.
                    if (isPlayingFirst) {
                        Audio545508.this.audioService.setPlaylist(Audio545508.this.currentPlaylist);
                        Audio545508.this.audioService.startPosition = 0;
                    }

                    Audio545508.this.refreshPlaybackUi();
                    if (Audio545508.this.audioService != null && Audio545508.this.isPlayingPlaylist()) {
                        AudioService.PlaybackState state = Audio545508.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (Audio545508.this.blinkController != null) {
                                Audio545508.this.blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so it is rebuilt from resources.
                Audio545508.this.expandPlaylist();
            } else if ("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingFirst = Audio545508.this.audioService != null
                        && (Audio545508.this.audioService.getPlaylist() == null
                        || Audio545508.this.audioService.getPlaylist().isSameAs(Audio545508.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio545508.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio545508.this.getShuffleMode();
                Playlist loadedPlaylist = Audio545508_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio545508.this.currentPlaylist = loadedPlaylist;
                    Audio545508.this.currentPlaylist.repeatMode = repeatMode;
                    Audio545508.this.currentPlaylist.shuffleMode = shuffleMode;

                    Audio545508.this.syncWithServicePlaylist(Audio545508.this.currentPlaylist);

                    Audio545508.this.refreshList();
                    Audio545508.this.updateShuffleIcon(Audio545508.this.getShuffleMode());
                    Audio545508.this.updateRepeatIcon(Audio545508.this.getRepeatMode());
                    if (isPlayingFirst) {
                        Audio545508.this.audioService.setPlaylist(Audio545508.this.currentPlaylist);
                        Audio545508.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                Audio545508.this.stopRefreshSpin();
            } else if ("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.Audio545508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be a PlaylistStatus name; valueOf throws on an unknown value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Audio545508.this.stopRefreshSpin();
                        }
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
