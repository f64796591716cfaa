/*
 * Fills the owner's track info fields once the item's tags finish loading, then shows dialog 2. It
 * follows the same steps as ShowTrackInfoTask but takes artist, album and year from the loaded
 * tags.
 */
package com.Torravel.DjLaguDayakHaning;

final class TrackInfoLoadedCallback implements TrackTagsListener {
    final Audio551918 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio551918 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(TrackTags result) {
        owner.removeDialog(3);
        owner.setTrackInfoIntents();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null tag result counts as no tags: artist, album and year become empty strings rather
        // than null, matching what ShowTrackInfoTask sets.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.infoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.populateDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
