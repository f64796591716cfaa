/*
 * Shows the track-info dialog for an item without fetched details: artist, album, year and
 * Shoutcast fields are blanked, and title and description come from the item.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551929$18 implements Runnable {
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;
	
	final Audio551929 outer;
	final AudioItem item;
	
	Audio551929$18(Audio551929 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
		outer.OnClickTrackInfo();
		// Here the dialog is created before the fields are filled, which is the reverse of the
		// order in the callback variant.
		outer.CreateAndShowTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.ShowAlbumArt();
		outer.showingTrackInfo = true;
		outer.showDialog(DIALOG_TRACKINFO);
	}
}
