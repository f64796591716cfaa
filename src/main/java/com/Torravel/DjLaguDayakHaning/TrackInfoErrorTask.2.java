/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio551918 owner;

    TrackInfoErrorTask(Audio551918 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
