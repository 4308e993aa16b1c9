/*
 * Applies a tag lookup result for one audio item to its Podcast36542 owner. It removes dialog id 3
 * and clears the loader and pending item, then opens the track-info dialog, id 2.
 */
package com.meltania.juz30quran;

   final  class Podcast36542TrackInfoCallback implements TrackInfoListener {
		//
		// Variables
		//
		final Podcast36542 owner;
		final AudioItem item;
		
		//
		// Implemented interface methods
		//
	    @Override
		public final void onTrackInfo(TrackInfo trackInfo) {
	    	owner.removeDialog(3);
	    	owner.trackInfoLoader = null;
	    	owner.pendingTrackInfoItem = null;
			owner.trackInfoTitle = item.title;
	    	// With a null trackInfo the dialog still opens, and artist, album and year are set
	    	// blank. Title and description always come from the item.
	    	if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
	    	} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;
	    	owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);		
		}
		
		//
		// Constructor
		//
	    Podcast36542TrackInfoCallback(Podcast36542 podcast2, AudioItem audioItem) {
			owner = podcast2;
			this.item = audioItem;
		}
	}
