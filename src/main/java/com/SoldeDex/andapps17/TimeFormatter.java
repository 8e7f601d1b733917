package com.SoldeDex.andapps17;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @return "m:ss", or "h:mm:ss" from one hour on; 95000 gives "1:35"
     */
    public static String formatMillis(int millis) {
        // Integer division drops the leftover milliseconds, so 95999 also gives "1:35".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours take the excess: 3725 seconds gives "1:02:05".
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * @param format a format with two string arguments, the bytes done and the total size
     */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * @param format a format with one string argument, the bytes done
     */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * @return the byte count in the units of a ProgressBar: whole kilobytes, so that sizes up to
     * 2 TB fit in an int
     */
    public static int toProgressUnits(long bytes) {
        // Leftover bytes are dropped: 1023 bytes give 0 and 2048 give 2.
        return (int) (bytes / 1024);
    }
}
