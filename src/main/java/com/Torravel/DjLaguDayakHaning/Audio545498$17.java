/*
 * Callback that fills Audio545498's track info fields from a loaded TrackInfo plus the item's own
 * title and description, then replaces dialog 3 with dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545498$17 implements TrackInfoCallback {
    final  Audio545498 audio;
    final  AudioItem item;

    Audio545498$17(Audio545498 audio545498, AudioItem audioitem)
    {
        audio = audio545498;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so the labels are filled
        // from known values.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Labels are filled only after every field is set, and the view is refreshed before dialog
        // 2 opens.
        audio.fillTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
