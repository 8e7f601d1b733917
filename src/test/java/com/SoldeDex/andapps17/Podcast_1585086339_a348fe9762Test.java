/*
 * Checks the Daily Talk launcher screen, whose list has five rows: three episodes newest first,
 * then further entries, with Daily Talk Live at row 3. Unlike the sibling tests, one list screen
 * is launched before each test and shared by all its steps. A test can also swap the host's feed
 * to check refresh. Tests drive the row context menu, the control bar and the episode screen, then
 * read the AudioService and AudioCacheService from the driver's runner, using runUntil to wait
 * until their asynchronous state settles.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1585086339_a348fe9762Test {

    /**
     * Prefix of every episode URL compared with the player's current item and the cache's keys.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast_1585086339_a348fe9762/";

    private ScreenDriver driver;
    /**
     * Set in launch() before each test, so every test starts from a complete five-row list.
     */
    private Podcast_1585086339_a348fe9762 list;

    @Before
    public void launch() throws Exception {
        driver = new ScreenDriver();
        // Waits for all five rows; a test that reads or taps a row before the adapter is full
        // would see fewer children.
        list = driver.launchList(Podcast_1585086339_a348fe9762.class, 5);
    }

    @After
    public void close() {
        driver.close();
    }

    @Test
    public void launcherListsTheFeedsEpisodes() {
        // Writes the title and each row's title and date to the test output; only the assertions
        // below decide the result.
        System.out.println(list.getTitle());
        for (int i = 0; i < 5; i++) {
            View row = ScreenDriver.row(list, i);
            System.out.println("  " + ScreenDriver.text(row, R.id.title_text) + "  " + ScreenDriver.text(row, R.id.date_text));
        }
        // Rows are newest first: episode 3 is on top, episode 1 is at row 2, and the live entry
        // comes after the episodes at row 3.
        assertEquals("Episode 3: Rain", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Episode 1: Hello", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
        assertEquals("Daily Talk Live", ScreenDriver.text(ScreenDriver.row(list, 3), R.id.title_text));
        assertEquals("Daily Talk", list.getTitle().toString());
    }

    @Test
    public void drawerListsTheSixPodcasts() {
        // The drawer lists six podcasts, and the sibling tests open their screens from it by
        // position, with Science Hour first and Music Stories at position 5.
        ListView drawer = (ListView) list.findViewById(R.id.drawer_list);
        assertEquals(6, drawer.getAdapter().getCount());
        assertEquals("Science Hour", drawer.getAdapter().getItem(0).toString());
        assertEquals("Music Stories", drawer.getAdapter().getItem(5).toString());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        // Reads the stub feed from disk and inserts a new item in front of the first existing one,
        // so Episode 4 becomes the newest entry.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/podcast-host/Podcast_1585086339_a348fe9762/feed.xml")), "UTF-8")
            .replaceFirst("<item>", "<item><title>Episode 4: Snow</title><enclosure url=\"" + HOST + "episode4.mp3\"/></item><item>");
        // Serves the edited feed at the feed's path on this test's host; the body length must go
        // in the headers before the body is written.
        driver.host.createContext("/Podcast_1585086339_a348fe9762/feed.xml", exchange -> {
            byte[] body = feed.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Refresh fetches the feed again; the wait ends when the list grows from five rows to six,
        // with the new episode in row 0.
        shadowOf(list).clickMenuItem(R.id.refresh);
        driver.runUntil(() -> ScreenDriver.adapter(list).getItemCount() == 6);
        assertEquals("Episode 4: Snow", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() {
        AudioService player = driver.player();
        driver.choose(ScreenDriver.row(list, 1), "Stream");
        assertTrue(player.isPlaying());
        assertEquals(HOST + "episode2.mp3", player.getCurrentItem().uri);
        assertEquals("Playing", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.status_text));

        // Lets 1.2 s of playback pass on the main looper so the position is past zero when paused,
        // which gives the later check that Rewind returns to 0 its meaning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        driver.choose(ScreenDriver.row(list, 1), "Pause");
        assertTrue(player.isPaused());
        assertEquals("Paused", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.status_text));

        // Rewind chosen while paused moves the position back to the start.
        driver.choose(ScreenDriver.row(list, 1), "Rewind");
        assertEquals(0, player.getCurrentPosition());
        driver.choose(ScreenDriver.row(list, 1), "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void controlBarMovesToTheNextEpisodePausesAndStops() {
        AudioService player = driver.player();
        // Pressing Play with no episode chosen leaves the control bar on its idle title; the wait
        // confirms this state before Next is pressed.
        list.findViewById(R.id.play).performClick();
        driver.runUntil(() -> "No track is playing".equals(ScreenDriver.text(list, R.id.track_title)));
        // Next walks down the list from the top: first episode3.mp3 at row 0, then episode2.mp3 at
        // row 1.
        list.findViewById(R.id.next).performClick();
        driver.runUntil(() -> player.isPlaying() && (HOST + "episode3.mp3").equals(player.getCurrentItem().uri));
        list.findViewById(R.id.next).performClick();
        driver.runUntil(() -> player.isPlaying() && (HOST + "episode2.mp3").equals(player.getCurrentItem().uri));

        list.findViewById(R.id.pause).performClick();
        // Control-bar presses reach the player asynchronously, so each step waits for the state
        // instead of asserting at once.
        driver.runUntil(player::isPaused);
        list.findViewById(R.id.stop).performClick();
        driver.runUntil(player::isStopped);
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletes() {
        AudioCacheService cache = driver.cache();
        // Row 2 is episode 1; the wait ends once the cache reports the file, and then the row
        // status and the file on disk are checked.
        driver.choose(ScreenDriver.row(list, 2), "Download");
        driver.runUntil(() -> cache.hasFile(HOST + "episode1.mp3"));
        assertEquals("Downloaded", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.status_text));
        File file = new File(cache.getFilePath(HOST + "episode1.mp3"));
        assertTrue(file.exists());

        driver.choose(ScreenDriver.row(list, 2), "Delete download");
        // A delete counts as done only when both the file and the cache entry are gone.
        driver.runUntil(() -> !file.exists() && !cache.hasFile(HOST + "episode1.mp3"));

        // A slow answer for episode2.mp3 keeps its download in DOWNLOADING long enough for the
        // Cancel download item to be offered; choose fails if the item is missing.
        PodcastHost.answerSlowly(driver.host, "/Podcast_1585086339_a348fe9762/episode2.mp3");
        driver.choose(ScreenDriver.row(list, 1), "Download");
        driver.runUntil(() -> cache.getStatus(HOST + "episode2.mp3") == CacheItem.CacheState.DOWNLOADING);
        driver.choose(ScreenDriver.row(list, 1), "Cancel download");
        driver.runUntil(() -> cache.getStatus(HOST + "episode2.mp3") == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no file in the cache.
        assertFalse(cache.hasFile(HOST + "episode2.mp3"));
    }

    @Test
    public void trackInfoShowsEpisodeTagsAndStreamStatus() {
        // Tags for the row 0 episode, registered before its track info is asked for because the
        // dialog reads them then.
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 3: Rain");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Daily Talk");
        driver.choose(ScreenDriver.row(list, 0), "Track info");
        driver.runUntil(() -> list.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 3: Rain", ScreenDriver.text(info.findViewById(android.R.id.content), R.id.title_text));
        assertEquals("Ann Lee", ScreenDriver.text(info.findViewById(android.R.id.content), R.id.artist_text));
        info.dismiss();
        // Clears the flag so that the next wait needs a new dialog and does not pass at once on
        // this one.
        list.showingTrackInfo = false;

        // Row 3 is the live entry: its track info gives stream status text, read here from the
        // list's fields rather than from the dialog's views.
        driver.choose(ScreenDriver.row(list, 3), "Track info");
        driver.runUntil(() -> list.showingTrackInfo);
        String status = list.trackInfoShoutcast;
        // The status text is passed as the failure message, so a mismatch shows what was received.
        assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128"));
        assertTrue(list.trackInfoTitle.endsWith("Live Session - Morning Mix"));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585086339_a348fe9762_Episode episode = driver.openEpisode(list, 1, Podcast_1585086339_a348fe9762_Episode.class);
        assertEquals("Episode 2: Bread", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("How bread rises.", ScreenDriver.text(episode, R.id.description_text));
        assertEquals("0:02", ScreenDriver.text(episode, R.id.time_total));
        // Row 1 counted from one, out of all five rows, including the live entries.
        assertEquals("2 of 5", ScreenDriver.text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

        driver.playSeekDownloadDeleteShare(episode, HOST + "episode2.mp3", "Episode 2: Bread");
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectUnbind() {
        // Row 1 supplies the intent for the episode screen, which is started and then stopped
        // before its services connect.
        driver.stopBeforeServicesConnect(list, 1, Podcast_1585086339_a348fe9762_Episode.class);
    }

    @Test
    public void downloadOnTheEpisodeScreenKeepsTheSavedPosition() {
        // Streams row 0, opens the row 1 episode screen, stores a saved position of 1500 ms for
        // episode2.mp3, downloads it and expects the same 1500 afterwards.
        driver.downloadKeepsTheSavedPosition(list, Podcast_1585086339_a348fe9762_Episode.class, HOST + "episode2.mp3");
    }
}
