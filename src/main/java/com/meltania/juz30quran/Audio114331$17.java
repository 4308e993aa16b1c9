package com.meltania.juz30quran;

final class Audio114331$17 implements TrackInfoCallback {

	final AudioItem item;
	final Audio114331 audio;
	
	Audio114331$17(Audio114331 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// close the progress dialog
		audio.removeDialog(3);

		Audio114331.access$4900(audio);

		audio.trackInfoTitle = item.title;

		// Without track info, artist, album and year are set to empty strings, so no values from
		// an earlier item remain.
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

		Audio114331.access$4700(audio);

		// showingTrackInfo is set before access$5100 runs and the dialog is shown.
		audio.showingTrackInfo = true;

		Audio114331.access$5100(audio);

		// show the track info dialog
		audio.showDialog(2);
	}

}
