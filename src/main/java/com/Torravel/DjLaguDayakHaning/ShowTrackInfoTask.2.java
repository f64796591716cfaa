/*
 * Runnable that fills the owner's track info fields from the item's own title and description
 * only, clearing artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class ShowTrackInfoTask implements Runnable {
    final Audio551918 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio551918 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setTrackInfoIntents();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // The fields are all set before populateDescription and showDialog so the dialog is built
        // from this item.
        owner.populateDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
