/*
 * Passes stream info for its item to Audio114299.showTrackInfo, and on error keeps the returned
 * HTML in lastErrorHtml only for response codes -3 and -1.
 */
package com.meltania.juz30quran;

final class Audio114299ItemInfoCallback implements LiveStreamInfoTask.DownloadListener2 {
	final Audio114299 audio;

	final AudioItem item;

	Audio114299ItemInfoCallback(Audio114299 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1)
			audio.lastErrorHtml = html;
	}
}
