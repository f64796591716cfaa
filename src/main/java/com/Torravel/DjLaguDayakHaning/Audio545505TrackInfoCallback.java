/*
 * Receives the tag lookup's result for one item of an Audio545505 screen and turns it into that
 * screen's track-info state, then opens the info dialog. The item's own title and description are
 * always used; only the artist, album and year come from the lookup.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545505TrackInfoCallback implements TrackInfoCallback {
	final Audio545505 activity;
	final AudioItem item;

	Audio545505TrackInfoCallback(Audio545505 audio, AudioItem audioItem) {
		activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the finished lookup cleared before dialog 2 is shown.
		activity.removeDialog(3);
		activity.mMetadataLoader = null;
		activity.mGettingTrackInfo = null;
		activity.mTrackInfoTitle = item.title;
		// A null result means the tags could not be read; the dialog still opens, with empty
		// artist, album and year.
		if (trackInfo != null) {
			activity.mTrackInfoArtist = trackInfo.artist;
			activity.mTrackInfoAlbum = trackInfo.album;
			activity.mTrackInfoYear = trackInfo.year;
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		// A file or asset track has no stream status, so that row is emptied to hide what an
		// earlier lookup left.
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		// Resets the scroll so the dialog opens at the top rather than where a previous track's
		// info was left.
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		// Shown only after every trackInfo field is set, so the dialog reads this item's values.
		activity.showDialog(2);
		return;
	}

}
