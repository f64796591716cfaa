/*
 * Callback for one activity and one audio item: a result is passed with the item to the activity's
 * access$3300, and some error codes keep the message text.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545494$16 implements StreamMetadataTask.DialogListener
{

	final Audio545494 this$0;
	final AudioItem val$item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audio545494.access$3300(this$0, val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store s in lastHtml; every other code is ignored.
        switch (i)
        {
        case -3: 
        case -1: 
            this$0.lastHtml = s;
            break;
        }
    }

    Audio545494$16(Audio545494 audio545494, AudioItem audioitem)
    {
    	this$0 = audio545494;
    	val$item = audioitem;
    }
}
