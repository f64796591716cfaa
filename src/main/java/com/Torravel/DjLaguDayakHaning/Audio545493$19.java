/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.Torravel.DjLaguDayakHaning;

import android.widget.Toast;

    final class Audio545493$19 implements Runnable {
		final Audio545493 owner;
		
		Audio545493$19(Audio545493 audio) {
			
			owner = audio;
		}

        @Override
        public final void run() {
        	owner.removeDialog(3);
        	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
