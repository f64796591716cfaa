package com.Torravel.DjLaguDayakHaning;

/**
 * Hands a finished download for item to outer and records the error message sent with the statuses
 * -3 and -1.
 */
final class Audio551909$16 implements Downloader.DownloadListener {
    final Audio551909 outer;
    final AudioItem item;

    Audio551909$16(Audio551909 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio551909.access$3300(outer, item, downloadresult);
    }

    // Keeps the message only for the statuses -3 and -1
    @Override
    public final void onStatusChanged(String s, int i) {
        switch (i) {
        case 0:
        case 1:
        case 2:
        default:
            break;

        case -3:
        case -1:
            // Other statuses never clear this, so an old message stays after a later success.
            outer.downloadErrorMessage = s;
            break;
        }
    }
}
