/*
 * Background task that reads an audio file's tags from a URL with MediaMetadataRetriever and hands
 * an InfoResult, or null on failure, to its InfoCallback on the main thread. Only the first URL
 * passed to execute is read.
 */
package com.SoldeDex.andapps17;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server, given its URL.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, InfoResult> implements TrackInfoTask {

    private final InfoCallback callback;

    public RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected InfoResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new InfoResult(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(InfoResult result) {
        callback.onInfoLoaded(result);
    }
}
