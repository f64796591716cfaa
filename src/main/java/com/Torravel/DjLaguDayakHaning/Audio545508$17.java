/*
 * When the TrackInfo arrives, removes dialog 3, resets the details of the Audio545508, fills them
 * with the item's name and path plus the track tags, sets detailsReady, then calls prepareDialog
 * and shows dialog 2.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545508$17
    implements TrackInfoCallback
{
    Audio545508$17(Audio545508 audio545508, AudioItem audioitem)
    {
        this$0 = audio545508;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio545508.resetDetails(this$0);
        this$0.itemName = item.name;
        // A null result leaves artist, album and genre empty.
        if (trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.notes = "";
        this$0.filePath = item.path;
        Audio545508.refreshDetailViews(this$0);
        this$0.detailsReady = true;
        Audio545508.prepareDialog(this$0);
        this$0.showDialog(2);
    }

    final Audio545508 this$0;
    final AudioItem item;
}
