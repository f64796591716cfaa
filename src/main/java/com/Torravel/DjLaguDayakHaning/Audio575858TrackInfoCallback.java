/*
 * Receives track details for one AudioItem and shows them on the Audio575858 instance: dialog 3 is
 * removed, the title and location come from the item, and the artist, album and genre come from
 * the TrackInfo.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio575858TrackInfoCallback implements TrackInfoCallback
{
    private final Audio575858 audio;
    private final AudioItem item;

    Audio575858TrackInfoCallback (final Audio575858 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo (final TrackInfo trackInfo)
    {
        audio.removeDialog (3);
        audio.endTrackInfoListener ();

        audio.trackTitle = item.title;
        // A null TrackInfo gives empty strings rather than nulls for these three fields.
        if (trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        }
        else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackLocation = item.uri;

        audio.showInfoText ();
        audio.showingTrackInfo = true;
        // The dialog is prepared after the fields are set, so dialog 2 opens with this track's
        // values.
        audio.prepareTrackInfoDialog ();

        audio.showDialog (2);
    }
}
