/*
 * Forwards one AudioItem's download outcome to audio: results go to handleDownloadResult, and the
 * data returned with error codes -3 and -1 is kept in lastBadHtml. All other errors are dropped.
 */
package com.Torravel.DjLaguDayakHaning;

final class TrackDownloadListener implements TrackDownloader.DownloadListener {
    final AudioItem item;
    final Audio575856 audio;

    TrackDownloadListener(final Audio575856 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        audio.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(final String data, final int result) {
        // only error codes -3 and -1 keep the returned data
        if (result != -3 && result != -1) {
            return;
        }
        audio.lastBadHtml = data;
    }

}
