package com.meltania.juz30quran;

/**
 * The tags of an audio file, as the track info dialog shows them. A tag the file lacks is "".
 */
public final class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
