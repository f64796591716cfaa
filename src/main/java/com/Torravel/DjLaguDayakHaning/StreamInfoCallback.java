/*
 * Made for one item and handed to a metadata task. A result goes to showTrackInfo together with
 * that item.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Stores the stream's uri on the owning activity only for REQUEST_FAILED and BAD_PAGE; every other
 * code is ignored.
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
        // In the shown tasks these two are the only codes ever sent, so every error reported to
        // this callback is recorded.
        switch (code)
        {
        case StreamMetadataTask.REQUEST_FAILED: 
        case StreamMetadataTask.BAD_PAGE: 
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
