package com.Torravel.DjLaguDayakHaning;

final class Audio551909$17 implements TrackInfoCallback {
    final Audio551909 outer;
    final AudioItem item;

    Audio551909$17(Audio551909 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // A null trackinfo still shows the dialog, with empty artist, album and genre.
        outer.removeDialog(3);
        Audio551909.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio551909.access$5100(outer);
        // All fields are set before showDialog, so the dialog can read them.
        outer.trackInfoShown = true;
        Audio551909.access$5500(outer);
        outer.showDialog(2);
    }
}
