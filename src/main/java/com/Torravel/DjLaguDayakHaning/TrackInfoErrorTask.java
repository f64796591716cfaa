/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio545505 activity;

	TrackInfoErrorTask(Audio545505 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
