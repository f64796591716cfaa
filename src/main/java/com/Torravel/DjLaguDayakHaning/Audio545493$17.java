/*
 * Takes the track info looked up for one audio item. It removes dialog 3 and resets the owner's
 * track info, then takes the title from the item and the artist, album and year from the result,
 * or empty strings when the result is null. After updating the status text and play status, it
 * shows dialog 2 last.
 */
package com.Torravel.DjLaguDayakHaning;

    final class Audio545493$17 implements TrackInfoCallback {
		final Audio545493 owner;
		final AudioItem item;
		
		Audio545493$17(Audio545493 audio, AudioItem audioItem) {
			owner = audio;
			this.item = audioItem;
		}
		
        @Override
        public final void onTrackInfo(TrackInfo result) {
        	owner.removeDialog(3);
            owner.resetTrackInfo();
            if (result != null) {
            	owner.trackInfoTitle = item.title;
            	owner.trackInfoArtist = result.artist;
            	owner.trackInfoAlbum = result.album;
            	owner.trackInfoYear = result.year;
            } else {
            	owner.trackInfoTitle = item.title;
            	owner.trackInfoArtist = "";
            	owner.trackInfoAlbum = "";
            	owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.setTrackInfoStatusText();
            owner.showingTrackInfo = true;
            owner.showPlayStatus();
            owner.showDialog(2);
        }
    }
