/*
 * Routes a stream-info lookup result for one audio item back to its Podcast36540 activity, which
 * passes the StreamInfo on to showTrackInfo.
 */
package com.meltania.juz30quran;

final class Podcast36540ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2 {

	final Podcast36540 podcast;

	final AudioItem item;

	Podcast36540ItemInfoCallback(final Podcast36540 podcast36540, final AudioItem audioitem) {
		podcast = podcast36540;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streaminfo) {
		podcast.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onError(final String s, final int i) {
		// Only codes -3 and -1 store the text in lastBadHtml, and every other code is dropped.
		switch (i) {
		case -3:
		case -1:
			podcast.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
