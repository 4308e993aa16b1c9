package com.meltania.juz30quran;

final class Podcast36540$17 implements Runnable {
	final Podcast36540 this$0;

	final AudioItem val$item;

	Podcast36540$17(final Podcast36540 podcast36540,
			final AudioItem audioitem) {
		super();
		this$0 = podcast36540;
		val$item = audioitem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
	 * shoutcast blank.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
