package com.Torravel.DjLaguDayakHaning;

/**
 * Stores the error text on the owning activity only for codes -3 and -1; every other code is
 * ignored.
 */
final class Audio545496$16 implements StreamMetadataTask.DialogListener
{

	final Audio545496 this$0;
	final AudioItem val$item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        // Delegates the result, together with the item captured when the listener was created.
        Audio545496.access$3300(this$0, val$item, downloadresult);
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

    Audio545496$16(Audio545496 audio545496, AudioItem audioitem)
    {
    	this$0 = audio545496;
    	val$item = audioitem;
    }
}
