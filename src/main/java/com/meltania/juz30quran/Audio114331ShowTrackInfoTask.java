package com.meltania.juz30quran;

final class Audio114331ShowTrackInfoTask implements Runnable {

	final AudioItem item;
	final Audio114331 audio;
	
	Audio114331ShowTrackInfoTask(Audio114331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// close the progress dialog
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;

		// These are the same fields as in Audio114331TrackInfoCallback with a null TrackInfo.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;

		// show the track info dialog
		audio.showDialog(2);
	}

}
