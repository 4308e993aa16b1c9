/*
 * Runnable that dismisses dialog 3, clears Audio114319's pending task and pendingTrackInfoItem,
 * copies the item's title and description into the trackInfo fields, blanks the shoutcast field,
 * resets the scroll position and marks track info as showing.
 */
package com.meltania.juz30quran;

final class Audio114319ShowTrackInfoTask implements Runnable {
	final Audio114319 audio;

	final AudioItem item;

	Audio114319ShowTrackInfoTask(Audio114319 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 from the item alone, leaving artist, album and year empty.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
