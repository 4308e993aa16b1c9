/*
 * Handles a finished track-info lookup for one item on Audio114319: it dismisses dialog 3, clears
 * the pending task and item, takes artist, album and year from the result or uses empty strings
 * when the result is null, resets scroll and opens dialog 2.
 */
package com.meltania.juz30quran;

final class Audio114319TrackInfoCallback implements TrackInfoListener {
	final Audio114319 audio;

	final AudioItem item;

	Audio114319TrackInfoCallback(Audio114319 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;

		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
