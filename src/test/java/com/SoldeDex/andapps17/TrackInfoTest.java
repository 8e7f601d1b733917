/*
 * Runs the stream-metadata and audio-file-tag tasks against a local HTTP host and a shadowed media
 * retriever, then checks what their callbacks receive, including the failure path when the host
 * answers 404.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The failure case compares this exact text against the uri the failure callback receives.
     */
    private static final String STREAM = "http://127.0.0.1:8089/stream.mp3";

    @SafeVarargs
    private static <P> void run(AsyncTask<P, Void, ?> task, P... params) throws Exception {
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamGivesItsStatusPageOrEmptyInfoAfterAFailure() throws Exception {
        // Holds infos and failure strings in arrival order, so the second run checks both their
        // kind and their sequence.
        List<Object> calls = new ArrayList<>();
        MetadataTask.Callback callback = new MetadataTask.Callback() {
            @Override
            public void onCallback(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onFailedCallback(String uri, int code) {
                calls.add(uri + " " + code);
            }
        };
        HttpServer host = PodcastHost.start();
        try {
            run(new MetadataTask(callback), STREAM);
            StreamInfo info = (StreamInfo) calls.get(0);
            assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            assertEquals("Live Session - Morning Mix", info.getStreamTitle());

            calls.clear();
            // Answering /7.html with 404 and no body (length -1) makes the task report code -3 and
            // then empty info.
            host.createContext("/7.html", exchange -> {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            run(new MetadataTask(callback), STREAM);
            assertEquals(Arrays.asList(STREAM + " -3", StreamInfo.empty()), calls);
        }
        finally {
            // Stopping with no delay in finally frees the host even when an assertion fails.
            host.stop(0);
        }
    }

    @Test
    public void assetGivesItsTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Podcast_1585086339_a348fe9762/intro.mp3");
        // The shadow retriever returns the metadata registered for a source with this descriptor,
        // offset and length.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome to Daily Talk");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Daily Talk Team");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        // A one-element array lets the lambda store the result, since locals captured by a lambda
        // must be effectively final.
        InfoResult[] result = new InfoResult[1];

        run(new AudioFileInfoTask(info -> result[0] = info), file);

        // No album was registered, so the expected empty string shows that a missing tag becomes
        // "".
        assertEquals(Arrays.asList("Welcome to Daily Talk", "Daily Talk Team", "", "2026", "Speech"),
            Arrays.asList(result[0].title, result[0].artist, result[0].album, result[0].year, result[0].genre));
    }
}
