package com.meltania.juz30quran;

/**
 * Receives the tags read by an AssetTrackInfoTask or a RemoteTrackInfoTask, on the UI thread.
 * A null TrackInfo means the tags could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
