/*
 * Runs the same ScreenDriver scenarios for Podcast_1585086062_9868f10934: opening from the drawer,
 * streaming, download and delete, track info, the episode screen's controls, stopping a screen
 * before its services connect, and keeping the saved position across a download. A fresh driver is
 * made before each test and closed after it. Its rows also run newest first, from Note 3 down to
 * Note 1, so row 1 is episode2.mp3 and row 2 is episode1.mp3.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1585086062_9868f10934Test {

    /**
     * Base URL of this podcast's stub files on the local PodcastHost.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast_1585086062_9868f10934/";

    private ScreenDriver driver;

    @Before
    public void start() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void close() {
        driver.close();
    }

    private Podcast_1585086062_9868f10934 list() {
        return driver.launchList(Podcast_1585086062_9868f10934.class, 3);
    }

    @Test
    public void drawerOpensTheScreenWhichListsTheFeedsEpisodes() {
        // Drawer position 1 leads to this podcast, one after the other podcast's position 0.
        Podcast_1585086062_9868f10934 list = driver.openFromDrawer(1, Podcast_1585086062_9868f10934.class, 3);
        assertEquals("History Notes", list.getTitle().toString());
        assertEquals("Note 3: The Printing Press", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Note 2: The Silk Road", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.title_text));
        assertEquals("Note 1: The First Cities", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
    }

    @Test
    public void rowMenuStreamsPausesAndStops() {
        driver.streamPauseStop(list(), 1, HOST + "episode2.mp3");
    }

    @Test
    public void rowMenuDownloadsAndDeletes() {
        driver.downloadDelete(list(), 2, HOST + "episode1.mp3");
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() {
        Podcast_1585086062_9868f10934 list = list();
        // The tags are keyed on a DataSource made from the exact episode URL and an empty header
        // map, so they apply to row 0's episode.
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clara Holm");
        // This podcast's info view is checked for the year tag, which fills year_text, rather than
        // for an album.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        View info = driver.trackInfo(list, 0, () -> list.showingTrackInfo);
        assertEquals("Note 3: The Printing Press", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Clara Holm", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("2026", ScreenDriver.text(info, R.id.year_text));
        assertEquals("How books became cheap.", ScreenDriver.text(info, R.id.description_text));
        // Showing track info must leave no pending track item behind.
        assertNull(list.pendingTrackItem);
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585086062_9868f10934_Episode episode = driver.openEpisode(list(), 1, Podcast_1585086062_9868f10934_Episode.class);
        assertEquals("Note 2: The Silk Road", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("Trade from Xi'an to the Mediterranean.", ScreenDriver.text(episode, R.id.description_text));
        assertEquals("0:02", ScreenDriver.text(episode, R.id.time_total));
        // Row index 1 shows as "2 of 3" because the count is one-based.
        assertEquals("2 of 3", ScreenDriver.text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        // The URL and title passed here must belong to row 1, the episode opened above.
        driver.playSeekDownloadDeleteShare(episode, HOST + "episode2.mp3", "Note 2: The Silk Road");
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectUnbind() {
        driver.stopBeforeServicesConnect(list(), 1, Podcast_1585086062_9868f10934_Episode.class);
    }

    @Test
    public void downloadOnTheEpisodeScreenKeepsTheSavedPosition() {
        // Row 1's episode2.mp3 is the episode whose saved position must survive the download.
        driver.downloadKeepsTheSavedPosition(list(), Podcast_1585086062_9868f10934_Episode.class, HOST + "episode2.mp3");
    }
}
