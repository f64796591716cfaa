/*
 * Shows track info for one audio item without a lookup result. It removes dialog 3 and resets the
 * owner's track info. Only the title and description are filled from the item; artist, album, year
 * and shoutcast are left empty. Unlike Audio545493$17, it calls showPlayStatus before the fields
 * are set, and it shows dialog 2 last.
 */
package com.Torravel.DjLaguDayakHaning;

    final class Audio545493$18 implements Runnable {
		final Audio545493 owner;
		final AudioItem item;

		Audio545493$18(Audio545493 audio545493, AudioItem audioItem) {
			owner = audio545493;
			this.item = audioItem;
		}
		
        @Override
        public final void run() {
        	owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.showPlayStatus();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.setTrackInfoStatusText();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
