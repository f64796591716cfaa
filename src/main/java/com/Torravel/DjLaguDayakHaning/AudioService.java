package com.Torravel.DjLaguDayakHaning;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by a playlist manager when it has loaded a fresh saved list. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager when it has expanded a list; it passes the list before expansion. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
