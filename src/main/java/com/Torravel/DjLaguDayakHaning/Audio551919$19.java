/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * owner as the toast's Context.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class Audio551919$19 implements Runnable {

	final Audio551919 owner;

	Audio551919$19(Audio551919 audio551919) {

		owner = audio551919;

	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
		).show();

	}
}
