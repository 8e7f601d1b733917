/*
 * Reads a bundled asset's tags with MediaMetadataRetriever on a background thread and passes the
 * result, or null, to the callback on the main thread.
 */
package com.SoldeDex.andapps17;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset file; the descriptor is closed when done.
 */
public class AudioFileInfoTask extends AsyncTask<AssetFileDescriptor, Void, InfoResult> implements TrackInfoTask {

    private final InfoCallback callback;

    public AudioFileInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected InfoResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its offset and length select the asset inside the
            // packaged file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new InfoResult(retriever);
        }
        catch (RuntimeException e) {
            // A source the retriever cannot read gives the callback null.
            return null;
        }
        finally {
            try {
                retriever.release();
                // The descriptor is closed on success and on failure alike.
                files[0].close();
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
