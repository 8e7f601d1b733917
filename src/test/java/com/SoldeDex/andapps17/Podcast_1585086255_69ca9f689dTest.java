/*
 * Checks the Book Club list screen and its episode screen against the in-process podcast host,
 * using a fresh ScreenDriver for every test. The list shows three episodes newest first, so row 0
 * is episode3.mp3, row 1 is episode2.mp3 and row 2 is episode1.mp3. Most tests hand a freshly
 * launched list to a shared driver step that streams, downloads, shows track info, opens the
 * episode screen or stops screens early. Track-info tags are registered on the retriever shadow
 * before the row menu is used, because the dialog reads them at that point.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;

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
public class Podcast_1585086255_69ca9f689dTest {

    /**
     * Prefix of every episode URL that the player and cache are checked against; the last path
     * segment is this feed's folder on the host.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast_1585086255_69ca9f689d/";

    private ScreenDriver driver;

    @Before
    public void start() throws Exception {
        // A new driver per test starts its own host, registers both services with its runner and
        // sets the three-second media info, so no player or cache state carries over between
        // tests.
        driver = new ScreenDriver();
    }

    @After
    public void close() {
        // Stops the host this test's driver started, with no delay.
        driver.close();
    }

    private Podcast_1585086255_69ca9f689d list() {
        // Each call launches a new list screen and waits until its adapter holds three rows, so
        // calling this twice gives two separate screens.
        return driver.launchList(Podcast_1585086255_69ca9f689d.class, 3);
    }

    @Test
    public void drawerOpensTheScreenWhichListsTheFeedsEpisodes() {
        // Drawer position 2 on the launcher opens this screen; openFromDrawer checks that the
        // started intent names this class before it launches it.
        Podcast_1585086255_69ca9f689d list = driver.openFromDrawer(2, Podcast_1585086255_69ca9f689d.class, 3);
        assertEquals("Tech Weekly", list.getTitle().toString());
        assertEquals("Week 3: Batteries", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Week 2: Chips", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.title_text));
        assertEquals("Week 1: Cables", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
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
        Podcast_1585086255_69ca9f689d list = list();
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        // Tags are keyed by the episode3.mp3 data source because row 0, which the track info is
        // asked for, is the newest episode.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kim Park");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_GENRE, "Technology");
        View info = driver.trackInfo(list, 0, () -> list.trackInfoShown);
        assertEquals("Week 3: Batteries", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Kim Park", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("Technology", ScreenDriver.text(info, R.id.year_text));
        assertEquals("How a phone battery ages.", ScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585086255_69ca9f689d_Episode episode = driver.openEpisode(list(), 1, Podcast_1585086255_69ca9f689d_Episode.class);
        assertEquals("Week 2: Chips", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("What a chip factory makes.", ScreenDriver.text(episode, R.id.description_text));
        assertEquals("0:02", ScreenDriver.text(episode, R.id.time_total));
        // Row 1 counted from one, out of the list's three rows.
        assertEquals("2 of 3", ScreenDriver.text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        driver.playSeekDownloadDeleteShare(episode, HOST + "episode2.mp3", "Week 2: Chips");
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectUnbind() {
        driver.stopBeforeServicesConnect(list(), 1, Podcast_1585086255_69ca9f689d_Episode.class);
    }

    @Test
    public void downloadOnTheEpisodeScreenKeepsTheSavedPosition() {
        driver.downloadKeepsTheSavedPosition(list(), Podcast_1585086255_69ca9f689d_Episode.class, HOST + "episode2.mp3");
    }
}
