/*
 * Robolectric tests of the audio cache services against a local HTTP server that PodcastHost
 * starts on port 8089. Each test drives AudioCacheService, AudioCacheLoader or AudioCacheSaver
 * directly through a ServiceRunner, records every local broadcast whose action is in the filter,
 * and waits with runUntil until the expected broadcast or state appears. Covered are download and
 * delete, cancelling, error replies, saving and reloading the cache file, and saves that overlap
 * with changes or cancels.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EPISODE = "http://127.0.0.1:8089/Podcast_1585086339_a348fe9762/episode1.mp3";

    private HttpServer host;
    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Filled by the receiver registered in setUp, in arrival order; count and extra read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = PodcastHost.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.SoldeDex.andapps17.AudioCache.broadcast." + action);
        }
        filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.SoldeDex.andapps17.FileDownloader.broadcast.ERROR");
        filter.addAction("com.SoldeDex.andapps17.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.SoldeDex.andapps17.AudioCacheSaver.broadcast.CANCELLED");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = runner.get(AudioCacheService.class);
        // Every test uses the map stored as audio_cache.dat, the same name SetRingtoneService
        // looks up.
        cache.switchTo("audio_cache.dat");
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    private boolean received(String action) {
        return count(action) > 0;
    }

    /**
     * Matches by suffix, so callers pass the class part too: "AudioCache.broadcast.SAVED" matches
     * com.SoldeDex.andapps17.AudioCache.broadcast.SAVED but not the AudioCacheSaver one, whose
     * action ends in "Saver.broadcast.SAVED".
     */
    private long count(String action) {
        return broadcasts.stream().filter(intent -> intent.getAction().endsWith(action)).count();
    }

    private void download(String uri) {
        assertTrue(cache.download(uri, false));
    }

    @Test
    public void downloadEndsWithTheFileOnDiskAndIsDeletedAgain() {
        download(EPISODE);
        runner.runUntil(() -> received("AudioCache.broadcast.DOWNLOADED"));

        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.length() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE));
        assertTrue(cache.hasFile(EPISODE));
        // A file already in the cache is not downloaded again, so the service stays out of the foreground
        download(EPISODE);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The call returns before the removal is done; the DELETED broadcast marks its end.
        assertTrue(cache.deleteCachedFile(EPISODE));
        runner.runUntil(() -> received("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(EPISODE));
    }

    @Test
    public void cancelStopsARunningDownload() {
        PodcastHost.answerSlowly(host, "/slow.mp3");
        String uri = "http://127.0.0.1:8089/slow.mp3";
        download(uri);
        // Waiting for DOWNLOADING makes the cancel hit a transfer in progress rather than one
        // still queued.
        runner.runUntil(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        long start = System.currentTimeMillis();
        cache.cancelDownload(uri);
        runner.runUntil(() -> received("FileDownloader.broadcast.CANCELLED"));

        // The slow reply must not hold up the cancel: under five seconds from the call to the
        // CANCELLED broadcast.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the finished name nor the .part file may be left behind.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void missingFileOrHtmlAnswerGivesError() {
        String missing = "http://127.0.0.1:8089/missing.mp3";
        download(missing);
        runner.runUntil(() -> errorMessage("AudioCache.broadcast.ERROR") != null);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));

        // This URL answers with an HTML page; the download must end in ERROR without a file, with
        // a FileDownloader message that names text/html.
        String page = "http://127.0.0.1:8089/7.html";
        download(page);
        runner.runUntil(() -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertTrue(errorMessage("FileDownloader.broadcast.ERROR").contains("text/html"));
    }

    private String errorMessage(String action) {
        return extra(action, "com.SoldeDex.andapps17.extra.ERROR_MESSAGE");
    }

    /**
     * The extra of the last broadcast of this action that has it
     */
    private String extra(String action, String name) {
        // Keeps overwriting, so the last matching broadcast wins; null if none has the extra.
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action) && intent.hasExtra(name)) {
                value = intent.getStringExtra(name);
            }
        }
        return value;
    }

    @Test
    public void savedCacheIsLoadedBackWithStatesAndProgress() {
        cache.setProgressWithStatus(EPISODE, 12345, CacheItem.CacheState.PAUSED);
        cache.setStatus("http://127.0.0.1:8089/other.mp3", CacheItem.CacheState.QUEUED);
        cache.setPinned(EPISODE, true);
        // Writes the cache file in the background; the test waits below until the file exists.
        AudioCacheService.requestSave(RuntimeEnvironment.getApplication(), cache);
        runner.runUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());

        // Registers null under the file name before the loader runs, so the checks below read what
        // the loader puts there rather than the map that was saved.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Calls onStartCommand directly instead of going through startService.
        runner.get(AudioCacheLoader.class).onStartCommand(
            new Intent(RuntimeEnvironment.getApplication(), AudioCacheLoader.class)
                .putExtra("com.SoldeDex.andapps17.extra.FILENAME", "audio_cache.dat"), 0, 99);
        runner.runUntil(() -> received("AudioCacheLoader.broadcast.LOADED"));

        AudioCacheMap loaded = AudioCacheService.findCache("audio_cache.dat");
        assertEquals(12345, loaded.getProgress(EPISODE));
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getStatus(EPISODE));
        assertTrue(loaded.hasFile(EPISODE));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("http://127.0.0.1:8089/other.mp3"));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedResetsTheEntry() {
        download(EPISODE);
        runner.runUntil(() -> received("AudioCache.broadcast.DOWNLOADED"));
        File file = new File(cache.getFilePath(EPISODE));

        // onDestroy runs right after the delete is asked for, so the removal ends with the service
        // gone; the entry must still be cleared in the shared map that findCache returns.
        assertTrue(cache.deleteCachedFile(EPISODE));
        cache.onDestroy();
        runner.runUntil(() -> received("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(AudioCacheService.findCache("audio_cache.dat").hasFile(EPISODE));
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNextTime() throws InterruptedException {
        // The short sleep gives the save time to start, so PAUSED is set while it runs rather than
        // before it.
        cache.setStatus(EPISODE, CacheItem.CacheState.QUEUED);
        AudioCacheService.requestSave(RuntimeEnvironment.getApplication(), cache);
        Thread.sleep(5);
        cache.setStatus(EPISODE, CacheItem.CacheState.PAUSED);
        runner.runUntil(() -> received("AudioCache.broadcast.SAVED"));

        AudioCacheService.requestSave(RuntimeEnvironment.getApplication(), cache);
        // The second request must produce its own SAVED broadcast rather than being taken as
        // already done.
        runner.runUntil(() -> count("AudioCache.broadcast.SAVED") == 2);
    }

    @Test
    public void cancelDuringASaveReportsCancelledAndTheQueuedSaveStillRuns() {
        AudioCacheSaver saver = runner.get(AudioCacheSaver.class);
        // This map's save sends a CANCEL to the saver from inside the save itself, so the cancel
        // meets a save that is running.
        AudioCacheService.registerCache("first.dat", new AudioCacheMap() {
            @Override
            public void save(Context context, String fileName, Cancellable cancel) throws IOException {
                // A CANCEL arrives while this save runs; the system destroys a service that stopped itself
                saver.onStartCommand(new Intent("com.SoldeDex.andapps17.AudioCacheSaver.action.CANCEL"), 0, 3);
                // Robolectric does not destroy a service that called stopSelf, so the test does it
                // to match what the system would do.
                if (shadowOf(saver).isStoppedBySelf()) {
                    saver.onDestroy();
                }
                super.save(context, fileName, cancel);
            }
        });
        AudioCacheService.registerCache("second.dat", new AudioCacheMap());
        // Start ids 1 and 2 queue two saves; the CANCEL above uses 3.
        saver.onStartCommand(saveRequest("first.dat"), 0, 1);
        saver.onStartCommand(saveRequest("second.dat"), 0, 2);

        runner.runUntil(() -> received("AudioCacheSaver.broadcast.SAVED"));
        // The second save still completes after the first is cancelled, and the cancel is reported
        // for first.dat with no file written.
        assertEquals("second.dat", extra("AudioCacheSaver.broadcast.SAVED", "com.SoldeDex.andapps17.extra.FILENAME"));
        assertEquals("first.dat", extra("AudioCacheSaver.broadcast.CANCELLED", "com.SoldeDex.andapps17.extra.FILENAME"));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("first.dat").exists());
    }

    private static Intent saveRequest(String filename) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioCacheSaver.class)
            .putExtra("com.SoldeDex.andapps17.extra.FILENAME", filename);
    }
}
