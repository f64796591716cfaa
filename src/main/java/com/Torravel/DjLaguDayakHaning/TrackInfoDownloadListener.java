/*
 * Forwards downloaded track info for the item to the owner's showTrackInfo. On an error with
 * status -3 or -1 it keeps the returned HTML in owner.lastBadHtml; other error statuses are
 * ignored.
 */
package com.Torravel.DjLaguDayakHaning;

final class TrackInfoDownloadListener implements TrackInfoDownloader.Listener {
    final Audio551918 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio551918 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo latitude) {
        owner.showTrackInfo(item, latitude);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
