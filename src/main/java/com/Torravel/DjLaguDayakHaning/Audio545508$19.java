/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class Audio545508$19
    implements Runnable
{
    Audio545508$19(Audio545508 audio545508)
    {
        this$0 = audio545508;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio545508 this$0;
}
