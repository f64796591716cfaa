/*
 * Replaces dialog 3 with the track-info dialog 2 for one item: every field except title and
 * description is blanked, and the scroll goes back to the top.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Fills only the title and description.
 */
final class ItemErrorRunnable implements Runnable {
    final Audio551909 outer;
    final AudioItem item;

    ItemErrorRunnable(Audio551909 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
