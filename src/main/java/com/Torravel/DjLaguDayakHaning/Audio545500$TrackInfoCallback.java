/*
 * Takes looked-up track details for one AudioItem and shows them in Audio545500. It closes dialog
 * 3, fills title and description from the item and artist, album and year from the result, then
 * refreshes the display and opens dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545500$TrackInfoCallback implements TrackInfoCallback
{
	final Audio545500 audio;
	final AudioItem item;

	Audio545500$TrackInfoCallback(
			Audio545500 audio,
			AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio545500.prepareTrackInfoView(audio);
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDisplay();
		audio.showDialog(2);
	}
}
