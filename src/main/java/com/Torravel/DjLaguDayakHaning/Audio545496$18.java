/*
 * Runnable that shows dialog 2 for one item without fetched metadata: it removes dialog 3 and
 * calls access$5300 and access$5500. It then takes title and description from the item, empties
 * the other track fields, and sets showingTrackInfo before opening the dialog.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545496$18 implements Runnable
{

	final Audio545496 this$0;
	final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio545496.access$5300(this$0);
        Audio545496.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio545496.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio545496$18(Audio545496 audio545496, AudioItem audioitem)
    {
    	this$0 = audio545496;
    	val$item = audioitem;
    }
}
