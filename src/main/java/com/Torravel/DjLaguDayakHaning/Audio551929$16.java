/*
 * Download listener for one AudioItem: a result goes to Audio551929.access$3300 with the outer
 * instance and item, and a failure with code -3 or -1 stores its HTML in outer.lastBadHtml.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio551929$16 implements Downloader.DownloadListener {
	final Audio551929 outer;
	final AudioItem item;
	
	Audio551929$16(Audio551929 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio551929.access$3300(outer, item, result);
	}

	@Override
	public final void onFailure(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
}
