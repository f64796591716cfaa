/*
 * Callback for one item's track info lookup. It closes dialog 3, stops the lookup, resets the
 * dialog, fills title and description from item and artist, album and year from info, and then
 * opens dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * The object that handles receiving the lookup results.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
	final AudioItem item;
	final Audio575856 audio;

	TrackInfoReceiver(final Audio575856 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog( 3 );

		audio.stopTrackInfoLookup();
		audio.resetTrackInfoDialog();

		audio.trackInfoTitle = item.title;

		// A null info leaves the same empty fields that TrackInfoFallback produces.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// This field is always blank here.
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;

		audio.showDialog( 2 );
	}
}
