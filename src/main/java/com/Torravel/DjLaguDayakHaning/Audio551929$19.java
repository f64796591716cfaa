/*
 * Closes the retrieving-track-info dialog and shows a toast saying track info could not be
 * obtained; duration 1 is Toast.LENGTH_LONG.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class Audio551929$19 implements Runnable {
	private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;
	
	final Audio551929 outer;

	Audio551929$19(Audio551929 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
