/*
 * Plays one playlist at a time in a service that is both bound and started. Start intents pick an
 * action, playTrack builds a fresh MediaPlayer for each track and prepares it in the background,
 * and onPrepared starts it and puts the service in the foreground. Every state change goes through
 * setState, which copies it into the held Playlist and broadcasts it, so screens learn of
 * Preparing, Playing, Paused and Stopped only by local broadcast. A list for another screen
 * arrives later: onPlayIntent records the awaited id and index, the list's manager is asked to
 * load it, and onPlaylistLoaded hands it over on the main thread. The static running field lets
 * those manager hooks reach the live instance; onCreate sets it and onDestroy clears it.
 */
package com.Torravel.DjLaguDayakHaning;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. Screens bind to it (any action) and start it with the
 * actions below; it reports its state, position, title and errors by local broadcast, and keeps an
 * ongoing notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is both the starting state and the
     * state after an error or the end of the list.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, broadcast and extra name used below, so each name stays within this
     * package.
     */
    private static final String P = "com.Torravel.DjLaguDayakHaning.";
    /** Sent by the interstitial helper before an ad: pause, and answer with BROADCAST_PAUSED. */
    static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    /** Sent after the ad with EXTRA_AUDIO_ITEM: resume if still paused on that item. */
    static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
    /**
     * Its extra carries currentItem, and ACTION_PLAY_IF_PAUSED later hands that item back for the
     * match in onStartCommand.
     */
    static final String BROADCAST_PAUSED = P + "broadcast.PAUSED";
    static final String EXTRA_AUDIO_ITEM = P + "extra.AUDIO_ITEM";
    /**
     * The channel is created in onCreate on API 26 and later; the builder names it on every
     * version.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * A fixed id, so each startForeground replaces the one ongoing notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The service while it exists, for the playlist managers' hooks (main thread only). */
    private static AudioService running;

    /**
     * onBind returns this same binder for every intent; binding alone never starts playback.
     */
    private final IBinder binder = new ServiceBinder(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Built once per track in playTrack and reused by every resume, so resuming after a pause
     * shows the same title and intent.
     */
    private Notification notification;
    /**
     * The list being played; setPlaylist or onPlaylistLoaded can replace it, and
     * onPlaylistExpanded can drop it.
     */
    private Playlist playlist;
    /**
     * Set by playTrack and not cleared by stop, so getNowPlayingText still reports the last title
     * after playback ends.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** Position in ms at which the next prepared track starts. */
    public int startPosition;
    /** Whether the list awaited from its manager is played once loaded. */
    private boolean autoResume;
    /**
     * Filled by onPlayIntent and read only when onPlaylistLoaded brings a list with this id;
     * autoResume says whether the wait is still live.
     */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;

    /**
     * Called by a playlist manager, on its worker thread, when it has loaded a fresh saved list. If
     * a PLAY intent waits for that list, the list is taken and its track played.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posting moves the check onto the main thread, where the lifecycle callbacks and this
        // service's player callbacks also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read inside the runnable, because the service may be destroyed or recreated
                // between the post and its run.
                AudioService service = running;
                if (service != null && service.autoResume && playlist != null
                        && playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                    // Cleared first, so a second load of the same list does not restart the track.
                    service.autoResume = false;
                    service.playlist = playlist;
                    // Goes through play, not playTrack, so a track that is already prepared is
                    // resumed or kept; an awaited index of -1 plays track 0.
                    service.play(service.awaitedTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager when it has expanded a list; it passes the list before
     * expansion. A stopped service drops its copy of that list, so that a screen hands it the
     * expanded one instead of adopting the old one.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only a stopped service drops the list; a playing or paused one keeps the list
                // its current track came from.
                if (service != null && service.isStopped() && playlist != null && playlist.isSameAs(service.playlist)) {
                    // With playlist null, the next PLAY intent for that screen's id takes the load
                    // path in onPlayIntent again.
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before any manager hook can find the service.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent whose action matches none of the branches is ignored, and START_NOT_STICKY is
        // still returned.
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlayIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous and advance move the list's index; at an edge without ALL_TRACKS they
            // return false and the current track carries on.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // Next uses the same advance as track completion, so with ALL_TRACKS it wraps from the
            // last track to the first.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // Only a playing service pauses and answers; when nothing plays, no BROADCAST_PAUSED
            // is sent and the helper has nothing to resume.
            if (isPlaying()) {
                pause();
                broadcastManager.sendBroadcast(new Intent(BROADCAST_PAUSED).putExtra(EXTRA_AUDIO_ITEM, currentItem));
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            // Resumes only while still paused on the same item, so a track that was changed or
            // stopped during the ad is left alone.
            if (isPaused() && currentItem.matches((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM))) {
                resume();
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service and
        // playback does not come back by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player without sending a state broadcast, unlike stop.
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    /**
     * PLAY: TRACK_INDEX of the held list. An intent for another list (PLAYLIST_ID) has that list's
     * manager load it (PLAYLIST_LOAD_INTENT) and plays the track once onPlaylistLoaded brings it.
     */
    private void onPlayIntent(Intent intent) {
        // -1 when the extra is missing; play turns it into track 0.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // An id other than the held list's means the held list belongs to another screen. Example:
        // the service holds A and the intent names B with index 3, so B is awaited with index 3
        // and played once its manager reports it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedTrackIndex = index;
            autoResume = true;
            // If the load intent was cancelled, no list will arrive, so the wait is abandoned.
            try {
                ((PendingIntent) intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).send();
            } catch (PendingIntent.CanceledException e) {
                autoResume = false;
            }
        } else if (playlist != null) {
            play(index);
        }
    }

    /** Resumes the track at index if it is the paused one, keeps it if playing, else plays it; -1 means 0. */
    private void play(int index) {
        // Example: -1 becomes 0, and 5 stays 5.
        index = Math.max(index, 0);
        // A prepared track that matches the one asked for is not restarted; a Preparing track is,
        // because hasTrack is false during preparation.
        if (hasTrack() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (isPaused()) {
                resume();
            }
        } else {
            // Anything else is prepared afresh, starting at startPosition once it is ready.
            playTrack(index);
        }
    }

    /** Prepares the track at index from the start: assets from the list's folder, files, http streams. */
    private void playTrack(int index) {
        // The old player is released first, so two players never sound together and its callbacks
        // stop.
        releasePlayer();
        // The index is stored even when out of range; getItem then returns null and the service
        // stops.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            stop();
            return;
        }
        // Built after setCurrentIndex, so the notification's AutoPlayTrack extra carries the new
        // index.
        notification = buildNotification();
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED and the new title go out before preparation starts, so screens update
        // while a stream buffers.
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        // The player holds a partial wake lock while playing, so the CPU keeps running with the
        // screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // All four callbacks come back to this service; onPrepared, onError, onCompletion and
        // onSeekComplete drive everything after this point.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            // Asset path example: folder F and uri a.mp3 give F/a.mp3; the descriptor's offset and
            // length pick the track out of the packed asset file.
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once setDataSource returns, which MediaPlayer allows.
                fd.close();
            } else {
                // Files and http streams go to the player by their path or url.
                player.setDataSource(currentItem.uri);
            }
            // Preparation runs in the background and continues in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // An open failure is handled like a player error: the service stops and ERROR is
            // broadcast with the track's title.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** The ongoing notification for the current track; it reopens the list's screen. */
    private Notification buildNotification() {
        // The screen is found through the list's id, used as a class name; AutoPlayTrack tells it
        // which track to show, and fromNotification tells it how it was opened.
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                .putExtra("fromNotification", true);
        // With request code 0 and FLAG_UPDATE_CURRENT there is one pending intent, and each new
        // track only replaces its extras.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A start position is applied once and then reset, so the next track begins at 0. Example:
        // startPosition 30000 seeks to 30 s, and onSeekComplete then broadcasts that position.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // resume starts playback, sets Playing and enters the foreground with the notification
        // built in playTrack.
        resume();
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS wraps to the first, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK skips advance, so the index stays the same and that track is prepared again
        // from the start.
        if (playlist != null && (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK
                || playlist.advance(Playlist.AdvanceReason.MANUAL))) {
            playTrack(playlist.getCurrentIndex());
        } else {
            // With OFF at the last track, or with no list, playback ends and the service stops
            // itself.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stops first, so screens see Stopped before the error message.
        stop();
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, currentItem.title)));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent after every finished seek, both a user's seek and the seek to startPosition.
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                .putExtra(P + "extra.SEEK_POSITION", getCurrentPosition()));
    }

    private void resume() {
        // Runs only on a prepared player: from onPrepared, or from Paused.
        player.start();
        setState(PlaybackState.Playing);
        // startForeground on every resume brings back the notification that pause removed.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void pause() {
        // Pausing does nothing unless a track is playing, including while it prepares.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            // true also removes the notification; the service stays started while it is paused.
            stopForeground(true);
        }
    }

    /**
     * stopSelf ends the started state; a screen that is still bound keeps the service alive until
     * it unbinds.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The list is the screen's own, whose rows show the state of its current track.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The state is sent by its enum name; PLAYER_TYPE is always 0 here.
        broadcastManager.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The screen's list; the track playing goes on, and later tracks come from this list. */
    public void setPlaylist(Playlist playlist) {
        // Leaves currentItem and the player alone, so the playing track may not belong to the new
        // list until the next playTrack.
        this.playlist = playlist;
    }

    /**
     * Clearing it makes a pending onPlaylistLoaded ignore the list it was waiting for.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    /** Length of the track in ms, -1 when none is prepared. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Position in the track in ms, -1 when none is prepared. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks are dropped while preparing or stopped; startPosition sets where the next track starts
     * instead.
     */
    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        }
    }

    /** The current track's title, or "" when there is none. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The current track comes from the web. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The held list's repeat mode; OFF without a list. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the mode is not stored anywhere.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** The held list's shuffle mode; SEQUENTIAL without a list. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Built on each call from the shared prefix; onStartCommand compares start actions against
     * these.
     */
    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }
}
