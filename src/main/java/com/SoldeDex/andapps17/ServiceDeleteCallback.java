package com.SoldeDex.andapps17;

// Ignores the result of deleting a merged cache file
final class ServiceDeleteCallback implements FileDeleteTask.DeleteCallback {

    final String path;
    final AudioCacheService service;

    ServiceDeleteCallback(AudioCacheService service, String path) {

        this.service = service;
        this.path = path;
    }

    /**
     * Does nothing whether or not the delete worked.
     */
    @Override
    public final void onResult(boolean success) {
    }

}
