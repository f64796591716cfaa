/*
 * Shows one fixed playlist of tracks with transport controls, and drives playback through a bound
 * AudioService that other screens can share. onStart binds the service and registers local
 * broadcast receivers, and onStop saves, unbinds and unregisters them again. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Audio551929_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver merges
 * into the service. AudioServiceReceiver turns playback broadcasts into seek bar, time, title and
 * play/pause updates, but only while the service is playing this screen's list. Shuffle and repeat
 * modes live in a named preferences file and are copied onto both the activity's playlist and the
 * service's playlist. A per-track context menu opens a track info dialog, sets the track as a
 * system sound after a permission round trip, shares it, or runs cache and playback actions.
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

public class Audio551929 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" style.
     */
    private static AndromoActivity.ThemeHelper navigationHelper;
    /**
     * Starts at -1 as an unset marker. onCreate replaces it with StationNames.getStationId(this),
     * and both share paths pass it to StationNames.getName to build the fallback "listening to"
     * text when no track text exists.
     */
    int defaultAccentColor = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in serviceConnection.onServiceConnected from the binder's reference and cleared in
     * onDestroy, so every use must tolerate null before the first connection.
     */
    private AudioService audioService;
    /**
     * True from a successful connection until onStop unbinds. playTrackAt and onStart read it to
     * decide whether they still need to bind.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that is under way but not yet connected, so onStart does not bind a second time
     * after playTrackAt has already started one. onStop resets it together with serviceBound.
     */
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, the first track starts once both the playlist and the service exist.
     * refreshTrackList and onServiceConnected clear it after one attempt. onCreate sets it false,
     * so it only takes effect if set elsewhere.
     */
    private boolean autoPlayFirst;
    /**
     * Remembers which sound action (request codes 1, 2 or 3) is waiting for a permission answer;
     * -1 means nothing is pending. It is read back in onActivityResult and in the
     * storage-permission dialog.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode across the settings screen and permission
     * dialogs; -1 means none. Both fields are reset together on every refusal, cancel or
     * completion.
     */
    private int pendingTrackIndex = -1;
    private boolean retainingForConfigChange;
    /**
     * The refresh action item captured in onCreateOptionsMenu. It is null whenever the menu has
     * not been built yet or refresh is not offered, which is why startRefreshSpinner falls back to
     * refreshPending.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item. It is set in onCreate when the playlist is
     * expandable and survives recreation through the saved instance state.
     */
    private boolean refreshNeeded;
    /**
     * Records that the spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is inflated. It is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * The last text passed to setTrackTitleText, kept even when the view is missing.
     * refreshPlaybackUi and the receivers compare it with the no_track string to decide whether a
     * title may be replaced, and it is restored after recreation.
     */
    private String statusText;
    private Playlist playlist;
    private PendingCacheRequest cacheCallback;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Placeholder colours until applyToolbarTheme replaces both tints from the toolbar theme or
     * from a supplied accent. The shuffle and repeat icons use inactiveTint when their mode is off
     * and activeTint when it is on.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed, meaning reset to -1, by whichever of refreshTrackList or onServiceConnected first
     * sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, so a rotation keeps the reader's place in a long description.
     */
    int trackInfoScrollY;
    /**
     * Text content of track info dialog 2. showTrackInfo fills these fields and onPrepareDialog
     * reads them, and each is saved in the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so onCreate knows a fetch was interrupted, and it is cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata request failed or returned a bad page; hasNewHtml
     * uses it to skip a repeat request for that same URI. Volatile makes a write to it visible to
     * every thread without locking.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread. showTrackInfo and onPrepareDialog use it to touch dialogs from task
     * callbacks.
     */
    private final Handler uiHandler = new Handler();
    private boolean titleBlinkVisible = false;
    /**
     * Each tick toggles the current-time view between visible and invisible, which makes the
     * elapsed time flash while playback is paused. stopTitleBlink forces the view back to visible
     * so it never stays hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    static {
        enabled = true;
        navigationHelper = new AndromoActivity.ThemeHelper();
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml. For example, with
     * lastBadHtml "u1", the URI "u2" gives true, "u1" gives false, and null gives false.
     */
    private boolean hasNewHtml(String html) {
        if (html == null) {
            return false;
        }
        if (!html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds share text for a track and wraps it in the listening_to format string. It appends any
     * artist, album and year present in parentheses: title "Song", artist "A" and year "2001" give
     * "Song (A, 2001)", while album "B" with no artist gives "Song (B)". For streams the URI
     * follows after a space. With no title the URI alone is used, and with no item an empty
     * description is formatted.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                if (item.isStream()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then decides whether to
     * start playback automatically. Playback starts only when the service is stopped or is paused
     * on a different playlist, so music already playing from this list, or from another list, is
     * never interrupted.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the click, context menu and adapter context arguments, so row
            // taps come back to onItemClick and long presses to onCreateContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551929));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the named file behind
        // getPrefs. The "listIndex" value comes from savePlaybackState.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is spent even when it was not played because the
                // service was busy, so a later refresh does not start it unexpectedly.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index through a start intent
     * carrying TRACK_INDEX. It returns silently when the adapter has no item at the index or the
     * service is not connected yet. startPosition 0 and autoResume false make the track start from
     * the beginning. trackTitleView is dropped so the next title write looks the view up again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Assumes onCreate has already set recyclerView; the item is taken from the adapter so it
        // matches the row the user tapped.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null;
        // Until the connection arrives there is no service to read, so onServiceConnected
        // refreshes the UI instead.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    /**
     * True only when the service is connected and holds a playlist that Playlist.isSameAs matches
     * with this screen's list. Most UI updates are gated on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The mode stored in the named preferences file wins, with OFF as the default when nothing is
     * stored. The activity's playlist, then the service, then OFF are used only when the
     * preferences object is null. The stored string must be a RepeatMode name, because valueOf
     * throws on any other value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the icon, and
     * persists it synchronously with commit so the next getRepeatMode reads the new value. Menu
     * callers pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        String value = mode.name();
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Mirrors getRepeatMode: the stored "PLAYLIST_MODE" value wins with SEQUENTIAL as the default,
     * and the playlist, the service and SEQUENTIAL are fallbacks only when preferences are null.
     * An unknown stored string makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it when SHUFFLE is chosen, then
     * brings the service's playlist into line, updates the icon, persists the mode with commit and
     * optionally shows a toast. Choosing SEQUENTIAL only changes the mode field; the code here
     * does not restore any order.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy only needs its own shuffle when it is not the list shuffled above
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        String modeName = shuffleMode.name();
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The named file that holds REPEAT_MODE and PLAYLIST_MODE. Because it is a named file rather
     * than this activity's own preferences, anything else that opens the same name sees the same
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds an empty expander playlist carrying the file key, the automatic source, the current
     * modes and the class name as id, and places it in Audio551929_PlaylistManager's static holder
     * before starting the manager with EXPAND. The intent names the four resource arrays and the
     * json file and asks the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED
     * or ERROR in PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551929_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileKey = "Audio551929/playlist_987199_245788_551929";
        expander.source = Playlist.PlaylistMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The holder must be filled before startService, because the manager is started right
        // after and finds the playlist there rather than in the intent.
        Audio551929_PlaylistManager.setPlaylist(expander.build());


        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551929_track_files);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551929_track_titles);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551929_track_descriptions);

        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551929_track_types);

        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551929_playlist.json");


        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it records the request in
     * refreshPending so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Asks the playlist manager to load the saved json file, passing maxAge in milliseconds;
     * callers pass 0 or 86400000 (24 hours). The reply comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.action.LOAD", null, this, Audio551929_PlaylistManager.class);

        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551929_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called from metadata task callbacks and directly from onPrepareDialog. It clears the fetch
     * state at once, then on the main thread removes progress dialog 3, fills the trackInfo fields
     * and shows dialog 2, which onPrepareDialog then populates. Artist, album and year are blanked
     * so those sections stay hidden for every track shown this way.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackInfoShoutcastText = "";
                    // StreamMetadata.empty() is compared by reference, so only the shared empty
                    // instance counts as having no metadata.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // With a stream song title the dialog title holds the item title, a
                            // blank line, then the song. For example, item "Radio" and song "Tune"
                            // give "Radio", an empty line, and "Tune".
                            trackInfoTitle = (item.title + lineSeparator + lineSeparator + metadata.getSongTitle());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusText;
                        // Any non-zero status counts as online; only 0 is reported as offline.
                        if (metadata.status != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcastText = (statusText + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackInfoShoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Collapses the action view when the item exists and always clears refreshPending, so a
     * spinner requested earlier is not restarted by a later menu rebuild.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences. A value of -1 from findFirstCompletelyVisibleItemPosition,
     * meaning no row is fully visible, is stored as 0. Nothing is saved before layoutManager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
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
    }

    /**
     * Like expandPlaylist, hands the playlist over through the manager's static holder before
     * starting it with the SAVE action, because only the file name travels in the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.action.SAVE", null, this, Audio551929_PlaylistManager.class);

        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME", "Audio551929_playlist.json");

        Audio551929_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /**
     * Checks that external storage is mounted, that there is a playlist and a valid index, that
     * the track is not a live stream, and for ringtones (type 1) that the device has a phone. Each
     * failure ends with a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the sound type; types 1, 2 and 4 match the labels in getSoundTypeLabel.
     */
    private void setTrackAsSoundType(int trackIndex, int soundType) {
        String mediaState = Environment.getExternalStorageState();
        if (!"mounted".equals(mediaState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                    return;
                }
                if ((!isPhoneCapable()) && (soundType == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM", item);

                intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * compared later. The view lookup is cached until onStop or playTrackAt drops it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the inactive tint, while SHUFFLE keeps the
     * current drawable and uses the active tint. Any other value resets both the drawable and the
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK uses the repeat-one drawable.
     * Only OFF and unknown values get the inactive tint. The colour filter applied after the
     * switch decides the final tint for the three named modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Reads the seek bar fresh and draws one of two states. When this playlist is playing it sets
     * the bar's range to the duration and shows the position and total time, with -1 shown as
     * 0:00. It starts the one-second progress updater only while playing. Otherwise it disables
     * the bar, shows zeros and the no_track title, and stops the blink.
     */
    private void refreshPlaybackUi() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when no title is set or the
                    // title shows no_track, so an error message shown in the title is not
                    // overwritten on each refresh.
                    if ((trackTitleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                    } else {
                        currentTime = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTime = TimeFormat.format(totalDuration);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh. It seeks only on user drags and
                // only when this playlist is the one playing, but it still updates the time label
                // for the dragged position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                // The adapter is redrawn so that rows lose any now-playing marking once this
                // playlist is no longer playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * No-op when the blinker is null. The blink runs only while playback is paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The view is made visible again after stopping, because the blinker could have stopped on a
     * hidden tick.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play or pause. The argument is combined with isPlayingThisPlaylist, so
     * while the service plays another list this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean isTransportAvailable) {
        boolean isPlaying = (isTransportAvailable) && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts a null TelephonyManager as phone-capable. Only a reported PHONE_TYPE_NONE disables
     * the ringtone option and blocks setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 changing system sounds needs the user-granted write settings permission. Earlier
     * versions grant it at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps sound types 1, 2 and 4 to their label strings and throws IllegalArgumentException for
     * any other value.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * Uses the same click listener for OK and Cancel, so callers must tell them apart by the which
     * argument. Dismissing by back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending action, then asks the user to open the system screen for this package.
     * The screen returns to onActivityResult with request code 50, where the flow continues into
     * setSoundWithPermission if the permission was granted.
     */
    private void requestWriteSettingsForSound(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // BUTTON_NEGATIVE, or any other value, drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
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
     * Second step of the sound flow: runtime permission to write external storage. If it is
     * already granted (0 is PackageManager.PERMISSION_GRANTED), request codes 1, 2 and 3 become
     * sound types 1, 2 and 4 and the pending state is cleared. If not, the request carries the
     * same code so onRequestPermissionsResult can map it back, with a rationale dialog first when
     * the system recommends one.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio551929.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSoundType(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSoundType(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSoundType(trackIndex, 4);
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Moves the seek bar and the elapsed time once a second and reposts itself only while the
     * service is still playing. Playback stopping, the service being dropped, or onStop clearing
     * seekBar all end the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                String timeDisplay;
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeDisplay = TimeFormat.format(progress);
                } else {
                    seekBar.setProgress(progress);
                    timeDisplay = "0:00";
                }
                setCurrentTimeText(timeDisplay);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * On connection it takes the service from the binder, refreshes the controls and resumes the
     * blink if paused. It then reconciles playlists: it adopts the service's list if it is the
     * same one, so both share index and state, or it hands the service this list if the service
     * has none or an empty one. Pending autoplay requests are then carried out. The icons are
     * redrawn last, after any playlist change.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null)
                    && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty playlist from another screen is left in place, so connecting here
                // does not replace music that is already playing.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Records the cache service and calls switchFile before mergeAndDelete with this screen's own
     * cache file name. On disconnect the flag and any pending cache callback are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio551929_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Gives the service a freshly loaded playlist while keeping the track it is on. The playlist
     * field has already been pointed at the loaded list by the receivers. If the service holds
     * some other list that is not the same as the loaded one, nothing changes. Otherwise the
     * current index is found again, first by item, then by URI, when the service's own index is -1
     * or no longer matches its current item, and the player state is copied across.
     */
    private void mergePlaylist(Playlist loadedPlaylist) {
        if ((audioService == null) || (loadedPlaylist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // For example, with a service index of 3 pointing at a different item than the one
                // playing, the playing item is looked up in the loaded list, say at 5, and only a
                // valid result is applied.
                if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if (audioServiceItem != null) {
                        index = loadedPlaylist.indexOf(audioServiceItem);
                        if (index == -1) {
                            index = loadedPlaylist.indexOfUri(audioServiceItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            loadedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(loadedPlaylist);

        // Playback of the handed-over list restarts from position 0 if the service starts a track
        // from it.
        audioService.startPosition = 0;
    }

    /**
     * Both setters cache their view lookup, so repeated progress updates avoid findViewById.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with the current
     * playback state, returning whether any record changed so onPostExecute can redraw the list.
     * The activity field must be assigned before execute, because doInBackground reads it without
     * checking.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551929 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Without a playlist or a cache service the pass changes nothing and reports false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When isCacheEnabled is false no file check runs, so every record marked
                // downloaded is treated as missing and reset.
                boolean isDataEnabled = NetworkUtils.isCacheEnabled();
                boolean isWifiEnabled = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    // The cancel flag is checked on each track, so cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < playlistSize; i++) {
                        boolean isCancelled = isCancelled();
                        if (isCancelled) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isCurrentItem = item.matches(currentItem);
                            boolean isCached = activity.audioCacheService.isKnown(fromUri);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record flagged downloaded whose file is missing loses the
                                // flag. One in DOWNLOADED state without the flag gets the flag
                                // back if its file exists, and is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    boolean isFileAvailable = false;
                                    if (isDataEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String fromPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(fromPath);
                                                boolean fileExists = file.exists();
                                                if (fileExists) {
                                                    isFileAvailable = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!isFileAvailable) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileAvailable = false;
                                    if (isDataEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String fromPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(fromPath);
                                                boolean fileExists = file.exists();
                                                if (fileExists) {
                                                    isFileAvailable = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isFileAvailable) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are sent for download only when auto-download is
                                // enabled and the track is downloadable and not a live stream.
                                // Tracks left in PLAYING or STREAMING that are not the current
                                // item of this playlist are set to STOPPED.
                                if ((isWifiEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean isStream = item.isDownloadable();
                                    if ((isStream) && (!item.type.isLive())) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlayingThisPlaylist) || (!isCurrentItem)) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED from the
                            // service's live state. A stopped service leaves its record as it is.
                            if (isPlayingThisPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        boolean isStreaming = activity.audioService.isStreaming();
                                        if (isStreaming) {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        dataChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);

                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected only the file checks run; playback states and
                    // queued downloads are left untouched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; i++) {
                        boolean isCancelled = isCancelled();
                        if (isCancelled) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCached = activity.audioCacheService.isKnown(fromUri);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean isFileAvailable = false;
                                    if (isDataEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                                String fromPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(fromPath);
                                                boolean fileExists = file.exists();
                                                if (fileExists) {
                                                    isFileAvailable = true;
                                                }
                                            }
                                        }

                                    }
                                    if (!isFileAvailable) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileAvailable = false;
                                    if (isDataEnabled) {
                                        if (activity.audioCacheService != null) {
                                            if ((cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                                String fromPath = activity.audioCacheService.getCachePath(cacheItem.fileName);
                                                File file = new File(fromPath);
                                                boolean fileExists = file.exists();
                                                if (fileExists) {
                                                    isFileAvailable = true;
                                                }
                                            }
                                        }
                                    }

                                    if (isFileAvailable) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = ((Boolean) result).booleanValue();
            if ((!isCancelled()) && (dataChanged)) {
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
     * Updates the controls from the service's local broadcasts, but returns at once unless the
     * service is playing this screen's playlist, so another list's events never change this
     * screen. Every STATE_CHANGED also redraws the rows so their indicators follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (!isPlayingThisPlaylist) {
                return;
            }
            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.STATE");

                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, because valueOf throws on null
                // or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real track title is cleared to an empty string on stop, while the
                        // no_track text is left as it is. For example, "Song A" becomes "", and
                        // no_track stays no_track.
                        boolean isNowPlayingSet =
                                (statusText != null) && (!statusText.equals(getString(R.string.no_track)));
                        if (isNowPlayingSet) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message;
                if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A real text that arrives while the service is
                    // stopped and a track title is still shown becomes "", which matches the
                    // clearing done on Stopped.
                    message = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");
                    boolean noMessage = (message == null) || (message.length() == 0);
                    if (noMessage) {
                        message = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        message = "";
                    }
                    setTrackTitleText(message);
                } else if (!"com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action)) {
                        message = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setTrackTitleText(message);
                        }
                    }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new list with the
     * persisted modes, merge it into the service and redraw, and LOADED also saves it back.
     * NOT_LOADED falls back to expanding from the resource arrays. Of the ERROR statuses only
     * ERROR_EXPANDING stops the spinner; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous list. It is true when the service has no list or holds
                // this same list, and only then is the service handed the new one further down.
                boolean hasPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio551929_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes from preferences override whatever the loaded file held, so the
                    // user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (hasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio551929_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (hasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not an expanded list arrived, so the spinner never stays up
                // after the manager replies.
                stopRefreshSpinner();
            } else if (!"com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    /**
     * Negative positions are ignored. Any other tap starts that track through playTrackAt.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        eventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry's item id carries the track index, and its group id selects the action: 6 for
     * track info, 1 ringtone, 2 notification, 3 alarm and 4 share. Ringtone is offered only on
     * phone-capable devices. A null item gets the generic header and no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (isPhoneCapable())) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index, with -1 passed to super, and the group id picks the action.
     * Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the
     * metadata fetch. Groups 1 to 3 check write settings first and then storage permission. Group
     * 4 shares, and groups 11 to 19 run cache and transport actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    selectedItem.type.isLive();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Inside the nested switch a plain break falls through to the analytics calls and returns
        // true, while break groups skips them and returns true after the outer switch. Every
        // handled group therefore reports the item as consumed.
        groups:
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsForSound(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsForSound(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsForSound(3, position);
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Downloads the track and plays it when finished. A play PendingIntent carries
                    // the index, playlist id, manager prefix, title and a pending load intent for
                    // the playlist file. Each PendingIntent gets its own RequestCodes.next() code
                    // so neither replaces an existing one with matching intents. The bound cache
                    // service is used directly if present; otherwise a DOWNLOAD intent starts it.
                    case 11:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLive())) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String selectedItemTitle = selectedItem.title;

                                Intent playServiceIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.PLAY", null, this, AudioService.class);
                                playServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", position);
                                playServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX", Audio551929_PlaylistManager.getPrefix());

                                if ((selectedItemTitle != null) && (!selectedItemTitle.isEmpty())) {
                                    playServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE", selectedItemTitle);
                                }
                                Intent loadIntent = Audio551929_PlaylistManager.createLoadIntent(this, "Audio551929_playlist.json");
                                // The nested load intent lets whoever fires the play intent reload
                                // this playlist file first.
                                playServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                        break;
                                    }
                                    Intent cacheServiceIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", selectedItem.uri);
                                    cacheServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheServiceIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    case 12:
                        // Queues a download without autoplay, directly through the bound service
                        // or with a DOWNLOAD intent when the service is not bound. Live and
                        // non-downloadable tracks are skipped.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    case 13:
                        // Cancelling works only while the cache service is bound; otherwise the
                        // menu item is just consumed.
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                                return true;
                            }
                        }
                        break groups;
                    case 14:
                    case 15:
                        playTrackAt(position);
                        break;
                    case 16:
                        // Pause and stop are sent only when the selected row is the current track
                        // of this playlist in the service, so acting on another row does nothing.
                        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break groups;
                    case 17:
                        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break groups;
                    case 18:
                        // Resets the saved position to 0. For the playing track the service also
                        // seeks to 0. The cache progress is reset whenever the cache service is
                        // bound, and the list is redrawn to show the cleared position.
                        if ((audioService != null) && (playlist != null)) {
                            boolean positionCleared = false;
                            if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getUri(position), 0);
                                }
                                positionCleared = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(position), 0);
                                positionCleared = true;
                            }
                            if (positionCleared) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    case 19:
                        // Deletes the cached copy directly through the bound service, or by
                        // starting the cache service with a DELETE intent.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFromCache(selectedItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break groups;
                    default:
                        return super.onContextItemSelected(item);
                }
                eventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsForSound. If the
     * permission is now granted, the pending action continues into the storage-permission step;
     * otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist. Prev and next go to the service only while it plays this list;
     * otherwise they just move this list's cursor and redraw it without playing. The shuffle
     * button toggles the mode, and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist on every press, so play always targets this
                // screen's list even if another list was loaded in the service.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int currentTrackIndex;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                } else {
                    currentTrackIndex = 0;
                }
                serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", currentTrackIndex);
                serviceIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            String repeatMessage;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatMessage = getString(R.string.repeating_current_song);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    repeatMessage = getString(R.string.repeat_is_off);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatMessage = getString(R.string.repeating_all_songs);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, repeatMessage);
        }
    }

    /**
     * Sets up the controls and list, restores dialog and spinner state, then picks the playlist
     * source. If the manager is not already busy, an expandable playlist is loaded from its saved
     * file and any other playlist is built straight from the resource arrays. If the manager is
     * busy, only the flags are set and its later broadcast delivers the list. Ads, rotation and
     * toolbar tinting follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551929_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated, so views added by the
        // inflated layout can be found.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }


        ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // findViewById must find the recycler in the layout, since it is used without a null check
        // from here on.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager((this));
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = StationNames.getStationId(this);
        }
        boolean needTrackInfoTask = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackInfoItem != null) {
                needTrackInfoTask = true;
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
                setTrackTitleText(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch that names a track is played later, by refreshTrackList or
            // onServiceConnected, once both the playlist and the service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Audio551929_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551929_track_types, R.array.Audio551929_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // A max age of 0 is passed while track info is showing or being fetched, and
                // 86400000 ms (24 hours) otherwise.
                if ((showingTrackInfo) || (needTrackInfoTask)) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.fileKey = ("Audio551929/playlist_987199_245788_551929");
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio551929_track_files, R.array.Audio551929_track_titles, R.array.Audio551929_track_descriptions, R.array.Audio551929_track_types);

                resourceExpander.source = Playlist.PlaylistMode.AUTOMATIC;

                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start recomputes the flags here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio551929_track_types, R.array.Audio551929_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Audio551929_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent was supplied, so applyToolbarTheme takes the colours from the toolbar
        // theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info box. Its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown while metadata loads;
     * cancelling it cancels the task and removes the dialog so the next request creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        switch (dialogID) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);


                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogID);
        }
    }

    /**
     * The share action is either forced into the toolbar with its icon or removed. The refresh
     * item is kept only when refreshNeeded, and a spinner requested before the menu existed is
     * started now that the item is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels the metadata task so its callbacks do not try to show dialogs on a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options-menu actions. Refresh saves the scroll row before expanding the playlist.
     * Repeat choices need a playlist. Share prefers the service's now-playing text, adding the
     * stream URI for streams, falls back to the playlist's current item, and finally to the
     * station name. The shuffle choices apply the mode and then still pass the item on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // For example, with now-playing "Song" on a stream the text becomes
                // listening_to("Song") followed by a space and the stream URI. A now-playing text
                // equal to no_track is skipped, leaving just the URI.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack)) {
                            shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                        }
                    }

                    AudioItem audioServiceItem = audioService.getCurrentItem();
                    if ((audioServiceItem != null) && (audioServiceItem.isStream())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + ' ';
                        }
                        shareText = shareText + audioServiceItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem playlistAudioItem = playlist.getCurrentItem();
                    shareText = describeTrack(playlistAudioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingForConfigChange = false;
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields and hides a heading, its
     * divider and its text when the value is empty. For dialog 3 it starts the metadata fetch that
     * matches the track: a stream task for live URIs not recorded as bad, an asset task for
     * bundled files, and a file task otherwise. When there is no pending item, dialog 3 is removed
     * again at once.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title;
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content;
                        // scrolling earlier would have no height to move through.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                // A live URI already recorded in lastBadHtml skips the network request and shows
                // the dialog with empty metadata straight away.
                if (trackItem.type.isLive()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        StreamMetadataTask.DialogListener metadataCallback = new StreamMetadataTask.DialogListener() {
                            @Override
                            public void onResult(StreamMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only a failed request or a bad page is remembered, so other
                                // errors let the next request try the URI again.
                                if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE) {
                                    lastBadHtml = uri;
                                }
                            }
                        };

                        StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(trackItem, metadata);
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    StreamMetadataTask.DialogListener metadataCallback = new StreamMetadataTask.DialogListener() {
                        @Override
                        public void onResult(StreamMetadata metadata) {
                            showTrackInfo(trackItem, metadata);
                        }

                        @Override
                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = trackItem.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String prefix = playlist != null ? playlist.folder : null;
                            if ((prefix != null) && (!"".equals(prefix))) {
                                fromUri = prefix + '/' + fromUri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fromUri);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is removed on the main thread, so the user is not
                            // left waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes, with repeat
     * defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps storage permission answers for request codes 1, 2 and 3 to sound types 1, 2 and 4, and
     * acts only when the first result is granted. Pending state is cleared afterwards in every
     * case, including refusals and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSoundType(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSoundType(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSoundType(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the playlist is expandable, resets the ads and continues from the manager's last
     * status: re-expand after EXPANDED, reload with a 24-hour max age after SAVED, and do nothing
     * for any other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio551929_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistFile(maxAge);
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
        // Set while the activity is being kept across a configuration change and cleared again in
        // onPause.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, spinner and title state under the keys onCreate reads back. The dialog's
     * scroll position is captured only while the info dialog is showing; otherwise the last stored
     * value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the service unless it is already bound or a bind is in flight, and registers the three
     * local receivers, each only once until onStop clears it. The final refresh draws the
     * not-playing state when the service is not connected yet, and onServiceConnected redraws once
     * the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Checking both flags prevents a second bindService call while the bind from playTrackAt
        // or a previous start is still pending.
        if (!serviceBound) {
            boolean isServiceStarting = serviceStarting;

            if (!isServiceStarting) {
                serviceStarting = true;
                Intent intent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");

            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.Audio551929.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds and unregisters. Clearing seekBar also ends the progress updater's rescheduling, and
     * clearing trackTitleView makes the next title write look the view up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) &&
                (!Audio551929_PlaylistManager.isSaving(this))) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reuses one Toast so that quick repeated toggles replace the message instead of queueing
     * several; a duration of 0 is LENGTH_SHORT. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", 0);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Chooses the active tint from the supplied accent, or from the toolbar theme's primary colour
     * when accent is -1, and derives the inactive tint as the theme's secondary colour for that
     * accent. If no toolbar theme resolves, the inactive tint equals the active tint. Transport
     * buttons and texts get the active tint; shuffle and repeat start inactive until their update
     * methods recolour them.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                this.activeTint = ThemeUtils.getPrimaryColor(toolbarThemeContext);
            }
        } else {
            this.activeTint = accent;
        }
        this.inactiveTint = activeTint;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            this.inactiveTint = ThemeUtils.getSecondaryColor(toolbarThemeContext, activeTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    /**
     * A swatch of -1 means no toolbar colour, so the control bar background keeps its current
     * colour; the tints are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            this.toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accent);
    }

    /**
     * Supplies the layout to the base class, which calls this in place of passing a layout id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
