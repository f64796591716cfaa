/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class Audio551904$19 implements Runnable {

	final Audio551904 outer;

	Audio551904$19(Audio551904 audio)
	{
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
