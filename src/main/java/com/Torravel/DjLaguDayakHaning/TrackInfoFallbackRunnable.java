/*
 * Replaces dialog 3 with dialog 2, filling the activity's track info fields from the AudioItem
 * alone, with artist, album, year and shoutcast blanked.
 */
package com.Torravel.DjLaguDayakHaning;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio545509 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Audio545509 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// Shows the track info dialog with only the item's own title and description.
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		Audio545509.refreshTrackInfoMenu(audio);
		audio.trackInfoTitle = item.title;
		// These are blanked rather than left alone, so values from an earlier track are not shown
		// with this item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		audio.fillTrackInfoFields();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);

	}
}
