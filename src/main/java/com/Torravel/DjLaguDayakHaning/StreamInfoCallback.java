package com.Torravel.DjLaguDayakHaning;

/**
 * Stores the error text on the owning activity only for codes -3 and -1; every other code is
 * ignored.
 */
final class StreamInfoCallback implements StreamMetadataTask.DialogListener
{

	final Audio545496 outer;
	final AudioItem item;

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // Delegates the result, together with the item captured when the listener was created.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        switch (code)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = uri;
            break;
        }
    }

    StreamInfoCallback(Audio545496 audio, AudioItem audioItem)
    {
    	outer = audio;
    	item = audioItem;
    }
}
