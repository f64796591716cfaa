/*
 * Runs one screen that lists a fixed set of audio tracks and drives their playback through
 * AudioService, with playlist files kept by Audio575856_PlaylistManager and downloads by
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load or expand it. onStart binds the playback service and registers three local
 * broadcast receivers, and onStop unregisters them again. Once the service connects,
 * playbackConnection either hands it this screen's list or adopts the service's matching one, and
 * the receivers then keep the seek bar, times, title and play/pause buttons in step with service
 * broadcasts; most playback steps first ask isPlayingPlaylist whether the service is working on
 * this screen's list. Context menu groups lead to setting a track as ringtone, notification or
 * alarm sound through a write-settings and storage permission chain, to sharing, to cache
 * downloads and to a track info dialog filled by background metadata tasks.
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
import android.text.format.DateUtils;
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
 * Besides being the activity, it is the click and context-menu listener: refreshList passes it to
 * PlaylistAdapter three times, so row taps arrive in onItemClick and row long-presses in
 * onCreateContextMenu.
 */
public class Audio575856 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Station id used for the fallback share text. -1 means it has not been looked up yet, and
     * onCreate fills it from StationNames only while it still holds -1.
     */
    int stationId = -1;
    private PendingCacheRequest pendingCacheRequest;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and several paths compare it with the no_track string to
     * decide whether a new title may overwrite it.
     */
    private String statusText;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, onPrepareDialog posts a scroll back to it after the description row is filled,
     * and showTrackInfoFor resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo and read by onPrepareDialog for dialog 2.
     * They are carried across recreation through the saved instance state under the TrackInfo
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and its cancel listener clear it,
     * and onPrepareDialog fills the rows only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched for dialog 3. It stays set from the context menu choice
     * until showTrackInfoFor or a cancel clears it. It is saved as a parcelable, so a recreated
     * activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, if any. Cancelling dialog 3 and onDestroy both cancel it with
     * interruption allowed and drop the reference.
     */
    MetadataTask metadataLoader;
    /**
     * Uri of the last live stream whose metadata request failed or returned a bad page; isNewHtml
     * makes dialog 3 skip a new request for that same uri. Being volatile, a write from any thread
     * is seen by later reads.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item. It is true for playlists that can be
     * expanded and is carried across recreation.
     */
    private boolean needRefresh;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on the
     * write-settings screen or the storage permission prompt; -1 in both means nothing is waiting.
     * The outcomes of that chain, granted or refused, reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item while the menu keeps it, null otherwise. refreshPending records an
     * animation request made before the item exists, and onCreateOptionsMenu starts the animation
     * once the item is found.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * List shown by the adapter and handed to the service. It is replaced when the manager
     * broadcasts a loaded or expanded list, and by the service's own instance when both describe
     * the same list.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in onStart; the play intents built here still pass player
     * type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast for the shuffle and repeat messages, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Tint for the transport buttons and time texts. applyThemeColor overwrites both colours from
     * the theme in onCreate, and again when the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff; // 7/8 opaque
    private int inactiveColor = 0xdfffffff; // 7/8 opaque

    /**
     * When true, the next point where both a playlist and a bound service exist plays track 0,
     * though autoPlayTrack takes precedence. onCreate starts it at false.
     */
    private boolean pendingResume;
    /**
     * serviceBinding marks a bind call in flight, so onStart does not bind twice before the
     * connection arrives; serviceBound becomes true in onServiceConnected. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; the metadata callbacks use it to
     * move dialog work there.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Bound playback service or null. It is set in onServiceConnected and cleared in onDestroy,
     * and the playback paths check it for null before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once,
     * by onServiceConnected or refreshList, whichever first runs with both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the bind started in onStart or playTrack. On connect it reconciles this screen's
     * playlist with the service's and performs any requested auto play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder. audioService can still end up null, so every later
            // step checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handover, so when the service is busy with another list the
            // controls first show the disabled no-track state.
            refreshPlaybackUi();

            // A service left paused on this screen's list gets the blinking time display straight
            // away.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // There are three cases, by the service's list. If it is empty or missing, it takes
            // this screen's list. If it is the same list, this screen adopts the service's
            // instance so the rows show its current track. Any other list is left playing
            // untouched.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(p))
                {
                    // From here both sides hold one object, so index and mode changes made through
                    // either are seen by the other.
                    playlist = p;

                    // These are the same two settings that playTrack applies before each play
                    // request.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(p);
                    }
                }

                // A requested auto play track wins over pendingResume. Both are consumed here, so
                // refreshList does not play a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingResume = false;
                }
                else if (pendingResume)
                {
                    playTrack(0);
                    pendingResume = false;
                }
            }

            // The indicators follow the persisted shuffle and repeat settings, not the service's
            // state.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // On every connect, switchFile and then mergeAndDelete run in that order, naming the
            // shared cache file first and this activity's own file second.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio575856_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Any queued cache request is dropped with the connection.
            pendingCacheRequest = null;
        }
    };

    // Blinks the current time view while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is found lazily by setCurrentTime, so ticks before the first time update do
            // nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Starting from false, the first tick hides the time and the second shows it,
                // alternating until stopBlink restores visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms, but only while the service reports playing, so a pause or
     * stop ends the loop after one more update. It also stops once onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                String strPosition;
                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    strPosition = TimeFormat.format(position);
                    setCurrentTime(strPosition);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item inside the listening_to string. The title leads, followed
     * in brackets by whichever of album, artist and year are non-empty, comma separated, and a
     * stream also gets its uri appended. For title Song, no album, artist Ann and year 1999 the
     * inner text is Song (Ann, 1999). An item without a title uses its uri alone, and a null item
     * leaves the inner text empty.
     */
    private final String describeTrack(AudioItem item)
    {
        String trackInfo = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                trackInfo = item.title;
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackInfo += " (";
                    if (hasAlbum)
                    {
                        trackInfo += albumName;
                        if (hasArtist)
                        {
                            trackInfo += ", " + artistName;
                        }
                        if (hasYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            trackInfo += artistName;
                            if (hasYear)
                            {
                                trackInfo += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            trackInfo += year;
                        }
                    }
                    trackInfo += ")";
                }

                // Only titled items reach this branch, so a stream's uri follows the bracketed
                // details after a space.
                if (item.isStream())
                {
                    if (trackInfo.length() > 0)
                    {
                        trackInfo += " ";
                    }

                    trackInfo += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackInfo = item.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String analyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio575856_activity_title);
    }

    /**
     * Encodes the chosen action in the group id and the row in the item id, and
     * onContextItemSelected reads both back. Group 6 is track info, added only for a non-null
     * item; 1 is ringtone, added only with telephony; 2 is notification sound; 3 is alarm sound; 4
     * is share. Each of groups 1 to 4 is also gated by its enabled flag. A null playlist or an
     * invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        if (playlist.isValidIndex(position))
        {
            // Get the selected item
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add menu item to show track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as the playlist
     * position. An id of -1 and unknown groups go to the base class. A group that breaks out of
     * the switch still returns true at the end, so a disabled sound type or an empty share counts
     * as handled.
     */
    @SuppressWarnings("unused")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            Intent intent = null;
            switch (item.getGroupId())
            {
                default:
                {
                    return super.onContextItemSelected(item);
                }
                case 1:
                {
                    // Sound types 1 to 3 share one chain. Without permission to write system
                    // settings the user is first sent to that screen; otherwise the storage
                    // permission step runs. The group number doubles as the request code used
                    // along the way.
                    if (ringtoneEnabled)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettings(1, position);
                        }
                        else
                        {
                            setAsWithStoragePermission(1, position);
                        }
                        return true;
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettings(2, position);
                        }
                        else
                        {
                            setAsWithStoragePermission(2, position);
                        }
                        return true;
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (!canWriteSettings())
                        {
                            requestWriteSettings(3, position);
                        }
                        else
                        {
                            setAsWithStoragePermission(3, position);
                        }
                        return true;
                    }
                    else
                    {
                        break;
                    }
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            // Get the selected item
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String description = describeTrack(selectedItem);

                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                // Plain-text ACTION_SEND carrying the item's description.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 11:
                {
                    // Download-and-play, only for downloadable items that are not live. The play
                    // intent carries the track index, player type 0, the playlist id, the
                    // manager's key prefix and, when present, the title. It also carries a nested
                    // PendingIntent that loads the playlist file on demand. The whole play intent
                    // goes to the cache service as the intent to fire for auto play.
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLive())
                        {
                            // PendingIntent matching ignores extras, and flag 0 returns an
                            // existing match unchanged. The request code from RequestCodes.next is
                            // therefore what can tell this track's play intent apart from an
                            // earlier one.
                            int intentId = RequestCodes.next();

                            Playlist selectedPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent(
                                    "com.Torravel.DjLaguDayakHaning.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                            if (selectedPlaylist != null)
                            {
                                playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_ID",
                                        selectedPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio575856_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TITLE",
                                        title);
                            }

                            // Intent to load the playlist on demand
                            Intent loadIntent = Audio575856_PlaylistManager.createLoadIntent(this,
                                    "Audio575856_playlist.json");
                            playIntent.putExtra(
                                    "com.Torravel.DjLaguDayakHaning.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    intentId,
                                    playIntent,
                                    0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound, the request goes straight to it.
                                // Otherwise a DOWNLOAD intent with the uri, autoplay true and the
                                // play intent starts the service.
                                if (cacheService != null)
                                {
                                    cacheService.download(selectedItem.uri, false, true,
                                            pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent(
                                            "com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra(
                                            "com.Torravel.DjLaguDayakHaning.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra(
                                            "com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                }
                case 12:
                {
                    // Queues a download without playback, with the same downloadable and not-live
                    // checks as group 11.
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(selectedItem.uri);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.Torravel.DjLaguDayakHaning.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.Torravel.DjLaguDayakHaning.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra(
                                        "com.Torravel.DjLaguDayakHaning.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13:
                {
                    // Cancel needs the bound cache service; without it nothing is sent, yet the
                    // choice still counts as handled.
                    if (playlist != null && cacheService != null)
                    {
                        // Get the selected item
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                }
                case 16:
                {
                    // Pause and stop (groups 16 and 17) act only when the service is on this
                    // screen's list and the row is its current track; any other row falls through
                    // to the final true.
                    boolean isPlaying =
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (isPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17:
                {
                    boolean isPlaying =
                            audioService != null &&
                                    playlist != null &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);
                    if (isPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 18:
                {
                    // Restart from zero. The current track is sought to 0 and its stored progress
                    // is reset. For any other row only the stored progress is reset, which needs
                    // the cache service. The rows redraw when anything changed.
                    boolean handled = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFromCache(selectedItem.uri);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.Torravel.DjLaguDayakHaning.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                        "com.Torravel.DjLaguDayakHaning.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                }
                // Track info: the item is parked in pendingItem and dialog 3 is shown;
                // onPrepareDialog then picks the metadata task that fits the item.
                case 6:
                {
                    if (playlist != null)
                    {
                        // Get the selected item
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLive();
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 simply play the row.
                case 14:
                case 15:
                {
                    playTrack(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * saved state is restored before deciding how to load the playlist. applyThemeColor runs last,
     * so it can tint the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio575856_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its layout gives it, instead of a
            // replacement id.
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsContent = musicControlsStub.inflate();
            if (musicControlsContent == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the rows do not resize the list view itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getStationId(this);
        }

        boolean restoringTrackInfo = false;
        // Restoring brings back the dialog flags, the last bad stream uri, the pending item and
        // the filled track info fields. restoringTrackInfo ends true when either the info dialog
        // was open or a fetch was pending, which later changes the load age.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service connects and
            // refreshPlaybackUi can overwrite it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Read on every create, so a recreated activity picks the extra up again from the same
            // launch intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingResume = false;

        // This screen decides how to get a list only when the manager is idle. If the manager is
        // already loading or expanding, the list arrives later through PlaylistManagerReceiver,
        // and only the refresh state is set up here.
        if (!Audio575856_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio575856_track_types,
                            R.array.Audio575856_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // load playlist from file, expand it from resources if not loaded
                requestLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once. It takes the persisted shuffle and repeat modes and
                // uses the class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileKey = "Audio575856/playlist_987199_245788_575856";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(
                        this,
                        R.array.Audio575856_track_files,
                        R.array.Audio575856_track_titles,
                        R.array.Audio575856_track_descriptions,
                        R.array.Audio575856_track_types);

                trackBuilder.source = Playlist.PlaylistMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A fresh start while the manager is busy works out expandability again; a recreated
            // activity keeps the value restored from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio575856_track_types,
                        R.array.Audio575856_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio575856_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        @SuppressWarnings("deprecation")
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means there is no toolbar text colour yet, so the colours come from the toolbar
        // theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the max age in milliseconds.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void requestLoad(long maxAge)
    {
        Intent intent = new Intent(
                "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.action.LOAD",
                null, this, Audio575856_PlaylistManager.class);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME",
                "Audio575856_playlist.json");
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Request codes 1 to 3 are the sound types from the context menu; a granted first result sets
     * the pending track as ringtone, notification or alarm sound. Both pending fields are cleared
     * afterwards whatever the code, including unrelated codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so both a null uri and the last
     * failed stream skip the network request.
     */
    private boolean isNewHtml(String htm)
    {
        return (htm != null && !htm.equals(lastBadHtml));
    }

    /**
     * Needs the bound cache service to map the name to a cache path; any missing piece or an
     * absent file gives false.
     */
    private boolean isCached(String path)
    {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing the
     * dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of the sound chain. The pending fields are set first because the rationale
     * dialog and the permission prompt both finish later, through their listeners or
     * onRequestPermissionsResult. When storage permission is already granted, the sound is set at
     * once and the fields are reset here.
     */
    private void setAsWithStoragePermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses pendingRequestCode, which is still set because only
                                        // the negative and cancel paths clear it.
                                        ActivityCompat.requestPermissions(Audio575856
                                                        .this,
                                                new String[]
                                                        {
                                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                                        },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]
                    {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    },
                    requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
        // matching onRequestPermissionsResult.
        switch (requestCode)
        {
            case 1:
            {
                setAsSound(itemIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsSound(itemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsSound(itemIndex,
                        RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step of the sound chain when the app may not write system settings. OK opens the
     * system's manage-write-settings screen for this package with request code 50, and
     * onActivityResult then checks the permission again and carries on. Cancel or the negative
     * button clears the pending fields.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.Torravel.DjLaguDayakHaning"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 is the indeterminate progress dialog shown
     * while metadata loads. The inflated info view is kept in trackInfoView because
     * onPrepareDialog and onSaveInstanceState look up its rows and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track Info
            {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        ).
                        create();
                return dialog;
            }
            case 3: // Getting track info dialog
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one. With no task running, the dialog is
                        // only dismissed.
                        if (metadataLoader != null)
                        {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, and when managed dialogs are restored after recreation. For dialog
     * 2 it fills the rows from the trackInfo fields. For dialog 3 it starts the metadata fetch for
     * pendingItem, so a restored progress dialog restarts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                        trackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text,
                        trackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text,
                        trackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // Only a shown description row triggers the scroll restore.
                if (showTrackInfoRow(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription))
                {
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the view has laid out its new text.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams query their stream metadata over the network, unless the uri failed
                // last time; in that case the dialog goes straight to empty metadata.
                if (item.type.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamMetadataTask.DialogListener callback = new StreamMetadataTask.DialogListener()
                        {
                            @Override
                            public void onResult(StreamMetadata result)
                            {
                                showTrackInfoFor(item, result);
                            }

                            @Override
                            public void onError(String uri, int code)
                            {
                                // Only request failures and bad pages are remembered; other error
                                // codes allow a retry next time.
                                if (code == StreamMetadataTask.REQUEST_FAILED || code == StreamMetadataTask.BAD_PAGE)
                                {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        metadataLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoFor(item, StreamMetadata.empty());
                    return;
                }

                // Non-live items use one callback for two loaders: assets get an AssetMetadataTask
                // over a descriptor opened from the assets, and other items get a FileMetadataTask
                // over the uri.
                pendingItem = item;
                StreamMetadataTask.DialogListener callback = new StreamMetadataTask.DialogListener()
                {
                    @Override
                    public void onResult(StreamMetadata result)
                    {
                        showTrackInfoFor(item, result);
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    metadataLoader = task;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder.
                        // Folder music and uri a.mp3 give music/a.mp3, while an empty or null
                        // folder gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still shows title and
                        // description, through an empty metadata result posted to the main thread.
                        e.printStackTrace();
                        metadataLoader = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfoFor(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(callback);
                metadataLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, as after a cancel, the progress dialog is removed on a later
            // main-thread turn, after the current show call returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Shows a row of the track info dialog if the value is set, hides it otherwise.
    // Returns true if the text view of the row was filled in.
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String value)
    {
        // Assumes trackInfoView is set; onPrepareDialog checks it before calling.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
            }
        }
        else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
                line.setVisibility(View.GONE);
            }
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Fills the fields that onPrepareDialog shows for dialog 2. Metadata counts as absent when it
     * is null or the StreamMetadata.empty() instance itself, a reference comparison. Album, artist
     * and year are always blanked here.
     */
    private void showTrackInfo(AudioItem item, StreamMetadata meta)
    {
        if (meta == null || meta == StreamMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String newline = System.getProperty("line.separator");

            String title = item.title;
            // Example: item title Track 1 and stream song Live Set give Track 1, two line
            // separators, then Live Set. An empty song title leaves just Track 1.
            trackInfoTitle = meta.getSongTitle().length() > 0 ? title + newline + newline +
                    meta.getSongTitle() : title;

            // A non-zero status reads as online. Listener counts and bitrate follow, one per
            // line.
            trackInfoShoutcast = getString(meta.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners,
                            meta.currentListeners, meta.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, meta.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, meta.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, meta.bitrate);
        }
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for every metadata fetch. The loader and pending item are cleared
     * immediately, on whatever thread the callback uses, and the dialog swap is posted to the main
     * thread.
     */
    private void showTrackInfoFor(final AudioItem item, final StreamMetadata meta)
    {
        metadataLoader = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Order matters: the progress dialog goes first, then the fields are filled
                    // and showingTrackInfo is set before showDialog(2), because onPrepareDialog
                    // fills the rows only while that flag is true.
                    removeDialog(3);
                    showTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play hands this screen's list to the service and requests its current
     * index, or 0 without a list, while pause and stop send the service's own actions. Previous
     * and next go to the service only when it is on this list; otherwise they move the local index
     * and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The list is handed over before the play intent is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Try to do it offline
                    if (playlist != null)
                    {
                        // Moving offline changes only the local index; no request reaches the
                        // service.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Try to do it offline
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change shows a toast naming the new mode.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only when needRefresh is set, and a refresh requested before the menu existed
     * starts animating now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left unhandled also reach the base class. These include the shuffle choices, and the
     * repeat choices when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is stored first, because expanding replaces the list and
                // refreshList scrolls back to the saved position.
                saveListState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers what the service reports as now playing, ignoring the
            // no_track placeholder, plus the uri of a current stream item. Without a service track
            // it describes the local current item. An empty result falls back to the station name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0 ?
                        getString(R.string.listening_to, StationNames.getName(this, stationId)) :
                        text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the persisted modes; repeat defaults to the off entry
     * for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subshuffle = shuffleMenu.getSubMenu();
            if (subshuffle != null)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem moff = subshuffle.findItem(currentMode ==
                        Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (moff != null)
                {
                    moff.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subrepeat = repeatMenu.getSubMenu();
            if (subrepeat != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem checkedItem = subrepeat.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first completely visible row as listIndex, or 0 when there is none, in this
     * activity's private preferences. It also stores the playlist's player state name and current
     * track. refreshList scrolls back to listIndex.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int lastVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                lastVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", lastVisibleItemPosition);

                    Playlist currentPlaylist = playlist;
                    if (currentPlaylist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is stored before this method
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once; later calls swap its playlist. After that, a requested auto
     * play or resume runs only if the service is stopped, or paused on another list.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter receives this activity three times, as its context and as both listeners.
        if (recyclerView.getAdapter() == null)
        {
            int layoutId = R.layout.audio_list_row_audio575856;

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a bound service, any auto play request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null)
        {
            return;
        }

        if (autoPlayTrack >= 0)
        {
            boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
            // Example: a service paused on another list gives shouldPlay true, while a service
            // paused on this list or already playing gives false. In that second case the auto
            // play request is dropped.
            boolean shouldPlay =
                    audioService.isStopped() ||
                            (audioService.isPaused() && !playlistIsCurrent);
            if (shouldPlay)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingResume)
        {
            boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
            boolean shouldPlay =
                    audioService.isStopped() ||
                            (audioService.isPaused() && !playlistIsCurrent);
            if (shouldPlay)
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }
        pendingResume = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds the playback service with its START action and player type 0, letting BIND_AUTO_CREATE
     * create it if needed. It then registers local receivers for playback state, ringtone results
     * and playlist manager results. Each receiver is registered only when its field is null, and
     * onStop unregisters and clears them, so registrations stay paired across start and stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Bind to service
            Intent startIntent = new Intent("com.Torravel.DjLaguDayakHaning.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torravel.DjLaguDayakHaning.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state at once, using whatever service reference survives from before;
        // the connection callback refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The pending item is saved only when set, and the dialog scroll position only while the info
     * dialog is showing with its view. The other trackInfo fields are saved regardless.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is stored each time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Teardown mirrors onStart. An expandable list is saved unless the manager is already saving
     * or expanding. The cache sync task is cancelled, the service is unbound and all three
     * receivers are unregistered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless a save is already running.
        if (playlistExpandable &&
                !Audio575856_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cleared views force fresh lookups after a restart, and clearing seekBar also ends
        // the progress loop.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static loaded-playlist slot, not through the
     * intent, before the SAVE request starts.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent(
                "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.action.SAVE",
                null, this, Audio575856_PlaylistManager.class);
        Audio575856_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME",
                "Audio575856_playlist.json");
        startService(intent);
    }

    /**
     * For expandable lists, the stored manager status decides what happens on return. EXPANDED
     * expands again from resources, and SAVED reloads the file if it is more than a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If this list of tracks is expandable,
        // determine if it is time to refresh it.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio575856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is older than a day.
                requestLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Expands the refresh item's action view. With no item yet, the request is remembered in
     * refreshPending instead.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Redraws the playback controls from the service. While the service is on this screen's list,
     * the seek bar is enabled, sized to the duration and moved to the position. The title is
     * refreshed if it is unset or shows no_track, and the progress loop restarts if playing.
     * Otherwise everything resets to 0:00, the no_track title and a disabled bar.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String strPosition;
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        strPosition = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        strPosition = "0:00";
                    }
                    setCurrentTime(strPosition);

                    int duration = audioService.getDuration();
                    strPosition = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(strPosition);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every refresh. Only user drags seek, and only while
                // the service is still on this list, but the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                // If we already have an active media player, pass
                                // progress along
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The button state follows the service's playing flag once the service is known to
                // be on this list.
                updateControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist is the same list as this screen's, as
     * judged by Playlist.isSameAs.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTime(String strPosition)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(strPosition);
        }
    }

    private void setTotalTime(String strDuration)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(strDuration);
        }
    }

    private void startBlink()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Needs the time view so it can make it visible again; otherwise the time could stay hidden
     * after the last tick.
     */
    private void stopBlink()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so this is always
     * true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as telephony; only a device reporting PHONE_TYPE_NONE is
     * treated as unable to use ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Return from the write-settings screen (request 50). If the grant is now present, the stored
     * sound type and row continue at the storage step; if not, the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 &&
                            pendingItemIndex != -1)
                    {
                        setAsWithStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step of the sound chain. It needs mounted external storage, a playlist and a valid
     * index. Live streams are refused with a toast, and so are ringtones on devices without
     * telephony. The work itself goes to SetRingtoneService with the item, the playlist folder and
     * the ringtone type.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // storage ok to use
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (selectedItem != null)
                {
                    if (selectedItem.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        boolean noTelephony = !hasTelephony();
                        if (noTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        Intent intent = new Intent(
                                Audio575856.this, SetRingtoneService.class);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            Toast.makeText(Audio575856.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Sets the local current index even without a service. When the adapter has an item at that
     * index and a service is bound, it hands the list over and sends a play request. If the
     * service is not bound, it is bound again with the play intent; if it is, the controls just
     * redraw.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play intent carries only the index; the list itself went over through
            // setPlaylist just before.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.Torravel.DjLaguDayakHaning.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            titleView = null; // Force the track title view to be looked up again

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /*
    * Load the playlist from its resources */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio575856_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileKey = "Audio575856/playlist_987199_245788_575856";
        builder.source = Playlist.PlaylistMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio575856_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio575856_track_files);
        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio575856_track_titles);
        expandIntent.putExtra(
                "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio575856_track_descriptions);
        expandIntent.putExtra(
                "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio575856_track_types);

        expandIntent.putExtra("com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.FILENAME",
                "Audio575856_playlist.json");

        expandIntent.putExtra(
                "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Acts only when both are non-null. A missing service list skips index alignment but still
        // hands the new list over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist p = audioService.getPlaylist();
            if (p != null)
            {
                Playlist.prepare();
                // Callers assign newPlaylist to playlist first, so this compares the service's
                // list with the new one. When they are equal, the index is left alone and only the
                // state is copied.
                if (!p.isEqualTo((Object) playlist))
                {
                    // A service list that is a different list altogether is left in place, and the
                    // method returns without handing anything over.
                    if (!p.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service list's index 3 holds X and the service plays X, so 3 is
                    // used. If the service plays Y instead, Y's position in the new list (say 5)
                    // is used, found by item and then by uri, and -1 leaves the index untouched.
                    int index = p.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(p.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state before the handover.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that checks the cache service's record for every row against the files on
     * disk and against what the service is playing, and returns whether any record changed. The
     * activity field must be set before execute, since doInBackground reads the playlist and both
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio575856 activity;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean result = false;
            Playlist p = activity.playlist;
            if (p != null && activity.cacheService != null)
            {
                // Both network settings are read once per pass.
                boolean streamCaching = NetworkUtils.isCacheEnabled();
                boolean streamAutoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean syncCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty placeholder item is the
                    // comparison target, and syncCurrent skips the current-track updates below.
                    AudioItem currentItem = !syncCurrent ?
                            AudioItem.empty() :
                            activity.audioService.getCurrentItem();

                    String url;
                    CacheItem.CacheState state;

                    int count = activity.playlist.size();
                    boolean found = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isKnown(url))
                            {
                                CacheItem info = activity.cacheService.getCacheItem(url);
                                // A record flagged downloaded whose file is gone, or checked while
                                // stream caching is off, loses the flag. A DOWNLOADED state
                                // without the flag gains it if the file exists, and falls back to
                                // NONE if not.
                                if (info.downloaded)
                                {
                                    boolean cached = streamCaching && activity.isCached(info.fileName);
                                    if (!cached)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        found = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = streamCaching && activity.isCached(info.fileName);
                                    if (cached)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }

                                state = info.state;
                                // With auto download on, queued downloadable non-live items are
                                // requested again. A PLAYING or STREAMING mark on any row other
                                // than the service's current one becomes STOPPED.
                                if (streamAutoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!syncCurrent || !isCurrent)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        found = true;
                                    }
                                }
                            }
                            // The service's current row is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped service leaves it alone.
                            if (syncCurrent && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    found = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                    result = found;
                }
                else
                {
                    // Without a playback service, only the file checks run.
                    String url;

                    int count = activity.playlist.size();
                    boolean found = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            url = item.uri;
                            if (activity.cacheService.isKnown(url))
                            {
                                CacheItem info = activity.cacheService.getCacheItem(url);
                                if (info.downloaded)
                                {
                                    boolean cached = streamCaching && activity.isCached(info.fileName);
                                    if (!cached)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        found = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cached = streamCaching && activity.isCached(info.fileName);
                                    if (cached)
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    found = true;
                                }
                            }
                        }
                    }
                    result = found;
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Rows are redrawn only after a pass that changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives playback broadcasts from the service. Everything is ignored unless the service is
     * on this screen's list, so another list's playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.Torravel.DjLaguDayakHaning.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra(
                        "com.Torravel.DjLaguDayakHaning.extra.STATE");
                intent.getIntExtra("com.Torravel.DjLaguDayakHaning.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the state extra has
                // to be one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    // Preparing shows the pause button and resets the time. Playing does a full
                    // refresh that restarts the progress loop. Paused shows play and blinks the
                    // time. Stopped resets the bar and clears a real title to empty, keeping the
                    // no_track text.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updateControls(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                    {
                        updateControls(false);
                        startBlink();
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Any state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra, 0 when absent, moves the bar and the time text
                // together.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.Torravel.DjLaguDayakHaning.extra.SEEK_POSITION", 0);
                    int progress = position;
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.Torravel.DjLaguDayakHaning.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty one is blanked while the service is
                // stopped, unless the current title is no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.Torravel.DjLaguDayakHaning.broadcast.ERROR".equals(action))
            {
                // Only a non-null message replaces the title.
                String errorMessage = intent.getStringExtra(
                        "com.Torravel.DjLaguDayakHaning.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Torravel.DjLaguDayakHaning.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Torravel.DjLaguDayakHaning.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Label for the sound-type toasts; any type other than the three RingtoneManager constants
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Takes the playlist manager's results. Loaded and expanded lists replace the local one, take
     * the persisted modes, are synced to the service and redrawn. A failed load starts an
     * expansion from resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed against the old list before it is replaced: true when the service has
                // no list or the same list as this screen.
                boolean alignCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio575856_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // alignCurrent below hands the list over again when the service had no list or
                    // had the old one.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    // A loaded list is written straight back to the file; expandPlaylist already
                    // asks the manager to save an expanded one.
                    savePlaylistToFile();

                    if (alignCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean alignCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio575856_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    if (alignCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a list was obtained.
                stopRefreshAnimation();
            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {

            }
            else if ("com.Torravel.DjLaguDayakHaning.Audio575856.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String playlistModuleStatusName = intent.getStringExtra(
                        "com.Torravel.DjLaguDayakHaning.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                if (playlistModuleStatusName != null)
                {
                    PlaylistStatus playlistModuleStatus =
                            PlaylistStatus.valueOf(playlistModuleStatusName);
                    switch (playlistModuleStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            // Nothing shown now
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The persisted REPEAT_MODE wins, with OFF when unset. The list and service fallbacks apply
     * only if no preferences object is returned. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getSettings();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        if (mode == null)
        {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getSettings();
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        if (mode == null)
        {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Named preferences file for the playback modes, separate from the getPreferences file used
     * for the list position.
     */
    private SharedPreferences getSettings()
    {
        return getSharedPreferences(
                "com.Torravel.DjLaguDayakHaning.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and persists the mode
     * with a synchronous commit, then shows the message. Menu choices pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save it
        SharedPreferences prefs = getSettings();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The local list is reshuffled whenever shuffle is turned on. The service's list gets a second
     * shuffle only when hasSameOrder reports it different from this screen's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from this screen's
                // list, or when this screen has none.
                boolean needReshuffle = playlist == null || !p.hasSameOrder(playlist);
                if (needReshuffle)
                {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save it
        SharedPreferences prefs = getSettings();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One toast is reused, so a new message replaces the text of one still on screen instead of
     * queuing behind it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon with the active colour. SEQUENTIAL, and any other
     * mode, restores the plain shuffle icon with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Indicate shuffle is enabled
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // Indicate repeat is enabled
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A background colour other than -1 is remembered and painted behind the music controls; the
     * text colour then drives applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Resolves the colours and tints the controls. With textColor -1, the active colour becomes
     * the toolbar theme's primary colour when that theme attribute resolves, and otherwise stays
     * as it was; any other value is used directly. The inactive colour starts equal to the active
     * one and becomes the theme's secondary colour for it when the attribute resolves. Transport
     * buttons and texts get the active colour, and the shuffle and repeat indicators the inactive
     * one.
     */
    private void applyThemeColor(int textColor)
    {
        int primaryColor = -1;
        if (textColor == -1)
        {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));

                activeColor = primaryColor;
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId),
                    activeColor);
        }

        ImageView iv;
        TextView tv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeColor);
        }
    }

    private void updateControls(boolean playing)
    {
        // Pause can only show while the service is playing this screen's list; otherwise play
        // shows. The two buttons are always set opposite to each other, and each is fetched
        // lazily.
        playing = playing && isPlayingPlaylist();

        ImageButton button = playButton;
        if (button == null)
        {
            button = playButton = (ImageButton) findViewById(R.id.play);
        }

        if (button != null)
        {
            if (playing)
            {
                button.setVisibility(View.GONE);
            }
            else
            {
                button.setVisibility(View.VISIBLE);
            }
        }

        button = pauseButton;
        if (button == null)
        {
            button = pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (button != null)
        {
            if (playing)
            {
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Cancels any running metadata fetch and drops the item and service references; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataLoader != null)
        {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }
}
