/*
 * Each instance is built for exactly one receiver, a TrackInfoCallback or a DialogListener, with
 * the other left null. onPostExecute and onCancelled branch on which one is set. Subclasses supply
 * only setDataSource. doInBackground opens the first source, reads five tags, always releases the
 * retriever and turns every read failure into a null result.
 */
package com.Torravel.DjLaguDayakHaning;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's title, artist, album, year and genre with MediaMetadataRetriever; the base of
 * AssetMetadataTask and FileMetadataTask. Made with a TrackInfoCallback it reports the tags (null
 * when none could be read); made with a StreamMetadataTask.DialogListener it reports
 * StreamMetadata.empty() once the reading is done, for the screens that show no tags.
 */
abstract class TagMetadataTask<P> extends MetadataTask<P> {
    private final TrackInfoCallback callback;
    private final StreamMetadataTask.DialogListener listener;

    TagMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    TagMetadataTask(StreamMetadataTask.DialogListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /** Points the retriever at what the task was given. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    /** Gives the TrackInfo, or null. */
    @Override
    protected final Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // A source with no tags at all gives null rather than a TrackInfo full of nulls, so
            // the callback has a single case for nothing to show.
            boolean none = info.title == null && info.artist == null && info.album == null
                    && info.year == null && info.genre == null;
            return none ? null : info;
        } catch (IOException | RuntimeException e) {
            // The retriever throws IllegalArgumentException or RuntimeException for what it cannot read.
            return null;
        } finally {
            try {
                // Runs in finally, so the retriever is freed even when setDataSource or a read
                // failed.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected final void onPostExecute(Object info) {
        // The listener form discards the tags it read and sends only the empty status, once the
        // background read is done.
        if (callback != null) {
            callback.onTrackInfo((TrackInfo) info);
        } else {
            listener.onResult(StreamMetadata.empty());
        }
    }

    @Override
    protected final void onCancelled() {
        // A task built with a callback reports nothing on cancel; only the listener form has an
        // onCancelled.
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
