/*
 * Shows track info for one AudioItem with only its title and description, blanking every other
 * field, after closing dialog 3.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551904$18 implements Runnable {

	final Audio551904 outer;

	final AudioItem item;

	Audio551904$18(Audio551904 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.resetTrackInfoState();

		// Here onTrackInfoReady runs before the fields are filled, whereas the TrackInfo callback
		// calls it after applyTrackInfoFields.
		outer.onTrackInfoReady();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
