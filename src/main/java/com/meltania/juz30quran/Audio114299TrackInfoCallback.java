/*
 * Handles a finished track-info lookup for one item: it dismisses dialog 3, clears the pending
 * task and item, takes artist, album and year from the result or uses empty strings when the
 * result is null, resets scroll and opens dialog 2.
 */
package com.meltania.juz30quran;

final class Audio114299TrackInfoCallback implements TrackInfoListener {
	final Audio114299 audio;

	final AudioItem item;

	Audio114299TrackInfoCallback(Audio114299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;

		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
