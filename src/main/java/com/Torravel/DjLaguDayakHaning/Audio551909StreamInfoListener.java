/*
 * Receives the outcome of a stream status request for one item of an Audio551909 screen. A result
 * is handed on to the screen to be shown; an error only records the stream's address for certain
 * codes and shows nothing.
 */
package com.Torravel.DjLaguDayakHaning;

/**
 * Hands the stream metadata for item to outer and records the stream's uri when it has no status
 * (REQUEST_FAILED or BAD_PAGE).
 */
final class Audio551909StreamInfoListener implements StreamMetadataTask.DialogListener {
    final Audio551909 outer;
    final AudioItem item;

    Audio551909StreamInfoListener(Audio551909 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        // The metadata is passed on unchanged; the screen decides how it is displayed.
        outer.showTrackInfo(item, metadata);
    }

    // Keeps the uri only for REQUEST_FAILED and BAD_PAGE
    @Override
    public final void onError(String uri, int code) {
        // Codes 0 to 2 and any code not listed fall into the empty default branch and change
        // nothing.
        switch (code) {
        case 0:
        case 1:
        case 2:
        default:
            break;

        case StreamMetadataTask.REQUEST_FAILED:
        case StreamMetadataTask.BAD_PAGE:
            // Other statuses never clear this, so an old message stays after a later success.
            outer.lastBadHtml = uri;
            break;
        }
    }
}
