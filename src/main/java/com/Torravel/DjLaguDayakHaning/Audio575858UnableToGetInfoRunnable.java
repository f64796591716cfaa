/*
 * Removes dialog 3 on the Audio575858 instance and shows a long toast saying track information
 * could not be obtained, using audio as the Context.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class Audio575858UnableToGetInfoRunnable implements Runnable
{
    private final Audio575858 audio;

    Audio575858UnableToGetInfoRunnable (final Audio575858 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog (3);
        Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
