/*
 * Runnable that shows the track-info dialog for one audio item without tag data, taking only the
 * title and description from the item.
 */
package com.meltania.juz30quran;

   final  class Podcast36542ShowTrackInfoTask implements Runnable {
		//
		// Variables
		//
		final Podcast36542 owner;
		final AudioItem item;

		//
		// Implemented interface methods
		//
	    @Override
		public final void run() {
			owner.removeDialog(3);
			// The loader and pending item are nulled first. Then each field shown here is
			// overwritten, so nothing from a previous item remains when dialog id 2 opens.
			owner.trackInfoLoader = null;
			owner.pendingTrackInfoItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);		
	 	}
		
		//
		// Constructor
		//
	    Podcast36542ShowTrackInfoTask(Podcast36542 podcast2, AudioItem audioItem) {
			owner = podcast2;
			this.item = audioItem;
		}
	}
