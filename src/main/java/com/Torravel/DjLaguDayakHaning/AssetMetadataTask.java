/*
 * Gives TagMetadataTask its data source for a track stored in the app's assets, reading the tags
 * from the descriptor's offset and length inside the packed file. The descriptor is closed as soon
 * as the retriever has been handed it.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets; it closes the file descriptor it is given.
 */
final class AssetMetadataTask extends TagMetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    AssetMetadataTask(StreamMetadataTask.DialogListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            // The offset and length are needed because an asset descriptor points into the app's
            // package file, not at a file of its own.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // Runs in finally, so the descriptor is closed even when setDataSource throws; the
            // IOException still reaches the caller.
            asset.close();
        }
    }
}
