package com.meltania.juz30quran;

final class Podcast36540$15 implements LiveStreamInfoTask.DownloadListener2 {

	final Podcast36540 this$0;

	final AudioItem val$item;

	Podcast36540$15(final Podcast36540 podcast36540, final AudioItem audioitem) {
		super();
		this$0 = podcast36540;
		val$item = audioitem;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streaminfo) {
		this$0.showTrackInfo(val$item, streaminfo);
	}

	@Override
	public final void onError(final String s, final int i) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped.
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
