package com.SoldeDex.andapps17;

import android.content.Context;

/**
 * One entry of the download cache: the state of an episode, its saved play position and the file
 * it was downloaded to.
 */
public class CacheItem {

    /**
     * The names are stored in the cache files and sent in broadcasts, so they must not change.
     */
    public enum CacheState {
        /**
         * NONE has no label resource: 0 marks that, and getLabel gives "" for it.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelRes;

        CacheState(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * @return the text for an episode's status line; empty for NONE
         */
        public String getLabel(Context context) {
            return (labelRes != 0) ? context.getString(labelRes) : "";
        }
    }

    /**
     * One shared instance for every empty() call. Its fields are public, so a write to it would
     * show in every later empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /**
     * Name of the downloaded file in the cache directory, "" if none
     */
    public String fileName = "";
    public String tempPath = "";
    public boolean ready;
    /**
     * Saved play position in milliseconds
     */
    public int progress;

    /**
     * @return the entry of an episode the cache does not know
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
