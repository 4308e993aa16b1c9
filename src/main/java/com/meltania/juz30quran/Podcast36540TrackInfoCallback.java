/*
 * Handles a finished tag lookup for one audio item. It clears the activity's pending task and
 * item, then copies the item's title and description plus any returned artist, album and year into
 * the track-info fields. Finally it opens dialog id 2.
 */
package com.meltania.juz30quran;

final class Podcast36540TrackInfoCallback implements TrackInfoListener {

	final Podcast36540 podcast;

	final AudioItem item;

	Podcast36540TrackInfoCallback(final Podcast36540 podcast36540, final AudioItem audioitem) {
		podcast = podcast36540;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, and only the three tag fields are blanked.
		if (trackinfo != null) {
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
