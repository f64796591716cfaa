/*
 * Fills Audio551904's track-info fields for one AudioItem from a TrackInfo result, then replaces
 * dialog 3 with dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551904$17 implements TrackInfoCallback {

	final Audio551904 outer;

	final AudioItem item;

	Audio551904$17(Audio551904 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.resetTrackInfoState();

		outer.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year; title and description always come from
		// the AudioItem.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.onTrackInfoReady();
		outer.showDialog(2);
		
	}
}
