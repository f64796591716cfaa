/*
 * Closes dialog 3 on the Audio545500 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class Audio545500$ShowTrackInfoErrorTask implements Runnable
{
	final Audio545500 audio;

	Audio545500$ShowTrackInfoErrorTask(
			Audio545500 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
