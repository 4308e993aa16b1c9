/*
 * Receives a finished track-info lookup for one item: it dismisses dialog 3, clears the activity's
 * pending-lookup fields, fills its trackInfo fields from the result and the item, then refreshes
 * the list and shows dialog 2.
 */
package com.meltania.juz30quran;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Podcast36545 activity;
	final AudioItem audioItem;
	
    TrackInfoCallback(Podcast36545 podcast, AudioItem item) {
        activity = podcast;
        audioItem = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo TrackInfo) {
		Podcast36545 podcast = activity;
		AudioItem item = audioItem;
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.gettingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so no values remain from an earlier item.
		if (TrackInfo != null) {
			podcast.trackInfoArtist = TrackInfo.artist;
			podcast.trackInfoAlbum = TrackInfo.album;
			podcast.trackInfoYear = TrackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
   		podcast.refreshList();
		podcast.showDialog(2);
	}
	
} // TrackInfoCallback
