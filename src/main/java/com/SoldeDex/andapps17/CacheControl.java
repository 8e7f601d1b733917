package com.SoldeDex.andapps17;

/**
 * Read access to the download cache for the rows of a podcast list.
 */
public interface CacheControl {

    /**
     * Told of every status change of a cache entry
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * @return the saved play position of the episode in milliseconds, 0 if none
     */
    int getProgress(String key);

    /**
     * @return the cache status of the episode, NONE if the cache does not know it
     */
    CacheItem.CacheState getStatus(String key);
}
