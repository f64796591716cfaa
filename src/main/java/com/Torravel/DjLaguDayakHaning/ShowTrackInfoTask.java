/*
 * Runnable that fills the activity's track-info fields with only the item's title and description,
 * blanks the other tag fields, then removes dialog 3 before showing dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class ShowTrackInfoTask implements Runnable {
	final Audio545505 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio545505 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.mTrackInfoTitle = item.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		// The scroll offset restarts at zero for each item shown.
		activity.mTrackInfoScrollY = 0;
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
		return;
	}

}
