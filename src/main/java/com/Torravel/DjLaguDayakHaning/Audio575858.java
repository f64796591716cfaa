/*
 * Screen for a single playlist. It asks a playlist manager service to load the saved list, or to
 * build it from resource arrays, and shows the list it broadcasts back; when the screen stops, it
 * hands the list back to be saved. Playback runs in a bound AudioService, and the controls, seek
 * bar and row markers follow that service only while it plays this same list. Track info is
 * fetched by an async task while a progress dialog shows, then displayed in a second dialog
 * through one reused view. A row can be set as ringtone, notification or alarm sound once the
 * settings-write and storage permissions are granted.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Dialog;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen of the playlist "DJ Mix 15": its tracks come from its resource arrays through
 * Audio575858_PlaylistManager, AudioService plays them, and a track's info is looked up with the
 * four Audio575858 helpers.
 */
public class Audio575858 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
    private static final String APP = "com.Torravel.DjLaguDayakHaning.";
    /**
     * Prefix of the extra keys that the playlist manager reads, such as FILENAME and
     * MAX_AGE_MILLISECS.
     */
    private static final String MANAGER_EXTRA = APP + "PlaylistManager.extra.";
    /**
     * The file the list is saved to on stop and loaded from on create and restart.
     */
    private static final String PLAYLIST_FILE = "Audio575858_playlist.json";
    /** The shuffle and repeat modes, shared by every screen. */
    private static final String SETTINGS = APP + "AudioActivity";
    /** Request code of the system page that allows writing the settings. */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    // The info of the track asked about, written by the helpers and shown in dialog 2.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * True from the moment dialog 2 opens until its OK or cancel. It is saved in the instance
     * state, so a recreated screen rebuilds the dialog's texts.
     */
    boolean showingTrackInfo;
    /** A stream whose server gave no status; it is not asked again. */
    String lastFailedUrl;
    /**
     * Set when track info is chosen from a row's menu, read when dialog 3 is prepared, and cleared
     * by endTrackInfoListener.
     */
    private AudioItem pendingItem;
    /**
     * Kept so that cancelling dialog 3, or destroying the screen, can cancel the lookup that is
     * running.
     */
    private MetadataTask metadataTask;
    /**
     * Inflated once in onCreate and reused as dialog 2's content, so its texts can be written
     * before the dialog exists.
     */
    private View trackInfoView;

    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private final AudioServiceReceiver audioReceiver = new AudioServiceReceiver();
    private final PlaylistManagerReceiver playlistReceiver = new PlaylistManagerReceiver();
    /**
     * Null until the connection reports the service and again after a disconnect; every use checks
     * for null or goes through isPlayingPlaylist.
     */
    private AudioService audioService;
    /**
     * Null until the playlist manager first answers with a list.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /** A refresh started before the options menu existed; its spinner starts with the menu. */
    private boolean refreshPending;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    /** The menu group (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission. */
    private int pendingRequestCode = -1;
    /**
     * -1 means no row is waiting for a permission.
     */
    private int pendingItemIndex = -1;

    private final ServiceConnection playbackConnection = new ServiceConnection()
    {
        /**
         * A service that already plays this list keeps it: the screen takes the service's copy,
         * which knows the current track.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service, and get() returns the service object
            // itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                playlist = audioService.getPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
            // Refreshes whether or not the lists match, so the controls show the "no track" state
            // while the service plays something else.
            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // With the field cleared, isPlayingPlaylist is false and the controls fall back to the
            // idle state.
            audioService = null;
        }
    };

    /** Moves the seek bar and the time once a second while this list plays. */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable stops rescheduling itself once the track stops playing or the service
            // switches lists; refreshPlaybackUi posts it again when playback resumes.
            if (isPlayingPlaylist() && audioService.isPlaying())
            {
                showPosition(audioService.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Blinks the current time while the track is paused. */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            View time = findViewById(R.id.time_current);
            // Each tick flips the current time between shown and hidden; refreshPlaybackUi makes
            // it visible again when the blinking stops.
            time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate already calls setContentView, so every findViewById below finds the
        // audio_main layout.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio575858_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music controls now, before onPostCreate colours them through
        // onToolbarSwatchReady.
        controls.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated layout keeps its own root id instead of taking one from the
        // stub.
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        // All six controls go to the one onClick, which tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
        {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Only the user's drags seek; the screen's own setProgress calls come with false.
                if (fromUser && isPlayingPlaylist())
                {
                    // The seek runs only while the service plays this list, so dragging while
                    // another list plays has no effect.
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the recycler skip relayout when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a list; showPlaylist hands it one when the manager answers.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio575858));

        // This screen's info has a genre and a location where the others show a year and a
        // description, so those rows are relabelled.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
        ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.location);
        if (savedInstanceState != null && savedInstanceState.getBoolean("ShowingTrackInfo"))
        {
            // The info dialog comes back with the screen: its texts come back too.
            showingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackTitle");
            trackArtist = savedInstanceState.getString("TrackArtist");
            trackAlbum = savedInstanceState.getString("TrackAlbum");
            trackGenre = savedInstanceState.getString("TrackGenre");
            trackComment = savedInstanceState.getString("TrackComment");
            trackLocation = savedInstanceState.getString("TrackLocation");
            // Fills the reused view; the dialog itself is reopened by the platform's
            // managed-dialog restore, which works because showDialog was used.
            showInfoText();
        }

        // The saved list is taken if it is less than a day old; else the manager expands the
        // arrays again (PLAYLIST_NOT_LOADED).
        requestLoad();
        // Pressing the volume keys on this screen changes the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running. The connection answers later,
        // which is why onServiceConnected refreshes the controls again.
        bindService(new Intent(this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);

        IntentFilter audioFilter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
        audioFilter.addAction(APP + "broadcast.POSITION_CHANGED");
        audioFilter.addAction(APP + "broadcast.ERROR");
        broadcastManager.registerReceiver(audioReceiver, audioFilter);

        // The manager's actions carry its own prefix, which PlaylistManagerReceiver removes again
        // before comparing them.
        String prefix = Audio575858_PlaylistManager.getPrefix();
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(prefix + "broadcast.ERROR");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        // Shows the state known right now; the service connection and the broadcasts bring later
        // changes.
        refreshPlaybackUi();
    }

    /** The list is loaded again: the one saved when the screen stopped, unless it is stale. */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A restart only reloads; onCreate is not run again, so without this the list would stay
        // as it was when the screen stopped.
        requestLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The flag is always stored, but the texts only when the dialog is open; onCreate reads
        // them only when the flag is true.
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            state.putString("TrackTitle", trackTitle);
            state.putString("TrackArtist", trackArtist);
            state.putString("TrackAlbum", trackAlbum);
            state.putString("TrackGenre", trackGenre);
            state.putString("TrackComment", trackComment);
            state.putString("TrackLocation", trackLocation);
        }
    }

    /** Saves the list, unless the manager is saving it already or still expanding it. */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlist != null && !Audio575858_PlaylistManager.isSavingOrExpanding(this))
        {
            // The manager saves whatever list is current, so this screen's list is made current
            // before the SAVE request goes out.
            Audio575858_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(Audio575858_PlaylistManager.getPrefix() + "action.SAVE", null, this,
                    Audio575858_PlaylistManager.class).putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE));
        }
        // Unbinding and unregistering stop service callbacks and broadcasts from reaching a screen
        // that is no longer visible.
        unbindService(playbackConnection);
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
        handler.removeCallbacks(progressRunnable);
        blinkTimer.stop();
        // Also clears refreshPending, so a menu created later does not start a spinner for an
        // expansion this screen no longer follows.
        stopRefreshAnimation();
    }

    /** A lookup still running would show its dialog on a screen that is gone. */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
        }
        endTrackInfoListener();
        super.onDestroy();
    }

    private void requestLoad()
    {
        // createLoadIntent names the file to load; the one-day age limit is added here.
        startService(Audio575858_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE)
                .putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
    }

    /** Has the manager build the list from the resource arrays (and their playlist links), then save it. */
    private void expandPlaylist()
    {
        // An empty list carrying only its key and the screen's class name as id becomes current;
        // the EXPAND request that follows fills it from the arrays.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
        seed.fileKey = "Audio575858/playlist_987199_245788_575858";
        seed.id = getClass().getName();
        Audio575858_PlaylistManager.setCurrentPlaylist(seed.build());
        // The four arrays give, for each track, its file, title, description and type. FILENAME
        // with SAVE_AFTER_EXPANDING makes the manager save the result without waiting for onStop.
        startService(new Intent(Audio575858_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
                Audio575858_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio575858_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio575858_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio575858_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio575858_track_types)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or ERROR.
        startRefreshAnimation();
    }

    /**
     * Shows the list the manager loaded or expanded, in the stored modes. A service that plays
     * this list goes on with the new copy, on the track it plays.
     */
    private void showPlaylist(Playlist loaded)
    {
        // The stored modes always override the modes the loaded list carries, so every screen
        // follows the shared settings.
        loaded.repeatMode = getRepeatMode();
        loaded.shuffleMode = getShuffleMode();
        if (audioService != null && loaded.isSameAs(audioService.getPlaylist()))
        {
            // indexOf gives -1 when the track now playing is not in the new copy; the copy then
            // keeps its own current index.
            int index = loaded.indexOf(audioService.getCurrentItem());
            if (index != -1)
            {
                loaded.setCurrentIndex(index);
            }
            // The copy takes the service's state before the service adopts it, so it does not
            // replace a playing list with an idle one.
            loaded.playerState = audioService.getState();
            audioService.setPlaylist(loaded);
        }
        playlist = loaded;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        refreshPlaybackUi();
    }

    /** Answers of the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action registered for this receiver starts with the manager's prefix, so the
            // cut always leaves, for example, "broadcast.ERROR".
            String action = intent.getAction().substring(Audio575858_PlaylistManager.getPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved (no file, or it was older than a day), so the list is
                // built from the resource arrays instead.
                expandPlaylist();
                return;
            }
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both show the manager's current list; after an
            // error the screen keeps the list it had.
            if (!"broadcast.ERROR".equals(action) && Audio575858_PlaylistManager.getCurrentPlaylist() != null)
            {
                showPlaylist(Audio575858_PlaylistManager.getCurrentPlaylist());
            }
            // An expansion ends here, done or failed.
            if (!"broadcast.PLAYLIST_LOADED".equals(action))
            {
                stopRefreshAnimation();
            }
        }
    }

    /** The service's reports, as long as it plays this list. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reports about a different list, or arriving while unbound, leave this screen's
            // controls unchanged.
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ((APP + "broadcast.POSITION_CHANGED").equals(intent.getAction()))
            {
                // A position report only moves the seek bar and the time; a missing extra reads as
                // 0.
                showPosition(intent.getIntExtra(APP + "extra.SEEK_POSITION", 0));
                return;
            }
            // The refresh comes first because it rewrites the title, which the error message then
            // replaces.
            refreshPlaybackUi();
            if ((APP + "broadcast.ERROR").equals(intent.getAction()))
            {
                setText(R.id.track_title, intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // Both sides must exist, and the service's list must be the same as this one, before the
        // screen drives or reflects playback.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows what the service does with this list: the track's title, times and position, play or
     * pause, the blinking time while paused, and the rows' markers. Another list, or none, shows
     * no track.
     */
    private void refreshPlaybackUi()
    {
        boolean ours = isPlayingPlaylist();
        boolean hasTrack = ours && audioService.hasTrack();
        // Preparing counts as playing, so the pause button is shown while a track is still
        // buffering.
        boolean playing = ours && (audioService.isPlaying() || audioService.isPreparing());
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // Shows the service's now-playing text unless it is stopped or plays another list, in
        // which case the "no track" text appears.
        setText(R.id.track_title, ours && !audioService.isStopped() ? audioService.getNowPlayingText() : getString(R.string.no_track));
        seekBar.setEnabled(ours);
        // With no track the bar's maximum and position are both 0 and the total time reads as
        // zero.
        seekBar.setMax(hasTrack ? audioService.getDuration() : 0);
        showPosition(hasTrack ? audioService.getCurrentPosition() : 0);
        setText(R.id.time_total, TimeFormat.format(hasTrack ? audioService.getDuration() : 0));

        // The pending tick is removed first, so repeated refreshes never leave two copies of the
        // runnable counting.
        handler.removeCallbacks(progressRunnable);
        if (hasTrack && audioService.isPlaying())
        {
            handler.postDelayed(progressRunnable, 1000);
        }
        if (hasTrack && audioService.isPaused())
        {
            blinkTimer.start();
        }
        else
        {
            blinkTimer.stop();
            // The time is made visible again, since the blink may have stopped while it was
            // hidden.
            findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        }
        // The adapter draws the rows' playing markers from the list, so the rows are redrawn
        // whenever the state changes.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void showPosition(int millis)
    {
        // Changes made here reach onProgressChanged with fromUser false, so they never seek.
        seekBar.setProgress(millis);
        setText(R.id.time_current, TimeFormat.format(millis));
    }

    private void setText(int id, String text)
    {
        ((TextView) findViewById(id)).setText(text);
    }

    /** Hands this list to the service and plays the track at index (-1: the first). */
    private void playTrack(int index)
    {
        // Without a bound service or a loaded list, the tap does nothing.
        if (audioService != null && playlist != null)
        {
            // The service is given this screen's list first, so the index in the intent refers to
            // it.
            audioService.setPlaylist(playlist);
            // The start position and auto-resume are reset before every play request from this
            // screen.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // The play action comes from the service and the index goes as an extra; -1 leaves the
            // choice to the service.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(APP + "extra.TRACK_INDEX", index));
        }
    }

    private void sendToService(String action)
    {
        if (audioService != null)
        {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as one the adapter reports for no row, starts nothing.
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play resumes at the list's current index, so it continues from the row last selected
            // or played.
            playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
        }
        else if (id == R.id.pause && audioService != null)
        {
            sendToService(audioService.getPauseAction());
        }
        else if ((id == R.id.prev || id == R.id.next) && isPlayingPlaylist())
        {
            // While this list plays, the service changes the track and the screen follows through
            // its broadcasts.
            sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
        }
        else if ((id == R.id.prev || id == R.id.next) && playlist != null)
        {
            // While another list plays, only this list's selection moves.
            if (id == R.id.prev)
            {
                playlist.previous();
            }
            else
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            // The selection has moved, so the rows are redrawn to show it.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // A tap toggles: on is true when shuffle is currently off, and the setting flips to
            // the other mode.
            boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private SharedPreferences getSettings()
    {
        // One private file for every screen, so a mode set here also applies to the other
        // playlists.
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Falls back to OFF when nothing is stored; a stored name must be one of the enum's
        // constants, as valueOf throws otherwise.
        return Playlist.RepeatMode.valueOf(getSettings().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The key is PLAYLIST_MODE, and SEQUENTIAL is used when nothing is stored.
        return Playlist.ShuffleMode.valueOf(getSettings().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /** Applies the mode to this list and stores it; a message (from the indicator) is toasted. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        // commit writes synchronously, so updateIndicators and any read right after see the new
        // mode.
        getSettings().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateIndicators();
        showToast(message);
    }

    /** Turning shuffle on shuffles this list again. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The order is reshuffled each time SHUFFLE is chosen, even when shuffle was
                // already on.
                playlist.shuffle();
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        getSettings().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateIndicators();
        showToast(message);
    }

    /** One toast for the indicators, so quick taps replace its text instead of queueing. */
    private void showToast(String message)
    {
        // The menu items pass null, so choosing a mode from the menu shows no toast.
        if (message != null)
        {
            if (toast == null)
            {
                // Created with empty text once, then reused with new text on every call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /** A mode that is on is drawn in the active colour; repeating one track has its own icon. */
    private void updateIndicators()
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SRC_IN tints the icon in a single colour: the active colour for SHUFFLE, the inactive
        // one for SEQUENTIAL.
        shuffle.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        Playlist.RepeatMode mode = getRepeatMode();
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat
        // icon and differ only in colour.
        repeat.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(mode != Playlist.RepeatMode.OFF ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The controls take the toolbar theme's text colours (or the swatch's text colour): active for
     * the texts and the modes that are on, inactive for the modes that are off.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // The colours are read from a context themed with the toolbar's theme, so the controls
        // match the toolbar rather than the screen.
        Context toolbar = ThemeUtils.getThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme));
        // -1 means no swatch colour, which is what the base onPostCreate passes, so the toolbar's
        // primary text colour is used.
        activeColor = textColor != -1 ? textColor : ThemeUtils.getPrimaryColor(toolbar);
        // The inactive colour is derived from the toolbar theme and the chosen active colour.
        inactiveColor = ThemeUtils.getSecondaryColor(toolbar, activeColor);
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total})
        {
            ((TextView) findViewById(id)).setTextColor(activeColor);
        }
        // Redraws the mode icons now that the colours are known; before this both colours are 0.
        updateIndicators();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The shared menu's "go to current track" item has no use on this screen.
        menu.removeItem(R.id.goto_current_track);
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending)
        {
            // An expansion started before the menu existed gets its spinner now that refreshItem
            // has been found.
            startRefreshAnimation();
        }
        // Ends with the base activity's menu step, whose answer keeps the menu shown.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** The submenus check the stored modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.RepeatMode repeat = getRepeatMode();
        // The submenus are rebuilt from the stored settings each time they open, so they match
        // changes made through the indicators.
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        menu.findItem(repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.share:
                // Shares the service's track while this list plays one, otherwise the list's
                // selected track. Without a list it passes null, which shares the app's name.
                shareTrack(isPlayingPlaylist() && audioService.hasTrack() ? audioService.getCurrentItem()
                        : playlist != null ? playlist.getCurrentItem() : null);
                return true;
            case R.id.refresh:
                // Refresh always rebuilds from the resource arrays, whatever the age of the saved
                // file.
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.stop:
                if (audioService != null)
                {
                    // A stop is sent to whichever list the service plays, not only this one.
                    sendToService(audioService.getStopAction());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Until the menu exists, the spinner waits for it. */
    private void startRefreshAnimation()
    {
        // The spinner is expanded at once when the menu exists; otherwise the request is
        // remembered until onCreateOptionsMenu.
        refreshPending = refreshItem == null;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshAnimation()
    {
        refreshPending = false;
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    /** "Listening to" the track (and a web track's address), or to the app without one. */
    private void shareTrack(AudioItem item)
    {
        // For example, a stream "Radio" at some address shares "Radio" followed by a space and the
        // address, while a file shares only its title.
        String text = item == null ? StationNames.getName(this, StationNames.getStationId(this))
                : item.isStream() ? item.title + " " + item.uri : item.title;
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text)));
    }

    /**
     * The row's menu: its group is the action (6 track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound, 4 share), its id the row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Without a list or an item at that position, the menu gets no entries.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The ringtone entry appears only where hasTelephony reports a phone.
            if (hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position that onCreateContextMenu put there.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null)
        {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId())
        {
            case 1:
            case 2:
            case 3:
                // Writing the settings is allowed first, then the storage permission is asked.
                if (canWriteSettings())
                {
                    setAsWithStoragePermission(menuItem.getGroupId(), position);
                }
                else
                {
                    requestWriteSettings(menuItem.getGroupId(), position);
                }
                return true;
            case 4:
                shareTrack(item);
                return true;
            case 6:
                // Dialog 3 shows while onPrepareDialog looks the track's info up.
                pendingItem = item;
                // The managed progress dialog makes onPrepareDialog run, and that is where the
                // lookup for pendingItem starts.
                showDialog(3);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so the ringtone entry is shown in that
        // case.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing system settings needs no grant from the user.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Asks the user to allow it on the system page; onActivityResult goes on from there. */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        // The group and row are kept so that onActivityResult can continue once the user returns
        // from the settings page.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        new AlertDialog.Builder(this).setMessage(R.string.write_settings_permission_request)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Opens the system page where the user can let this package modify system
                        // settings.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getPackageName())), WRITE_SETTINGS_REQUEST);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The page's result code is ignored; the permission is checked again. A pendingRequestCode
        // of -1, as in a recreated screen, means nothing is waiting.
        if (requestCode == WRITE_SETTINGS_REQUEST && canWriteSettings() && pendingRequestCode != -1)
        {
            setAsWithStoragePermission(pendingRequestCode, pendingItemIndex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The menu group is the permission's request code. */
    private void setAsWithStoragePermission(int requestCode, int itemIndex)
    {
        // Stored again because the permission answer arrives later, in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The menu group, 1 to 3, is used as the request code, so the answer tells which sound
            // to set.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        setAsSound(itemIndex, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the codes 1 to 3 belong here, and only a grant proceeds, using the row stored
        // before the request.
        if (requestCode >= 1 && requestCode <= 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            setAsSound(pendingItemIndex, requestCode);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** SetRingtoneService installs the track; a live stream and a missing storage are refused. */
    private void setAsSound(int itemIndex, int group)
    {
        // Cleared before the work, so a later activity result cannot repeat a request already
        // handled.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        AudioItem item = playlist.getItem(itemIndex);
        // Group 1 names the ringtone, 2 the notification sound, and anything else the alarm sound;
        // the same mapping chooses the RingtoneManager type below.
        String sound = getString(group == 1 ? R.string.ringtone : group == 2 ? R.string.notification_sound : R.string.alarm_sound);
        // Storage is checked before the track type, so without mounted storage even a live stream
        // gets the storage message.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, sound), Toast.LENGTH_LONG).show();
        }
        else if (item.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, sound), Toast.LENGTH_LONG).show();
        }
        else
        {
            // The service receives the item, the list's folder and the ringtone type, and does the
            // copying itself.
            startService(new Intent(this, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, group == 1 ? RingtoneManager.TYPE_RINGTONE
                            : group == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM));
        }
    }

    /** Dialog 2 shows a track's info, dialog 3 is the progress while it is looked up. */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // The builder runs only when the managed dialog is first created, so it always shows
            // the one trackInfoView that showInfoText keeps up to date.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on OK and on cancel keeps a closed dialog from
                            // being restored when the screen is recreated.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == 3)
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (metadataTask != null)
                    {
                        // Cancelling the progress dialog cancels the lookup and clears the pending
                        // state, so a result arriving later finds nothing to show.
                        metadataTask.cancel(true);
                    }
                    endTrackInfoListener();
                    // The dialog is dropped rather than kept, so the next lookup starts with a new
                    // progress dialog.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Showing dialog 3 starts the lookup of the pending track: a live stream's status (unless its
     * server gave none before), else the tags of the asset or file. A lookup lost with an earlier
     * screen leaves no pending track: the failure is told.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // This runs on every showDialog(3), including when the platform reopens the dialog for a
        // recreated screen.
        super.onPrepareDialog(id, dialog);
        if (id != 3)
        {
            return;
        }
        AudioItem item = pendingItem;
        if (item == null)
        {
            // Posted rather than run here, so it executes after the dialog has finished preparing.
            handler.post(new Audio575858UnableToGetInfoRunnable(this));
        }
        else if (item.type.isLive() && item.uri.equals(lastFailedUrl))
        {
            // Goes straight to the result with empty metadata, which leaves the comment row empty
            // and shows only the title and the address.
            audioComplete(item, StreamMetadata.empty());
        }
        else if (item.type.isLive())
        {
            StreamMetadataTask task = new StreamMetadataTask(new Audio575858DownloadListener(this, item));
            // The task is stored before it starts, so cancelling dialog 3 can reach it at any
            // time.
            metadataTask = task;
            task.execute(item.uri);
        }
        else if (item.isAsset())
        {
            AssetMetadataTask task = new AssetMetadataTask(new Audio575858TrackInfoCallback(this, item));
            metadataTask = task;
            try
            {
                // The asset path is the list's folder, a slash and the item's uri;
                // AssetMetadataTask closes the descriptor it opens.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            }
            catch (IOException e)
            {
                // An asset that cannot be opened shows what the list knows of it.
                handler.post(new Audio575858RefreshRunnable(this, item));
            }
        }
        else
        {
            // Neither a stream nor an asset, so the uri is read as a file path by
            // FileMetadataTask.
            FileMetadataTask task = new FileMetadataTask(new Audio575858TrackInfoCallback(this, item));
            metadataTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * A stream's status, from Audio575858DownloadListener: the song under the title, the station's
     * figures as its comment. Dialog 2 is posted, as this may run while dialog 3 is prepared.
     */
    void audioComplete(final AudioItem item, final StreamMetadata metadata)
    {
        // The pending state is cleared at once, before the posted dialog change runs.
        endTrackInfoListener();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                // For example, "Station" with the song "Tune" becomes "Station", a blank line,
                // then "Tune"; an empty song title leaves just "Station".
                trackTitle = metadata.getSongTitle().length() > 0 ? item.title + "\n\n" + metadata.getSongTitle() : item.title;
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                // The identity check against the empty instance leaves the comment empty.
                // Otherwise a non-zero status reads online, and the listener counts and bitrate
                // follow on separate lines.
                trackComment = metadata == StreamMetadata.empty() ? ""
                        : getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + "\n"
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + "\n"
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + "\n"
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                trackLocation = item.uri;
                // The texts are written before the flag is set and the dialog is shown, so dialog
                // 2 never shows the previous track's values.
                showInfoText();
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /** The lookup is over: nothing is pending any more. */
    void endTrackInfoListener()
    {
        // Dropping the task reference also means a later cancel from dialog 3 has nothing to
        // cancel.
        metadataTask = null;
        pendingItem = null;
    }

    /** A new track's info is shown from its top. */
    void prepareTrackInfoDialog()
    {
        // The view is reused between tracks, so without this a new track would open where the
        // previous one was scrolled.
        trackInfoView.scrollTo(0, 0);
    }

    /** Writes the track's info into dialog 2's view; a row without a value is hidden. */
    void showInfoText()
    {
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle != null && trackTitle.length() > 0
                ? trackTitle : getString(R.string.track_has_no_title));
        showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        // The year row carries the genre, matching the heading relabelled in onCreate.
        showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackGenre);
        // The shoutcast row carries the comment, which holds a stream's status lines.
        showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
        // The description row carries the location, which for a stream is its address.
        showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackLocation);
    }

    private void showInfoRow(int headingId, int lineId, int textId, String value)
    {
        // A null or empty value hides the heading, the separator line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected void setContentView()
    {
        // Called by AndromoActivity.onCreate before this screen looks up any of its views.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The name passed matches ThemeHelper.THEME and this is an AndromoActivity, so the up
        // button's test passes.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base activity navigates up to the first class named in this array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio575858_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The analytics type is the same fixed string on every audio screen.
        return "Audio";
    }
}
