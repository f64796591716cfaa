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

import com.Torravel.DjLaguDayakHaning.AudioService.PlaybackState;
import com.Torravel.DjLaguDayakHaning.CacheItem.CacheState;
import com.Torravel.DjLaguDayakHaning.Playlist.AdvanceReason;
import com.Torravel.DjLaguDayakHaning.Playlist.PlaylistMode;
import com.Torravel.DjLaguDayakHaning.Playlist.RepeatMode;
import com.Torravel.DjLaguDayakHaning.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio545498 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    private static AndromoActivity.ThemeHelper parentNavHelper = new AndromoActivity.ThemeHelper(); // Tells whether parent navigation is OK
    private int toolbarColor; // Color of toolbar (only if using a palette)
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll position of the track info dialog, kept across recreation; 0 shows the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle; // Saved track title
    String trackInfoAlbum; // Saved track album
    String trackInfoArtist; // Saved track artist
    String trackInfoYear; // Saved track year
    String trackInfoShoutcast; // Saved Shoutcast message
    String trackInfoDescription; // Saved track description
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", so the fetch
     * restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Saved and restored with the instance state; isNewTrackInfo compares URIs against it.
     */
    volatile String lastTrackInfoHtml;
    private boolean playlistExpandable; // Tells whether playlist is expandable
    /**
     * Set false in onCreate. When true, the first track is played once both playlist and service
     * exist.
     */
    private boolean autoPlayPending; // Auto play pending?
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when a progress indicator was requested before the menu existed.
     */
    private boolean progressPending;
    // Need refresh menu item?
    private boolean refreshNeeded;
    boolean showingTrackInfo; // Tells whether track info is being shown
    private Playlist playlist; // A playlist of AudioItems
    private PendingCacheRequest cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from StationNames.getStationId.
     */
    int themeColor = -1;
    /**
     * -1 means no request is pending; otherwise it holds sound type 1, 2 or 3 (ringtone,
     * notification, alarm).
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending request, or -1.
     */
    private int pendingRequestValue = -1;
    private PlayerType playerPrefs = PlayerType.STREAM; // Player type according to preferences
    private Toast toast = null; // Stores a Toast so it can be reused
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop; prevents a second bind.
     */
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true; // Whether to show the Share action in the Action Bar / Toolbar
    private boolean blinkOn = false;
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1; // Current screen rotation
    /**
     * From the launch intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack = -1; // Track to play automatically

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The null checks below allow for serviceReference.get() yielding no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI
            updatePlaybackUi();

            // Start blinking if paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by ours. A non-empty one that
                // is a different playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The local field switches to the service's own object, so index and state
                    // changes the service makes show up directly in the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist
                        playlist = servicePlaylist;

                        // Clears the start offset and auto-play so handing over the list starts
                        // nothing by itself; playback here starts only through the auto-play
                        // checks below.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update list adapter using the same playlist as the service
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet: hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested by the launch intent wins over playing the first track. Both
                // flags are cleared, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    // Play the track we need auto-played
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first item
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update playlist modes
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Runs on every connect to the cache service. The shared cache file is selected first,
            // then this activity's own cache file is passed to mergeAndDelete.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio545498_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The monitor is tied to the connection and is dropped with it.
            cacheMonitor = null;
        }
    };

    // Blinks the elapsed time while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility. blinkOn is flipped after use, so the first tick hides
            // the time. stopBlink forces the time visible again without resetting blinkOn.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Progress runnable
    private Runnable progressRunnable = new Runnable() {
        // Executes every second to update the UI with the time offset
        @Override
        public final void run() {
            // Returns once onStop has nulled seekBar, which also ends the once-per-second chain.
            if (audioService == null || seekBar == null)
                return;

            int progress = audioService.getCurrentPosition();

            // Update seekbar's handle. If the progress is -1, we reset the offset on the time UI.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }

            // We run this Runnable every second as long as audio is playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Builds the text used for sharing, always wrapped in the listening_to string. Examples: title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)";
     * no other fields gives "Song". A station then adds a space and its URI. Without a title only
     * the URI is used, and a null item yields an empty label inside the wrapper.
     */
    private String buildTrackLabel(AudioItem item) {
        // String to build
        String trackLabel = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                // Get the rest of fields
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Null checks
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Synthesize the label
                if (hasArtist || hasAlbum || hasYear) {
                    // Artist and/or album and/or year available: wrap this information in brackets
                    trackLabel = title.concat(" (");

                    if (hasArtist) {
                        trackLabel += artist;

                        // Fields are joined with ", " in the fixed order artist, album, year.
                        if (hasAlbum)
                            trackLabel += ", ".concat(album);

                        if (hasYear)
                            trackLabel += ", ".concat(year);
                    } else {
                        if (hasAlbum) {
                            trackLabel += album;

                            if (hasYear)
                                trackLabel += ", ".concat(year);
                        } else if (hasYear)
                            trackLabel += year;
                    }

                    trackLabel += ")";
                } else
                    // Simply show the title
                    trackLabel = title;

                // Add the station's URI if it's a live stream
                if (item.isStream()) {
                    if (trackLabel.length() > 0)
                        trackLabel += " ";

                    trackLabel += item.uri;
                }
            } else {
                // We don't have any more information other than a URI, so display the URI alone
                if (item.uri != null && item.uri.length() > 0)
                    trackLabel = item.uri;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * type 1, 2 and 3 select ringtone, notification and alarm sound, and type is also used as the
     * permission request code that onRequestPermissionsResult switches on. pos is a playlist
     * position. Both stay in the pending fields until the request ends.
     */
    private void handleStoragePermission(int type, int pos) {
        pendingRequestCode = type;
        pendingRequestValue = pos;

        // Permission hasn't been granted; proceed according to its state
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On the rationale path a confirmation comes first, and the permission is requested
            // only on the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the user why we need the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio545498.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Any other button drops the pending request, so a later
                                    // result cannot act on it.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cleanup
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        // Permissions have been granted: set ringtone
        else {
            switch (type) {
                case 1:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleanup
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * interval is the maximum age in milliseconds passed to the manager. onCreate passes 86400000
     * (24 hours), or 0 when track info was being shown or fetched.
     */
    private void loadPlaylist(long interval) {
        // Create the service command
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.action.LOAD", null, this, Audio545498_PlaylistManager.class);

        // Set the filename
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545498_playlist.json");

        // Set the refresh interval
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);

        // Send the playlist command
        startService(intent);
    }

    // Fills the track info fields from an item and its stream metadata
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastMsg;

        // Identity comparison: only the exact object returned by empty() counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            // Get the combined title & description
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + nl + nl + metadata.getSongTitle() : item.title;

            // Assemble the Shoutcast contents
            shoutcastMsg = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastMsg = "";
        }

        trackInfoShoutcast = shoutcastMsg;

        // Stream info carries no artist, album or year. Empty values hide those sections in
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // Add the description (to be displayed separately)
        trackInfoDescription = item.description;
    }

    /**
     * The view and dialog work is posted to uiHandler, which was created with the activity, so
     * metadata listeners can call this from their own thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clear the temporary variables
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Update the UI components from the UI thread
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleanup: remove the progress dialog
                    removeDialog(3);

                    setTrackInfo(item, metadata);

                    // Reset the scroll position
                    trackInfoScrollY = 0;

                    showingTrackInfo = true; // Set the flag

                    showDialog(2); // Show the dialog box

                    isNewTrackInfo(item.uri);
                }
            });
    }

    private void setShuffleMode(ShuffleMode mode, String toastMsg) {
        // Alter playlists' shuffle modes
        if (playlist != null) {
            // Local and service playlists are updated separately, since they may be different
            // objects.
            playlist.shuffleMode = mode;

            // Shuffle the current playlist immediately if needed
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null; // Handy reference to service's playlist
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // If the service's playlist differs from the current playlist,
            // shuffle the service's playlist immediately if needed
            if (mode == ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;

                // When the service's list matches the local one, it is not shuffled a second time
                // here.
                if (playlist != null)
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);

                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode); // Update shuffle icon

        // Save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes at once, so getShuffleMode reads the new value right away. The
                // enum name is stored because getShuffleMode parses it with valueOf.
                editor.commit();
            }
        }

        // Show notification toast if there's a non-null message
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        // Update shuffle icon in UI
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only changes the tint; the drawable set by the other cases stays.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setter rather than through a
     * playlist field.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        // Set service's repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set local playlist's repeat mode
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode); // Update repeat icon

        // Save mode to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show notification toast if there's a non-null message
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void updateRepeatIcon(RepeatMode mode) {
        // Update repeat icon in UI
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                // Only ONE_TRACK uses the repeat-one drawable; the other modes share the plain
                // repeat drawable and are told apart by tint.
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Callers pass one click listener that treats BUTTON_POSITIVE as accept and every other button
     * as decline, plus a cancel listener. Both declining paths must clear the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener ce) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(ce);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Determine button visibility
        boolean show = playing && isPlayingCurrentPlaylist();

        // Update play button visibility
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update pause button visibility
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether the cached file for the given path exists on disk
    private boolean cachedFileExists(String path) {
        // False when the cache service is missing or the path is empty, so the sync task treats
        // such items as not on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    private boolean isNewTrackInfo(String html) {
        return (html != null && !html.equals(lastTrackInfoHtml));
    }

    /**
     * Uses the same pending fields as the storage path. The settings screen returns to
     * onActivityResult with request code 50, which continues to the storage permission step.
     */
    private void handleSettingsPermission(int type, int pos) {
        pendingRequestCode = type;
        pendingRequestValue = pos;

        // Display confirmation dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the settings activity for the user to manually enable the permission
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app.
                        settingsIntent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));

                        startActivityForResult(settingsIntent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cleanup
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without effect until the service is bound. onServiceConnected hands the playlist
        // over once the connection arrives.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // Callers set the playlist field to newPlaylist before calling, so this block runs
            // only when the service holds some other object. When the service already holds
            // newPlaylist itself, the index it has is kept.
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A different playlist stays with the service: the method returns without handing
                // over the new one or copying any state.
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // The service's index is trusted only while it still points at the item the
                // service is playing. Otherwise the item is looked up in the new list, first as an
                // item and then by its URI.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // Attempt to reference the current track by the item or its URI
                    AudioItem curr = audioService.getCurrentItem();
                    if (curr != null) {
                        // Example: the service plays item X at index 3 of its old list, and the
                        // reloaded list has X at index 5, so the new list's current index becomes
                        // 5.
                        currentIndex = newPlaylist.indexOf(curr);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(curr.uri);
                    } else
                        currentIndex = -1;
                }

                // If the item was not found, currentIndex is -1 and the new list keeps whatever
                // current index it already had.
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }

            // Copied so the new list's rows show the state the service is actually in.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service had no playlist at all; then no index or state is carried
        // over.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void showToast(String msg) {
        // Sanity check
        if (msg == null || msg.length() == 0)
            return;

        // Create it only if we haven't created it yet
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * swatchColor -1 means no palette color. The tint then comes from the toolbar theme's contrast
     * color, and without a toolbar theme activeTint keeps its previous value. The inactive tint is
     * derived from the active one, or equals it when there is no toolbar theme.
     */
    private void applyTheme(int swatchColor) {
        // Resolve toolbar theme
        if (swatchColor == -1) {
            int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (ref != 0) {
                // Get the primary text color from the style
                Context themed = ThemeUtils.getThemedContext(this, ref);
                swatchColor = ThemeUtils.getPrimaryColor(themed);
                activeTint = swatchColor;
            }
        } else
            activeTint = swatchColor;

        inactiveTint = activeTint;

        // Derive the secondary color from the toolbar theme
        int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (ref != 0)
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ref), activeTint);

        // Update the UI
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeTint);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeTint);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // apply the active tint when a mode is on.
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeTint);
    }

    /**
     * Checks run in this order: storage, playlist, item, live stream, telephony. Each failure
     * shows a long toast and returns. type must be one of the three RingtoneManager types, because
     * getSoundTypeName throws for anything else.
     */
    private void setAsSound(int position, int type) {
        // Check if external storage is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // No playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // Retrieve audio item
        if (playlist.isValidIndex(position))
            item = playlist.getItem(position);
        // Error retrieving selected item
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be set
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones can't be set on devices without telephony
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Prepare SetRingtoneService intent
        final Intent intent = new Intent(this, SetRingtoneService.class);
        // The work happens in SetRingtoneService. Its broadcasts arrive at SetRingtoneReceiver.
        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", type);
        // Start the service
        startService(intent);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void playTrack(int position) {
        // Update playlist index
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Sanity check
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter, so the position must be valid for the adapter's current
        // playlist.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null)
            return;

        // Make sure we pass the most up-to-date playlist to the service
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // Create the service command
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", position); // Extra: track index

        // Send the play command
        startService(serviceIntent);

        // Reset the title view so we can force an update
        titleView = null;

        // Ensure the service is bound
        if (!serviceBound) {
            // Binds with the play intent; the UI refresh then happens in onServiceConnected.
            bindRequested = true;
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update UI immediately
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        final String type = "Audio".toLowerCase();
        return type + "_event";
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                // Reached only when a caller passes a type other than alarm, notification or
                // ringtone.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545498_activity_title);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing; onSaveInstanceState saves it.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545498_PlaylistManager.class);

        // Prepare a Playlist object to pass via PlaylistManager
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this); // Used to build our playlist

        // Same id as the list built from resources in onCreate.
        b.fileKey = "Audio545498/playlist_987199_245788_545498";

        b.source = PlaylistMode.AUTOMATIC; // Playlist is automatic
        b.shuffleMode = getShuffleMode(); // Get the user-configured shuffle mode
        b.repeatMode = getRepeatMode(); // Get the user-configured repeat mode
        b.id = getClass().getName(); // Set the owner class name

        // Set the playlist in PlaylistManager's queue
        Audio545498_PlaylistManager.setPendingPlaylist(b.build());

        // Add the resource IDs for the audio resources, titles, etc.
        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545498_track_files);
        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545498_track_titles);
        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545498_track_descriptions);
        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545498_track_types);

        // Set the filename
        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545498_playlist.json");

        // Tell PlaylistManager to save the playlist after it's expanded
        serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the expansion request
        startService(serviceIntent);

        // Show progress indicator
        updateRefreshAction();
    }

    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        // If there's no adapter, create it. Otherwise update the existing adapter's playlist
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545498));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get the last saved list index and scroll to it
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist; otherwise current playback is left alone. The request is dropped either
            // way.
            if (autoPlayTrack >= 0) {
                // Check if the service's playlist equals the current playlist
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                // Cleanup the pending start track variable
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;

                // Same as above but with first track
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }

            // Cleanup autoplay pending flag
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null; // The mode to return

        // Get the configured mode from the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (mode == null) {
            // Try to get the mode from the local playlist
            if (playlist != null)
                mode = playlist.repeatMode;

                // No local playlist: try to get the mode from the AudioService if it's bound
            else if (audioService != null)
                mode = audioService.getRepeatMode();

                // Fall back to disabled
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null; // The mode to return

        // Get the configured mode from the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            // Try to get the mode from the local playlist
            if (playlist != null)
                mode = playlist.shuffleMode;

                // No local playlist: try to get the mode from the AudioService if it's bound
            else if (audioService != null)
                mode = audioService.getShuffleMode();

                // Fall back to sequential mode
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    // Save the list position and playback state; commit() is used so the data are immediately available
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, for example a row taller than the list; 0 is stored
            // then.
            if (firstCompletelyVisibleIndex == -1)
                firstCompletelyVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);

                    // Playback state and track are written only with a playlist; listIndex is
                    // saved either way.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or the local playlist is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // We need to handle the WRITE_SETTINGS permission in Android M and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

            // Permissions were automatically granted on pre-M builds of the operating system
        else
            return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu has not been created yet, the request is remembered in progressPending and
     * applied in onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        // Update the refresh menu item
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }

        // Enable pending progress indicator
        else
            progressPending = true;
    }

    private void stopRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Disable pending progress indicator
        progressPending = false;
    }

    private void updatePlaybackUi() {
        // Update the progress bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // We can only reflect the playback state if a playlist is loaded and is playing
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Not playing this list: the controls are reset and disabled, so they never show
                // another playlist's progress.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // The service reference is up and it's playing the current playlist
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set the seekbar's duration
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText()); // Current track title

                    // Set the seekbar's initial progress. If no position was saved, we reset the seekbar to 0.
                    String currentTimeString;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    // Set the TextView for the elapsed time
                    setCurrentTime(currentTimeString);

                    // Set the total time
                    String totalTimeString;
                    int duration = audioService.getDuration();

                    if (duration != -1)
                        totalTimeString = TimeFormat.format(duration);
                    else
                        totalTimeString = "0:00";

                    setTotalTime(totalTimeString);

                    // If the service is playing, start the timer
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    // The service reference is up but there's no track: reset the seek bar progress
                    seekBar.setProgress(0);
                }

                // Seekbar change listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Done here rather than in onStopTrackingTouch() since we may be seeking without dragging
                                if (fromUser && audioService != null) {
                                    // Seek the audio service only if the locally loaded playlist is the same as the audio service's playlist
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);

                                    // The time text follows the handle even when the seek is not
                                    // passed to the service.
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.action.SAVE", null, this, Audio545498_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio545498_playlist.json");
        Audio545498_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Play selected track
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the list position and group ids carry the action, which
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is hidden without telephony, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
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
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from handleSettingsPermission. With write-settings granted and a
        // request pending, the flow continues to the storage permission step with the saved type
        // and position.
        if (requestCode == 50) {
            // If the permission hasn't been granted, clear the pending action
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            } else if (pendingRequestCode != -1 && pendingRequestValue != -1)
                handleStoragePermission(pendingRequestCode, pendingRequestValue);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null)
                return;

            // Set the playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            // Create a service command to play the currently loaded track
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Set the playlist index as an extra
            int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
            i.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", playIndex);

            // Set the player type extra
            i.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

            startService(i); // Send the intent to the service

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;

            // Create a service command and start the service
            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(i);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;

            // Create a service command and start the service
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
        } else if (id == R.id.prev) {
            // When the service plays another list, prev and next only move this list's current
            // index, so Play starts from there.
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                // Move to the previous track so the user can start exploring via Play
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                // Advance to the next track so the user can start exploring via Play
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle modes
            ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the position of the item that was clicked
        int position = item.getItemId();

        if (position == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        AudioItem audioItem;

        // Process item click
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();

                        // Store the selected item in case we need it after an activity restart
                        pendingTrackInfoItem = selectedItem;

                        // onPrepareDialog for dialog 3 starts the metadata task for
                        // pendingTrackInfoItem; its result replaces the progress dialog with
                        // dialog 2.
                        showDialog(3); // This will be dismissed in onPrepareDialog
                    }
                }
                return true;

            case 1:
                if (ringtoneMenuEnabled) {
                    // With write-settings granted the flow goes straight to the storage permission
                    // step; otherwise the settings screen comes first.
                    if (canWriteSettings())
                        handleStoragePermission(1, position);
                    else
                        handleSettingsPermission(1, position);
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(2, position);
                    else
                        handleSettingsPermission(2, position);
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(3, position);
                    else
                        handleSettingsPermission(3, position);
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null; // Used to share the currently selected entry

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Get track label
                            String trackLabel = buildTrackLabel(audioItem);

                            // If no track label is available, use the station name
                            if (trackLabel.length() == 0)
                                trackLabel = getString(R.string.listening_to, StationNames.getName(this, themeColor));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain"); // Type of the content that we wish to share
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Start share dialog
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                return true;

            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Request code used to forward the autoplay request through AudioCacheService
                        int requestCode = RequestCodes.next();

                        Playlist audioFolder = playlist;

                        // Get the title for the playlist item
                        String trackTitle = audioItem.title;

                        // Prepare the autoplay intent
                        final Intent playIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

                        // Add the playlist ID
                        if (audioFolder != null)
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", audioFolder.id);

                        // Add the playlist manager's prefix
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX", Audio545498_PlaylistManager.getActionPrefix());

                        // Include the track title if it's not null or empty
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", trackTitle);

                        // Let AudioService reload the playlist
                        Intent loadIntent = Audio545498_PlaylistManager.createLoadIntent(this, "Audio545498_playlist.json");
                        // Its own request code, so this PendingIntent is not merged with the play
                        // PendingIntent.
                        playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Create a PendingIntent we can use to receive data from AudioCacheService
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // If the cache service is bound, delegate the download request directly to it
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, pendingIntent);

                            // Otherwise, delegate the task to the AudioCacheService
                        else {
                            // Prepare the cache service download intent
                            final Intent downloadIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", pendingIntent);

                            // Start the cache service
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download the track
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // If we have a reference to the cache service, call it directly. Otherwise, start the service.
                        if (cacheService != null)
                            cacheService.requestDownload(audioItem.uri);
                        else {
                            final Intent downloadIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;

            case 14:
            case 15:
                // Groups 14 and 15 both start playback from the row.
                playTrack(position); // Start playback from the track

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // same playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsUpdate = false; // Whether the UI needs updating after all the processing

                    // If the item is also the current item, rewind it
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(position), 0);

                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        needsUpdate = true;
                    }

                    // Notify the adapter that the data has changed
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteFromCache(audioItem.uri);
                        else {
                            // Delegate the task to the cache service
                            final Intent deleteIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio545498_activity_title);

        // Inflate the player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated layout keeps the id of its own root view.
            controlsStub.setInflatedId(View.NO_ID);

            // Hide the ViewStub if a layout wasn't inflated
            View musicControlsView = controlsStub.inflate();

            if (musicControlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Bind click listeners to player controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // Initialize list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content do not
        // change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        // Specify the layout manager to use
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = StationNames.getStationId(this);

        // True when track info was shown, or a fetch was pending, at save time; it selects a
        // refresh interval of 0 instead of 24 hours.
        boolean start = false; // Whether track info was being shown or fetched

        // Get state from Bundle
        if (savedInstanceState != null) {
            start = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = start;

            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
                start = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Restore the track info scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the title view status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the progress indicator state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore whether the playlist needs a refresh action
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore playlist expandable state
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. The track is played once both playlist and service
            // exist, by serviceConnection or refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Prepare to load the playlist
        autoPlayPending = false;

        // Check if there's a saved playlist
        if (!Audio545498_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio545498_track_types, R.array.Audio545498_track_files);

            // Playlist is expandable: load playlist
            if (playlistExpandable) {
                refreshNeeded = true; // Reflect to the menu item that we need a refresh action

                // If the track info dialog was being shown or fetched, use the existing playlist
                long refreshInterval = 86400000L;
                if (start)
                    refreshInterval = 0;

                loadPlaylist(refreshInterval);
            } else {
                // Build the local playlist from the resource arrays
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this); // Used to build our playlist

                b.fileKey = "Audio545498/playlist_987199_245788_545498";

                Playlist.PlaylistExpander builder = b.fromResources(this, R.array.Audio545498_track_files, R.array.Audio545498_track_titles,
                        R.array.Audio545498_track_descriptions, R.array.Audio545498_track_types);
                builder.source = PlaylistMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // Reflect the playlist refresh state on the menu item
            if (savedInstanceState == null)
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio545498_track_types, R.array.Audio545498_track_files);

            // An expansion still running from before gets its progress indicator back.
            if (Audio545498_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // To set the appropriate volume rocker behavior (music stream) when the activity is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load Banner Ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize Orientation
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // rotation stays -1 if no display is returned.
        if (d != null)
            rotation = d.getRotation();

        // -1: no palette color yet; onToolbarSwatchReady may apply one later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Track info dialog box
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Inflate dialog box
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Update the flag
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        // Update the flag
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            // Progress dialog while getting track info
            case 3: {
                final ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and drops the
                        // pending item, so the fetch is not restarted after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            // Cleanup
                            pendingTrackInfoItem = null;

                            // Cleanup: dismiss the dialog
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            }
            // Default
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items in the Action Bar / Toolbar
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share menu item in this activity?
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // refreshItem is kept only when the refresh action is shown. A progress request made
        // before the menu existed is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Show progress indicator
            if (progressPending)
                updateRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load Banner Ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stop and cleanup the running track info task, if any
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Cleanup
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false; // Return value
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            case R.id.refresh: {
                // Save the currently visible item
                savePlaybackState();
                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            }

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.share: {
                String trackLabel = ""; // To be used to identify the current audio track

                // If the service has a track, generate the label from it
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The "no track" placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        trackLabel = getString(R.string.listening_to, trackTitle);

                    // Add the station URI
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (trackLabel.length() > 0)
                            trackLabel += " ";

                        trackLabel += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get as much information as we can from the playlist's current item
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }

                // If no track label is available, use the station name
                if (trackLabel.length() == 0)
                    trackLabel = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                // Generate & send the Intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); // Type of the content that we wish to share
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(sendIntent);
                ret = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Create a service command and start the service
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                ret = true;
                break;

            default:
                break;
        }

        if (!ret) {
            // Let the parent activity handle the item
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Populate the track info dialog's UI elements
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Show or hide the artist info
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    // Show or hide the album info
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    // Show or hide the year info
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Show or hide the Shoutcast info
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // Show or hide the description textview
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Get the stored AudioItem object and start a metadata task on it
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Stream
                    if (item.type.isLive()) {
                        // Fetched only when the URI differs from lastTrackInfoHtml; otherwise the
                        // info is shown without stream metadata.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataTask.DialogListener() {
                                @Override
                                public void onResult(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                        lastTrackInfoHtml = uri;
                                    }
                                }
                            });
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }

                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }

                    // Asset file or media file
                    pendingTrackInfoItem = item;

                    TrackInfoCallback mediaListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Cleared before posting, so a state save during the wait does not
                            // restore a finished fetch.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // An empty tag title falls back to the playlist title.
                                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(mediaListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; without
                            // a folder the uri is used as the asset path.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An unreadable asset still shows the dialog, with the playlist fields
                            // only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                        }
                        break;
                    }

                    FileMetadataTask mediaTask = new FileMetadataTask(mediaListener);
                    trackInfoTask = mediaTask;
                    mediaTask.execute(new String[]{item.uri});
                } else {
                    // Dismiss the progress dialog
                    if (uiHandler != null)
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // With no pending item, for example after the fetch was cancelled,
                                // the progress dialog is only removed.
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

            if (shuffleSubmenu != null) {
                // Select the current shuffle mode
                int item_id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedModeItem = shuffleSubmenu.findItem(item_id);

                if (selectedModeItem != null)
                    selectedModeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();

            if (repeatSubmenu != null) {
                // Set the correct item ID
                int item_id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                // Select the item
                MenuItem selectedModeItem = repeatSubmenu.findItem(item_id);

                if (selectedModeItem != null)
                    selectedModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types that handleStoragePermission used as request codes;
        // pendingRequestValue holds the position. The pending fields are cleared after every
        // result, granted or not.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleanup
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio545498_PlaylistManager.readStatus(this);

            // Re-expands or reloads according to the status the manager last recorded; other
            // statuses leave the list as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
                // Otherwise load saved playlist
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store the item for which we're getting track info
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);

        // Store the boolean value indicating whether the track info is being shown
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // Read from the live view, since trackInfoScrollY is updated only here.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store metadata UI strings
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Store the progress indicator state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        // Store whether the playlist needs a refresh action
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Save playlist expandable state
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerPrefs = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending. Both
        // flags are reset in onStop after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the BroadcastReceiver
        if (audioReceiver == null) {
            // Receivers live from onStart to onStop, so broadcasts sent while stopped are missed;
            // updatePlaybackUi below catches up.
            IntentFilter intentFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        // Register the set ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register the PlaylistManager service receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Update playback UI
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist if it hasn't been saved yet
        if (playlistExpandable && !Audio545498_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancel the cache sync task if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind the service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister the BroadcastReceiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the set ringtone service BroadcastReceiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager BroadcastReceiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Free references
        titleView = null;
        seekBar = null;

        // Update the refresh menu item
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantSwatchColor, int twoToneTextColor) {
        // Apply the color to the playback controls
        if (darkVibrantSwatchColor != -1) {
            toolbarColor = darkVibrantSwatchColor;

            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null)
                control.setBackgroundColor(toolbarColor);
        }

        // Adjust the UI to the palette result
        applyTheme(twoToneTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Set ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Playlist manager receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service's playlist is the same as the current playlist
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get user-configured playlist modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Take the loaded playlist
                Playlist loadedPlaylist = Audio545498_PlaylistManager.takePlaylist();

                if (loadedPlaylist != null) {
                    // Set the new playlist
                    playlist = loadedPlaylist;

                    // Set the playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update list adapter
                    refreshPlaylistView();

                    // Update the shuffle and repeat modes icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // The service switches to the new object only when it was playing the previous
                    // version of this list. A service busy with another playlist keeps it.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update UI
                    updatePlaybackUi();

                    // Start blinking if paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }

            // Use the static resource arrays to expand the playlist
            else if ("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            else if ("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service's playlist is the same as the current playlist
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get user-configured playlist modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Take the expanded playlist
                Playlist expandedPlaylist = Audio545498_PlaylistManager.takePlaylist();

                if (expandedPlaylist != null) {
                    // Set the new playlist
                    playlist = expandedPlaylist;

                    // Set the playlist modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update list adapter
                    refreshPlaylistView();

                    // Update the shuffle and repeat modes icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh indicator
                stopRefreshAction();
            }

            // Nothing to do
            else if ("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.Torravel.DjLaguDayakHaning.Audio545498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Retrieve the status code
                String status = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status text is not one of
                    // PlaylistStatus's constant names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        // Saving and loading errors leave the UI as it is; only an expansion error
                        // stops the indicator.
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the Intent if the playlist being played isn't the one shown here
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");
                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState constant
                // name.
                PlaybackState audioServiceState = PlaybackState.valueOf(state);

                switch (audioServiceState) {
                    case Preparing:
                        // Get the track title from the service
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already shows the pause button, so the controls match the
                        // playback that is about to start.
                        updatePlayPauseButtons(true);

                        // Stop blinker
                        stopBlink();

                        // Update time view
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Reinitialize seekbar
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinker
                        stopBlink();

                        // The title is blanked only when it names a track; a "no track" title is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // A full refresh on Playing sets the seek bar range and the total time,
                        // and restarts the progress timer.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlink();
                        break;

                    case Paused:
                        // Paused keeps the elapsed time blinking until a Preparing, Playing or
                        // Stopped state stops it.
                        updatePlayPauseButtons(false);

                        // Start blinking
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    default:
                        break;
                }

                // Refresh the list so the rows show the proper playback icons
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Handle the position change
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar position
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing, which moves the bar to the start.
                    int position = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Set the TextView for the elapsed time
                    setCurrentTime(TimeFormat.format(position));
                }
            }

            // Handle display text changes
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track); // Reset the title if the string is null
                else {
                    // Clear the title if the audio service is stopped
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }

                // Update the track title
                setTrackTitle(trackTitle);
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");

                // Set the title if the string isn't null
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    // Syncs the playlist's items with the cache service's state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground reads the playlist and both services
         * through it without a null check.
         */
        Audio545498 activity;

        /**
         * Runs off the UI thread over every playlist item and corrects the cache service's per-URI
         * flags and states. Returns whether any row needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean requestUIUpdate = false;

            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change takes effect on the next sync.
                boolean wifiEnabled = NetworkUtils.isCacheEnabled();
                boolean autocache = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service plays this same playlist is its current item used.
                    // Otherwise rows are compared with AudioItem.empty(), and the playback branch
                    // below is skipped anyway because fromAudioService is false.
                    boolean fromAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = fromAudioService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Get number of items in the current playlist
                    int max = activity.playlist.size();

                    // isCancelled() is checked per item, so the cancel(true) in onStop ends the
                    // loop early.
                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);

                            // Update status only if the item has been cached before
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem result = activity.cacheService.getCacheItem(uri);

                                // A pinned item stays pinned only while the wifi-only setting is
                                // on and its file exists; otherwise the pin is dropped.
                                if (result.downloaded) {
                                    if (!(wifiEnabled && activity.cachedFileExists(result.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        requestUIUpdate = true;
                                    }
                                } else if (result.state == CacheState.DOWNLOADED) {
                                    // Pin the item if the downloaded file is found, otherwise clear its state
                                    if (wifiEnabled && activity.cachedFileExists(result.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);

                                    requestUIUpdate = true;
                                }

                                // Taken from the CacheItem fetched before the flag and status
                                // calls above, so it is the state this item had at the start of
                                // the check.
                                CacheState state = result.state;

                                // Try to download again if the item was queued
                                if (autocache && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive())
                                        activity.cacheService.requestDownload(audioItem.uri);
                                }

                                // Reset the playing status of items that aren't playing anymore
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!fromAudioService || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheState.STOPPED);
                                    requestUIUpdate = true;
                                }
                            }

                            // Reflect the service's playback state on the current item
                            if (fromAudioService && isCurrent) {
                                CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;

                                    state = CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(uri, state);
                                requestUIUpdate = true;
                            }
                        }
                    }
                }

                // No audio service active
                else {
                    // Without a bound audio service only the pin and download checks run; playback
                    // states are not touched.
                    int max = activity.playlist.size();

                    for (int i = 0; i < max && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Update status only if the item has been cached before
                            if (activity.cacheService.isKnown(uri)) {
                                CacheItem result = activity.cacheService.getCacheItem(uri);

                                if (result.downloaded) {
                                    // The pin is still valid, so nothing changes for this item and
                                    // it does not request a redraw.
                                    if (wifiEnabled && activity.cachedFileExists(result.fileName))
                                        continue;

                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Only DOWNLOADED items are checked here; other states stay as
                                    // stored.
                                    if (result.state != CacheState.DOWNLOADED)
                                        continue;

                                    if (wifiEnabled && activity.cachedFileExists(result.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheState.NONE);
                                }

                                requestUIUpdate = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(requestUIUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean valueReturned = (Boolean) result;

            // Refresh the list to reflect the changes made during the sync operation
            if (!isCancelled() && valueReturned && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
