package com.Torravel.DjLaguDayakHaning;

/**
 * Fills only the title and URL. Unlike Audio551909$17, it calls access$5500 before the fields are
 * set.
 */
final class Audio551909$18 implements Runnable {
    final Audio551909 outer;
    final AudioItem item;

    Audio551909$18(Audio551909 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio551909.access$5300(outer);
        Audio551909.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio551909.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
