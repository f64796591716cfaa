/*
 * Track-info callback for one item: it closes the retrieving dialog, fills outer's trackInfo
 * fields from the item and the fetched info, then shows the album art and the track-info dialog.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551929$17 implements TrackInfoCallback {
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;
	
	final Audio551929 outer;
	final AudioItem item;
	
	Audio551929$17(Audio551929 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
		outer.OnClickTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings; title and description always
		// come from the item.
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.ShowAlbumArt();
		outer.showingTrackInfo = true;
		outer.CreateAndShowTrackInfoDialog();
		outer.showDialog(DIALOG_TRACKINFO);

	}
}
