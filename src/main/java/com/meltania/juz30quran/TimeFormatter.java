package com.meltania.juz30quran;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times ("m:ss", or "h:mm:ss" from one hour) and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    // 95000 gives "1:35"; a negative time gives "0:00"
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    // AudioItem.duration is in seconds
    public static String formatSeconds(int seconds) {
        if (seconds < 0) seconds = 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    // byte counts as kilobytes, so that a progress bar's max and progress share one unit and fit an int
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    // format is R.string.downloading_x_of_y_bytesize
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    // format is R.string.downloading_x_bytesize, for a download of unknown size
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
