package com.Torravel.DjLaguDayakHaning;

final class Audio545505TrackInfoCallback implements TrackInfoCallback {
	final Audio545505 activity;
	final AudioItem item;

	Audio545505TrackInfoCallback(Audio545505 audio545505, AudioItem audiofile) {
		activity = audio545505;
		this.item = audiofile;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before state is saved and dialog 2 is shown.
		activity.removeDialog(3);
		activity.saveState();
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.adjustWindowFlags();
		activity.showingTrackInfo = true;
		activity.dismissCurrentOverlay();
		// Shown only after every trackInfo field is set, so the dialog reads this item's values.
		activity.showDialog(2);
		return;
	}

}
