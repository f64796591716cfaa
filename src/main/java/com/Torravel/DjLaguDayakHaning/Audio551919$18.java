/*
 * Shows track info when no result is available: removes dialog 3, fills the owner's fields with
 * only the captured item's title and description, leaves artist, album, year and shoutcast empty,
 * then shows dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551919$18 implements Runnable { final AudioItem item;  final Audio551919 owner;

    Audio551919$18(Audio551919 audio551919, AudioItem audioitem) {
        
    	owner = audio551919;
        item = audioitem;
    }

    @Override
    public final void run() {
    	
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
