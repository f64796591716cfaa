package com.Torravel.DjLaguDayakHaning;

/**
 * Stores the error text on the owning activity only for codes -3 and -1; every other code is
 * ignored.
 */
final class StreamInfoCallback implements StreamMetadataTask.DialogListener
{

	final Audio545496 this$0;
	final AudioItem val$item;

    @Override
    public final void onResult(StreamMetadata downloadresult)
    {
        // Delegates the result, together with the item captured when the listener was created.
        this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    StreamInfoCallback(Audio545496 audio545496, AudioItem audioitem)
    {
    	this$0 = audio545496;
    	val$item = audioitem;
    }
}
