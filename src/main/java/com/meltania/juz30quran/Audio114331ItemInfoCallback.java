/*
 * Forwards the stream info fetched for one item to the Audio114331 screen, so the result is shown
 * together with the item it was requested for.
 */
package com.meltania.juz30quran;

final class Audio114331ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2 {

	final AudioItem item;

	final Audio114331 audio;
	
	Audio114331ItemInfoCallback(Audio114331 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * keeps the returned page text for the error codes -3 and -1
	 */
	@Override
	public final void onError(String html, int errorCode) {

		// Other error codes leave lastErrorHtml as it was.
		if (errorCode == -3
				|| errorCode == -1) {

			audio.lastErrorHtml = html;
		}
	}

}
