/*
 * Receives the tag lookup's result for one item of an Audio551909 screen, stores the item's track
 * info in the screen's fields and opens the info dialog. The title and description always come
 * from the item; the artist, album and year come from the lookup when it succeeded.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551909TrackInfoListener implements TrackInfoCallback {
    final Audio551909 outer;
    final AudioItem item;

    Audio551909TrackInfoListener(Audio551909 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // A null trackInfo still shows the dialog, with empty artist, album and year.
        outer.removeDialog(3);
        // The lookup is finished, so the screen's task and pending item are both cleared and
        // nothing refers to the ended task.
        outer.metadataTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // A file or asset track has no stream status, so that row is emptied to clear a value left
        // by an earlier stream lookup.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The dialog for the new track opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        // All fields are set before showDialog, so the dialog can read them.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
