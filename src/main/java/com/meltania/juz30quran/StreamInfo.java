package com.meltania.juz30quran;

/**
 * The status of a live stream, as its server's /7.html status page gives it. empty() stands for
 * "no status": screens compare with it by identity and then show the track without a status.
 */
public final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero while the stream has a source. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title now playing, never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
