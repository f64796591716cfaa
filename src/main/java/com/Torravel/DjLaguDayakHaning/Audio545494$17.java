/*
 * Track-info callback that removes dialog 3, fills the activity's trackInfo fields from the
 * returned TrackInfo and the captured item, then shows dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545494$17 implements TrackInfoCallback
{

	final Audio545494 this$0;
	final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio545494.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo is not an error here: title and description still come from the item,
        // so dialog 2 still opens, with artist, album and year empty.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both branches, so no value from an earlier track
        // remains.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio545494.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio545494.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio545494$17(Audio545494 audio545494, AudioItem audioitem)
    {
    	this$0 = audio545494;
    	val$item = audioitem;
    }
}
