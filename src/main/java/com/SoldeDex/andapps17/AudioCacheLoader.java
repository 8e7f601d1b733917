/*
 * Loads a saved cache index off the main thread, queued one request at a time by IntentService.
 * Each request names a file; it is read into a fresh AudioCacheMap, and only an uncancelled read
 * is handed to AudioCacheService. The outcome becomes the last segment of the broadcast action.
 * onDestroy cancels the signal of a load still running.
 */
package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file at a time on a worker thread, registers the loaded cache under the file's
 * name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local broadcast carrying the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Signal of the load in progress, null between requests; volatile because onDestroy reads it
     * on the main thread while onHandleIntent sets it on the worker thread.
     */
    private volatile Cancellable task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Cancellable running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.SoldeDex.andapps17.extra.FILENAME");
        String result;
        // A new signal per request, so a cancel from onDestroy reaches only the load running at
        // that moment.
        Cancellable signal = new CancelSignal();
        task = signal;
        try {
            // Reading into a fresh map means a cancelled or failed read never leaves a half-filled
            // cache registered.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            cache.checkFile(this, filename, signal);
            if (signal.isCancelled()) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch has to come before the
            // general one; openFileInput throws it when no index was ever saved.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        finally {
            task = null;
        }
        Intent response = new Intent();
        // For example, a missing file gives the action
        // "com.SoldeDex.andapps17.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        response.setAction("com.SoldeDex.andapps17.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the request's extras, FILENAME included, so receivers can tell which
        // file it answers.
        response.putExtras(intent);
        localBroadcastManager.sendBroadcast(response);
    }
}
