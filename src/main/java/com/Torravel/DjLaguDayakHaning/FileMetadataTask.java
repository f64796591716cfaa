/*
 * Opens the retriever's source for a TagMetadataTask, choosing by the form of the uri.
 */
package com.Torravel.DjLaguDayakHaning;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or a url.
 */
final class FileMetadataTask extends TagMetadataTask<String> {

    FileMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    FileMetadataTask(StreamMetadataTask.DialogListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.contains("://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
