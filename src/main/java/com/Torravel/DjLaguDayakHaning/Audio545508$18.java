/*
 * Shows dialog 2 for an item without track info: removes dialog 3, resets the details, and fills
 * only the name and path, leaving artist, album, genre and notes empty; prepareDialog runs before
 * these fields are set.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545508$18
    implements Runnable
{
    Audio545508$18(Audio545508 audio545508, AudioItem audioitem)
    {
        this$0 = audio545508;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio545508.resetDetails(this$0);
        Audio545508.prepareDialog(this$0);
        this$0.itemName = item.name;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.notes = "";
        this$0.filePath = item.path;
        Audio545508.refreshDetailViews(this$0);
        this$0.detailsReady = true;
        this$0.showDialog(2);
    }

    final Audio545508 this$0;
    final AudioItem item;
}
