/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class Audio545498$19
    implements Runnable
{

    final  Audio545498 audio;

    Audio545498$19(Audio545498 audio545498)
    {
        audio = audio545498;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
