/*
 * Used when no lookup result is available. It stops any track info lookup, resets the dialog,
 * fills title and description from item, leaves artist, album, year and shoutcast empty, and then
 * opens dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio575856 audio;

	TrackInfoFallback(final Audio575856 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog( 3 );
		audio.stopTrackInfoLookup();
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		// The views are refreshed before dialog 2 opens, so it shows the new values rather than
		// the previous track's.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
