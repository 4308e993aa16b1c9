/*
 * When run, shows the track-info dialog for one item without any looked-up data: it dismisses
 * dialog 3, clears the pending-lookup fields, takes title and description from the item and blanks
 * the other fields.
 */
package com.meltania.juz30quran;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Podcast36545 activity;
	final AudioItem audioItem;
	
    TrackInfoFallbackRunnable(Podcast36545 podcast, AudioItem item) {
        activity = podcast;
        audioItem = item;
    }

    @Override
	public final void run() {
		Podcast36545 podcast = activity;
		AudioItem item = audioItem;
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.gettingTrackItem = null;
		// Unlike TrackInfoCallback, the list is refreshed before the trackInfo fields and
		// showingTrackInfo are set.
		podcast.refreshList();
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
	
} // TrackInfoFallbackRunnable
