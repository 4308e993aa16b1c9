/*
 * Runnable that dismisses dialog 3, clears Audio114299's pending task and item, copies the item's
 * title and description into the track fields, blanks the shoutcast field, resets the scroll
 * position and marks track info as showing.
 */
package com.meltania.juz30quran;

final class Audio114299ShowTrackInfoTask implements Runnable {
	final Audio114299 audio;

	final AudioItem item;

	Audio114299ShowTrackInfoTask(Audio114299 audio, AudioItem item) {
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
		audio.pendingItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
