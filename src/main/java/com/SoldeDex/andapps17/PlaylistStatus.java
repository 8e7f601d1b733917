package com.SoldeDex.andapps17;

/**
 * Status of the playlist managers' last task. The names are stored in shared preferences and read
 * back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf throw on names that were already stored.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
