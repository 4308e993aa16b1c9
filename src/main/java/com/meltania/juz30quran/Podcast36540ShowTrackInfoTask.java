/*
 * Runnable that opens the track-info dialog for one item using only its title and description,
 * with artist, album, year and shoutcast blanked.
 */
package com.meltania.juz30quran;

final class Podcast36540ShowTrackInfoTask implements Runnable {
	final Podcast36540 podcast;

	final AudioItem item;

	Podcast36540ShowTrackInfoTask(final Podcast36540 podcast36540,
			final AudioItem audioitem) {
		podcast = podcast36540;
		item = audioitem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// The pending task and item are cleared before the dialog opens, just as they are when tag
		// data arrives.
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
