/*
 * Relays a stream metadata lookup for one audio item to the activity: a result goes to
 * showTrackInfo with that item, and certain error codes record the failing uri.
 */
package com.Torravel.DjLaguDayakHaning;

final class AudioItemCallback implements StreamMetadataTask.DialogListener {
	final Audio545505 activity;
	final AudioItem item;

	AudioItemCallback(Audio545505 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String uri, int code) {
		// Only REQUEST_FAILED and BAD_PAGE keep the uri
		if (code != StreamMetadataTask.REQUEST_FAILED && code != StreamMetadataTask.BAD_PAGE) {
			return;
		}
		// Any other error code returns early and leaves the previously recorded uri unchanged.
		activity.mLastBad7Html = uri;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

}
