package com.SoldeDex.andapps17;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page scheme://host:port/7.html of a live stream, given the stream's
 * URI.
 */
public final class MetadataTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoTask {

    /**
     * Told the result on the UI thread. A failed lookup calls onFailedCallback with the stream's
     * URI and a code, -1 for a page that is not a status page, -2 for a network error, -3 for an
     * HTTP error status; then onCallback with StreamInfo.empty().
     */
    public interface Callback {
        void onCallback(StreamInfo info);

        void onFailedCallback(String uri, int code);
    }

    private static final int MAX_PAGE_BYTES = 8192;

    private final Callback callback;
    /**
     * uri and error are set in doInBackground and read in onPostExecute. AsyncTask makes the
     * background writes visible on the UI thread.
     */
    private String uri;
    private int error;

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Only the first uri is used.
        uri = uris[0];
        HttpURLConnection c = null;
        try {
            URL stream = new URL(uri);
            c = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers give the page to browsers only, and the stream to other agents
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // A non-200 status gives -3 without reading the body.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                // Reading stops once 8192 bytes are held. One more buffer can overshoot this, to
                // at most 8191 + 1024 = 9215 bytes.
                while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            }
            finally {
                in.close();
            }
            // Decoded as UTF-8, whatever charset the server names.
            StreamInfo info = StreamInfo.parse7Html(page.toString("UTF-8"));
            if (info == null) {
                error = -1;
            }
            return info;
        }
        catch (IOException e) {
            error = -2;
            return null;
        }
        finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            // The failure is reported before onCallback with the empty info, so listeners learn
            // the reason first.
            callback.onFailedCallback(uri, error);
            info = StreamInfo.empty();
        }
        callback.onCallback(info);
    }
}
