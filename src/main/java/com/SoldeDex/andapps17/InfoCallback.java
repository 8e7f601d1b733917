package com.SoldeDex.andapps17;

/**
 * Told the tags of a track on the UI thread.
 */
public interface InfoCallback {

    /**
     * @param result the tags, or null if the file could not be read
     */
    void onInfoLoaded(InfoResult result);
}
