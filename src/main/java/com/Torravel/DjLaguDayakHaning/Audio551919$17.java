/*
 * Fills the owner's track-info fields from a TrackInfo result, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the captured item; artist, album and year come
 * from the result or become empty when it is null, and the shoutcast field is always cleared.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551919$17 implements TrackInfoCallback { final AudioItem item;  final Audio551919 owner;

    Audio551919$17(Audio551919 audio551919, AudioItem audioitem) {
        
    	owner = audio551919;
        
    	item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	
        owner.removeDialog(3);
        owner.dismissTrackInfoLoading();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        
        if (trackinfo != null) {
        	
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } 
        else {
        	
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before the refresh so the view shows the new values, and
        // showingTrackInfo is set before dialog 2 opens.
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
