package com.Torravel.DjLaguDayakHaning;

/**
 * Hands the stream metadata for item to outer and records the error message sent with the statuses
 * -3 and -1.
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
        outer.showTrackInfo(item, metadata);
    }

    // Keeps the message only for the statuses -3 and -1
    @Override
    public final void onError(String uri, int code) {
        switch (code) {
        case 0:
        case 1:
        case 2:
        default:
            break;

        case -3:
        case -1:
            // Other statuses never clear this, so an old message stays after a later success.
            outer.lastBadHtml = uri;
            break;
        }
    }
}
