/*
 * Passes the outcome of a stream metadata request for one AudioItem back to its Audio575858
 * instance; a result completes the item, and some errors record the failed URL.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio575858DownloadListener implements StreamMetadataTask.DialogListener
{
    private final Audio575858 audio;
    private final AudioItem item;

    Audio575858DownloadListener (Audio575858 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onError(String requestUrl, int error)
    {
        // Only REQUEST_FAILED and BAD_PAGE record the URL; any other code leaves lastFailedUrl
        // unchanged.
        if (error == StreamMetadataTask.REQUEST_FAILED || error == StreamMetadataTask.BAD_PAGE)
            audio.lastFailedUrl = requestUrl;
    }
    
    @Override
    public void onResult (StreamMetadata result)
    {
        // The item stored at construction is passed along with the result, so the owner knows
        // which entry it belongs to.
        audio.audioComplete (item, result);
    }

}
