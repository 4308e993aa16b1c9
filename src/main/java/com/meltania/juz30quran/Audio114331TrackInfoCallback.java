/*
 * Handles the tags read for one item: closes the progress dialog, clears the pending task and
 * item, fills the screen's track-info fields, then opens the track-info dialog.
 */
package com.meltania.juz30quran;

final class Audio114331TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audio114331 audio;
	
	Audio114331TrackInfoCallback(Audio114331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// close the progress dialog
		audio.removeDialog(3);

		audio.trackInfoTask = null;
		audio.trackInfoItem = null;

		audio.trackInfoTitle = item.title;

		// A failed read, which AssetTrackInfoTask reports as null, leaves artist, album and year
		// empty.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;


		// show the track info dialog
		audio.showDialog(2);
	}

}
