/*
 * Has no instances; getPlayerType ignores its context and always answers STREAM, so nothing is
 * ever stored or read.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;

/**
 * The app's playing preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player to use; streaming is the only one. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
