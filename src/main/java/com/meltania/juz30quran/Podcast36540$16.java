package com.meltania.juz30quran;

final class Podcast36540$16 implements TrackInfoListener {

	final Podcast36540 this$0;

	final AudioItem val$item;

	Podcast36540$16(final Podcast36540 podcast36540, final AudioItem audioitem) {
		super();
		this$0 = podcast36540;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		// Dialog 3 and the progress dialogs are closed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		// A null trackinfo leaves artist, album and year blank. Title and description always come
		// from the item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
