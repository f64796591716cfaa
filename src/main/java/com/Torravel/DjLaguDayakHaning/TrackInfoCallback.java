package com.Torravel.DjLaguDayakHaning;

/**
 * Receives the tags that AssetMetadataTask or FileMetadataTask read, on the main thread.
 */
interface TrackInfoCallback {

    /** The tags read, or null when none could be read. */
    void onTrackInfo(TrackInfo info);
}
