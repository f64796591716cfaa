/*
 * Passes StreamMetadataTask results to the owning Audio551919: metadata goes to showTrackInfo for
 * the captured item, and an error message is kept in lastBad7Html only when the code is -1 or -3,
 * while other codes are ignored.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551919$16 implements StreamMetadataTask.DialogListener { final AudioItem item;  final Audio551919 owner;

    Audio551919$16(Audio551919 audio551919, AudioItem audioitem) {
        
    	owner = audio551919;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
    	
    	if (i == -1 || i == -3) {
    		
	        owner.lastBad7Html = s;
    	}
    }
}
