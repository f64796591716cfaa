/*
 * Fallback that replaces dialog 3 with dialog 2, showing only the item's title and description
 * with artist, album, year and shoutcast blanked.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545498$18
    implements Runnable
{
    final  Audio545498 audio;
    final  AudioItem item;

    Audio545498$18(Audio545498 audio545498, AudioItem audioitem)
    {
        audio = audio545498;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The view is refreshed here, before the fields are set and before showingTrackInfo
        // becomes true.
        audio.refreshTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.fillTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
