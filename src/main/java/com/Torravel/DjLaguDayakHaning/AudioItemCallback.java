package com.Torravel.DjLaguDayakHaning;

/**
 * Passes download results for the one AudioItem fixed at construction to the activity.
 */
final class AudioItemCallback implements StreamMetadataTask.DialogListener {
	final Audio545505 activity;
	final AudioItem item;

	AudioItemCallback(Audio545505 audio545505, AudioItem audiofile) {
		activity = audio545505;
		item = audiofile;
	}

	@Override
	public final void onError(String errorHtml, int page) {
		// Only error codes -3 and -1 keep the returned HTML
		if (page != -3 && page != -1) {
			return;
		}
		// Stored on the activity, where a later matching error overwrites it.
		activity.mLastBad7Html = errorHtml;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

}
