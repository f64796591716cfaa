/*
 * Listener for one stream metadata lookup: it sends the result to Audio545498's track info
 * display, and for reasons -3 and -1 it stores the reported path.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545498$16 implements StreamMetadataTask.DialogListener {
    final  Audio545498 audio;
    final  AudioItem item;

    Audio545498$16(Audio545498 audio545498, AudioItem audioitem)
    {
        audio = audio545498;
        item = audioitem;
    }

    @Override
    public final void onPathChanged(String path, int reason)
    {
        switch (reason)
        {
        // Any other reason code leaves lastTrackInfoHtml unchanged.
        case -3: 
        case -1: 
            audio.lastTrackInfoHtml = path;
            break;
        }
    }

    @Override
    public final void onTrackResult(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }
}
