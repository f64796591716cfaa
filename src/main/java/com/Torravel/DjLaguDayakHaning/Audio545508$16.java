/*
 * Callback for a StreamMetadataTask on behalf of one Audio545508 item: a result goes to
 * handleDownloadResult, and an error message is kept only for codes -1 and -3.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545508$16
    implements StreamMetadataTask.DialogListener
{
    Audio545508$16(Audio545508 audio545508, AudioItem audioitem)
    {
        this$0 = audio545508;
        item = audioitem;
    }

    @Override
    public final void onTagResult(StreamMetadata streammetadata)
    {
        Audio545508.handleDownloadResult(this$0, item, streammetadata);
    }

    @Override
    public final void onTagError(String s, int i)
    {
        // Any other code is ignored, which leaves errorMessage unchanged.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            this$0.errorMessage = s;
            break;
        }
    }

    final Audio545508 this$0;
    final AudioItem item;
}
