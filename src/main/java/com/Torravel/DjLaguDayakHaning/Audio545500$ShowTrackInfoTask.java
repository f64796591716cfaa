/*
 * Closes dialog 3 and fills the track-info fields with only the item's title and description,
 * leaving artist, album, year and shoutcast blank. It then prepares the view and opens dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Task to display track information without any metadata.
 */
final class Audio545500$ShowTrackInfoTask implements Runnable {
	final Audio545500 audio;
	final AudioItem item;

	Audio545500$ShowTrackInfoTask(
			Audio545500 audio,
			AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Here the display update runs before the fields below are assigned, whereas
		// Audio545500$TrackInfoCallback runs it after assigning them.
		audio.updateTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio545500.prepareTrackInfoView(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
