/*
 * Relays a metadata fetch for one AudioItem back to Audio551904, passing metadata to
 * showTrackInfo.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551904$16 implements MetadataFetcher.DownloadListener {

	final Audio551904 outer;

	final AudioItem item;

	Audio551904$16(Audio551904 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata meta) {
		outer.showTrackInfo(item, meta);
	}

	@Override
	public final void onStatus(String html, int msResponseStatusCode) {
		// Only status codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
		if(msResponseStatusCode == -3 || msResponseStatusCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
