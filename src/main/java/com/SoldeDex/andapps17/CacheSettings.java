package com.SoldeDex.andapps17;

/**
 * How the download cache treats its entries when a podcast list is opened.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Downloaded episodes stay on disk, pinned in the cache, until the user deletes them.
     */
    public static boolean keepDownloadsOnDisk() {
        // Constant answers that read no preference, so both switches are always on.
        return true;
    }

    /**
     * Downloads still queued when the app stopped are started again.
     */
    public static boolean restartQueuedDownloads() {
        return true;
    }
}
