package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	// Closes the waiting dialog and shows an error message.
	final Audio545509 audio;
	
	TrackInfoErrorRunnable(final Audio545509 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Unlike the other track info paths, this leaves the info fields and the showing flag
		// untouched.
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
