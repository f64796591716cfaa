/*
 * Runnable that replaces dialog 3 with dialog 2 on the Audio575858 instance, showing only the
 * item's title and URI as track details.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio575858RefreshRunnable implements Runnable
{
    private final Audio575858 audio;
    private final AudioItem item;

    Audio575858RefreshRunnable (final Audio575858 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        audio.removeDialog (3);

        audio.endTrackInfoListener ();
        audio.prepareTrackInfoDialog ();

        audio.trackTitle = item.title;
        // Artist, album, genre and comment are set to empty strings so nothing from a previously
        // shown track remains.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackLocation = item.uri;

        audio.showInfoText ();
        audio.showingTrackInfo = true;

        audio.showDialog (2);
    }
}
