/*
 * Passes a stream-info lookup result for one audio item back to its Podcast36542 owner. A success
 * calls showTrackInfo with the item, and error codes -3 or -1 save the response text in lastHtml.
 */
package com.meltania.juz30quran;

   final  class Podcast36542ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2 {
		//
		// Variables
		//
		final Podcast36542 owner;
		final AudioItem item;

		//
		// Implemented interface methods
		//
	    @Override
    	public final void onStreamInfo(StreamInfo streamInfo) {
    		owner.showTrackInfo(item, streamInfo);
    	}
    	
    	@Override
    	public final void onError(String response, int errorCode) {
    		if (errorCode == -3 || errorCode == -1) {
    			owner.lastHtml = response;  
    		}
    	}
		
		//
		// Constructor
		//
	    Podcast36542ItemInfoCallback(Podcast36542 podcast2, AudioItem audioItem) {
			owner = podcast2;
			this.item = audioItem;
		}
	}
