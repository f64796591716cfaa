/*
 * Once track info arrives, fills the activity's track info fields and shows dialog 2 in place of
 * dialog 3; the title and description always come from the AudioItem itself.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Shows the track info when it's ready.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio545509 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio545509 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideTrackInfoLoading();
		
		audio.trackInfoTitle = item.title;
		
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = item.description;
		
		audio.fillTrackInfoFields();
		audio.showingTrackInfo = true;
		Audio545509.refreshTrackInfoMenu(audio);
		audio.showDialog(2);
	}
}
