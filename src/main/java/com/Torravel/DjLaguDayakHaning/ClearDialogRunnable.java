/*
 * Closes dialog 3 on the given screen and shows a long toast saying track info could not be
 * retrieved.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class ClearDialogRunnable implements Runnable
{

	final Audio545496 outer;

    @Override
    public final void run()
    {
        // Dismisses dialog 3 before the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ClearDialogRunnable(Audio545496 audio)
    {
    	outer = audio;
    }
}
