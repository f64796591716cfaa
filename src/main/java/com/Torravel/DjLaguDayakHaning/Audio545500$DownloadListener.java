/*
 * Passes downloader callbacks for one AudioItem on to Audio545500. Metadata is shown through
 * showTrackInfo, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml; other
 * codes are ignored.
 */
package com.Torravel.DjLaguDayakHaning;

final class Audio545500$DownloadListener implements Downloader.DownloadListener
{
	final Audio545500 audio;
	final AudioItem item;

	Audio545500$DownloadListener(
			Audio545500 audio,
			AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata m)
	{
		audio.showTrackInfo(item, m);
	}

	@Override
	public final void onError(String html, int errNo)
	{
		switch(errNo)
		{

		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
