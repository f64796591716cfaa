package com.Torravel.DjLaguDayakHaning;

/**
 * Passes stream metadata on to the activity, and remembers the page
 * returned with certain errors.
 */
final class TrackMetadataListener implements StreamMetadataTask.DialogListener {
	final Audio545509 audio;
	final AudioItem item;
	
	TrackMetadataListener(final Audio545509 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReady(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(final String badHtml, final int errorCode) {
		// Only error codes -3 and -1 keep the returned page. Any other error leaves the earlier
		// value of lastBadHtml in place.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = badHtml;
		}
	}
}
