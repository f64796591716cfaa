/*
 * Receives the track-info result for one item, fills the screen's track-info fields from it, and
 * shows dialog 2. A null result leaves artist, album and year empty, while the title and
 * description always come from the item itself.
 */
package com.Torravel.DjLaguDayakHaning;

final class FileInfoCallback implements TrackInfoCallback
{

	final Audio545496 outer;
	final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
        outer.removeDialog(3);
        // Clearing the task and item marks the lookup as finished, so the screen no longer holds
        // it.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, even when track info was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    FileInfoCallback(Audio545496 audio, AudioItem audioItem)
    {
    	outer = audio;
    	item = audioItem;
    }
}
