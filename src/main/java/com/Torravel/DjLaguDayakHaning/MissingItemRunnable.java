/*
 * Closes dialog 3 on the given screen and shows a long toast saying track info is unavailable.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable {
    final Audio551909 outer;

    MissingItemRunnable(Audio551909 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // No info dialog follows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
