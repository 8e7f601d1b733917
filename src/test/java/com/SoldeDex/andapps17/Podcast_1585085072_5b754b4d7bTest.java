/*
 * Runs the shared ScreenDriver scenarios against the Podcast_1585085072_5b754b4d7b list screen and
 * its episode screen. They cover opening from the drawer, streaming, download and delete, track
 * info, the episode screen's controls, stopping a screen before its services connect, and keeping
 * the saved position across a download. A fresh driver is made before each test and closed after
 * it. Rows run newest first, so row 0 is episode3.mp3, row 1 is episode2.mp3 and row 2 is
 * episode1.mp3, and each scenario's row and URL must agree.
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
public class Podcast_1585085072_5b754b4d7bTest {

    /**
     * Base URL of this podcast's stub files on the local PodcastHost.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast_1585085072_5b754b4d7b/";

    private ScreenDriver driver;

    @Before
    public void start() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void close() {
        driver.close();
    }

    private Podcast_1585085072_5b754b4d7b list() {
        return driver.launchList(Podcast_1585085072_5b754b4d7b.class, 3);
    }

    @Test
    public void drawerOpensTheScreenWhichListsTheFeedsEpisodes() {
        // Drawer position 0 leads to this podcast; the other podcast test uses position 1.
        Podcast_1585085072_5b754b4d7b list = driver.openFromDrawer(0, Podcast_1585085072_5b754b4d7b.class, 3);
        assertEquals("Science Hour", list.getTitle().toString());
        assertEquals("Stars", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Magnets", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.title_text));
        assertEquals("Atoms", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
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
        Podcast_1585085072_5b754b4d7b list = list();
        // The tags are keyed on a DataSource made from the exact episode URL and an empty header
        // map, and the info view must show them for row 0.
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Eva Park");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Science Hour");
        // The lambda lets the driver wait until the screen flags that the track info view is
        // showing.
        View info = driver.trackInfo(list, 0, () -> list.showingTrackInfo);
        assertEquals("Stars", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Eva Park", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("Science Hour", ScreenDriver.text(info, R.id.album_text));
        assertEquals("How stars are born and die.", ScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585085072_5b754b4d7b_Episode episode = driver.openEpisode(list(), 1, Podcast_1585085072_5b754b4d7b_Episode.class);
        assertEquals("Magnets", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("Why magnets attract iron.", ScreenDriver.text(episode, R.id.description_text));
        assertEquals("0:02", ScreenDriver.text(episode, R.id.time_total));
        // Row index 1 shows as "2 of 3" because the count is one-based.
        assertEquals("2 of 3", ScreenDriver.text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        // The URL and title passed here must belong to row 1, the episode opened above.
        driver.playSeekDownloadDeleteShare(episode, HOST + "episode2.mp3", "Magnets");
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectUnbind() {
        driver.stopBeforeServicesConnect(list(), 1, Podcast_1585085072_5b754b4d7b_Episode.class);
    }

    @Test
    public void downloadOnTheEpisodeScreenKeepsTheSavedPosition() {
        driver.downloadKeepsTheSavedPosition(list(), Podcast_1585085072_5b754b4d7b_Episode.class, HOST + "episode2.mp3");
    }
}
