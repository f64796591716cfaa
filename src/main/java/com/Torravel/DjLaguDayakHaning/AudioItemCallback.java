package com.Torravel.DjLaguDayakHaning;

/**
 * Passes download results for the one AudioItem fixed at construction to the activity.
 */
final class AudioItemCallback implements StreamMetadataTask.DownloadListener {
	final Audio545505 activity;
	final AudioItem item;

	AudioItemCallback(Audio545505 audio545505, AudioItem audiofile) {
		activity = audio545505;
		item = audiofile;
	}

	@Override
	public final void onItemError(String errorHtml, int page) {
		// Only error codes -3 and -1 keep the returned HTML
		if (page != -3 && page != -1) {
			return;
		}
		// Stored on the activity, where a later matching error overwrites it.
		activity.lastBadHtml = errorHtml;
	}

	@Override
	public final void onItemResult(DownloadResult paramDownloadResult) {
		activity.onDownloadResult(item, paramDownloadResult);
	}

}
