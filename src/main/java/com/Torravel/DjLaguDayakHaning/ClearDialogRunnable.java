package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

final class ClearDialogRunnable implements Runnable
{

	final Audio545496 this$0;

    @Override
    public final void run()
    {
        // Dismisses dialog 3 before the toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    ClearDialogRunnable(Audio545496 audio545496)
    {
    	this$0 = audio545496;
    }
}
