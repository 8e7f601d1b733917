package com.SoldeDex.andapps17;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on a worker thread and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts carrying the request's extras. A CANCEL request stops the
 * running download of its uri at its next read and drops the queued ones requested before it.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    // Time of the last cancel request for each uri
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile String currentUri;
    private volatile Cancellable task;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the download that the worker is running.
        if (intent != null && "com.SoldeDex.andapps17.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
            if (uri != null) {
                // Stores the cancel's time rather than a flag, so requests made after the cancel
                // still run. Entries are never removed. A cancel without a timestamp uses the
                // current time.
                cancelTimes.put(uri, intent.getLongExtra("com.SoldeDex.andapps17.extra.TIMESTAMP", System.currentTimeMillis()));
                // Only the worker closes the connection whose body it reads: it stops at its next read
                Cancellable running = task;
                // Uses the local copy, since the worker may clear task between the check and the
                // call. Only the running download of the same uri is cancelled.
                if (uri.equals(currentUri) && running != null) {
                    running.cancel();
                }
            }
            // Cancel intents never reach onHandleIntent, so they do not wait in the queue behind
            // the download they cancel.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The worker sees this at its next read and reports CANCELLED.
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
        String uri = intent.getStringExtra("com.SoldeDex.andapps17.extra.FROM_URI");
        String path = intent.getStringExtra("com.SoldeDex.andapps17.extra.TO_PATH");
        Long cancelTime = cancelTimes.get(uri);
        // Drops requests made at or before the last cancel of their uri. A request without
        // TIMESTAMP counts as 0, so any cancel of its uri drops it. For example, with a cancel at
        // 1000, a request at 900 is dropped and one at 1001 runs.
        if (cancelTime != null && cancelTime >= intent.getLongExtra("com.SoldeDex.andapps17.extra.TIMESTAMP", 0)) {
            broadcast("CANCELLED", intent);
            return;
        }
        Cancellable signal = new CancelSignal();
        // Set before the connection opens, so a cancel that arrives during connect still reaches
        // this download.
        task = signal;
        currentUri = uri;
        // The body goes to path + ".part" and is renamed only on full success, so path never holds
        // a partial file.
        File part = new File(path + ".part");
        try {
            broadcast("DOWNLOADING", intent);
            download(intent, uri, part, signal);
            // download returns normally when cancelled between reads, so the cancel must be
            // checked here as well as in the catch.
            if (signal.isCancelled()) {
                broadcast("CANCELLED", intent);
            }
            else if (part.renameTo(new File(path))) {
                broadcast("DOWNLOADED", intent);
            }
            else {
                broadcastError(intent, getString(R.string.error_unable_to_save_file, path));
            }
        }
        catch (IOException e) {
            // A failure after a cancel is reported as CANCELLED, not ERROR.
            if (signal.isCancelled()) {
                broadcast("CANCELLED", intent);
            }
            else {
                broadcastError(intent, e.getMessage());
            }
        }
        finally {
            // Always runs. After a successful rename the .part file is gone; otherwise this
            // removes the partial file.
            part.delete();
            // Cleared so that a later cancel for this uri does not act on a finished download.
            currentUri = null;
            task = null;
        }
    }

    private void download(Intent intent, String uri, File part, Cancellable signal) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // Both limits are 15 s, for connecting and for each read, not for the whole download.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.SoldeDex.andapps17.extra.ACCEPT_HEADER");
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            // Only 200 is accepted. Any other status, 206 for example, is an error.
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.error_http_status, code, c.getResponseMessage()));
            }
            String type = c.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.SoldeDex.andapps17.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.error_unacceptable_type, type));
            }
            // An unknown length (-1) becomes 0. Then received == total never holds after data
            // arrives, so progress is limited by time alone.
            long total = Math.max(c.getContentLengthLong(), 0);
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long received = 0;
                long lastReport = 0;
                int count;
                // Cancel is checked before each read, so a stop can wait for one blocked read, up
                // to the 15 s read timeout.
                while (!signal.isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS every 250 ms, plus one when the last byte of a known
                    // length arrives. lastReport starts at 0, so the first chunk is always
                    // reported.
                    if (now - lastReport >= 250 || received == total) {
                        lastReport = now;
                        Intent progress = new Intent();
                        // Carries the request's extras, so receivers can tell which download this
                        // is.
                        progress.putExtras(intent);
                        progress.putExtra("com.SoldeDex.andapps17.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.SoldeDex.andapps17.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
        }
        finally {
            c.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtras(request);
        error.putExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE", message);
        broadcast("ERROR", error);
    }

    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent();
        // For example, "com.SoldeDex.andapps17.FileDownloader.broadcast.PROGRESS".
        intent.setAction("com.SoldeDex.andapps17.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        localBroadcastManager.sendBroadcast(intent);
    }
}
