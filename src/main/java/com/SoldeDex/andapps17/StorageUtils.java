package com.SoldeDex.andapps17;

import android.os.Environment;

/**
 * Checks on the storage that downloaded episodes are kept on.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return true if external storage is mounted and writable
     */
    public static boolean isExternalStorageAvailable() {
        // Storage that is mounted read-only reports a different state, so it counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
