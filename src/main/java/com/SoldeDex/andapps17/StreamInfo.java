package com.SoldeDex.andapps17;

/**
 * Status of a live stream's Shoutcast server, as its status page /7.html gives it: the body is
 * "currentlisteners,status,peak,max,unique,bitrate,title".
 */
public final class StreamInfo {

    /**
     * All counts are 0 and the title is empty. Callers compare against this instance by identity,
     * not by value.
     */
    private static final StreamInfo EMPTY = new StreamInfo(new int[6], "");

    public final int currentListeners;
    /**
     * 0 when the stream has no source, else online
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s
     */
    public final int bitrate;
    private final String streamTitle;

    /**
     * values must hold at least six entries, in the order of the page.
     */
    private StreamInfo(int[] values, String streamTitle) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.streamTitle = streamTitle;
    }

    /**
     * @return the info that stands for none; compare by identity
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * @return the current song title, "" if none
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * @return the info in a status page, or null if the page is not one
     */
    static StreamInfo parse7Html(String html) {
        // The title is last and may hold commas itself
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // For "<body>12,1,40,100,25,128,Artist - Song, Live</body>" the tags are stripped, and the
        // split gives six numbers and the title "Artist - Song, Live".
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Spaces around numbers are allowed. A non-number or a value beyond the int range
                // makes the whole page invalid.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(values, fields[6].trim());
    }
}
