/*
 * Checks the Music Stories list screen and its episode screen against the in-process podcast host,
 * each test on a fresh ScreenDriver. The list shows three episodes newest first, so row 0 is
 * episode3.mp3, row 1 is episode2.mp3 and row 2 is episode1.mp3. Most tests run a shared driver
 * step on a freshly launched list. The track-info test covers two cases: tags that can be read,
 * and a retriever that throws, in which case the dialog still shows with only the title and URL.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1585086465_a88813c79dTest {

    /**
     * Prefix of every episode URL; the track info shows the full URL in its description view.
     */
    private static final String HOST = "http://127.0.0.1:8089/Podcast_1585086465_a88813c79d/";

    private ScreenDriver driver;

    @Before
    public void start() throws Exception {
        // Each test gets its own driver, which means its own host, services and media info.
        driver = new ScreenDriver();
    }

    @After
    public void close() {
        // Stops the host that this test's driver started, with zero delay.
        driver.close();
    }

    private Podcast_1585086465_a88813c79d list() {
        // Starts a new list screen per call and waits until its adapter reports three rows.
        return driver.launchList(Podcast_1585086465_a88813c79d.class, 3);
    }

    @Test
    public void drawerOpensTheScreenWhichListsTheFeedsEpisodes() {
        // Position 5 is the last entry in the launcher's drawer; the helper checks that the
        // started intent is for this class.
        Podcast_1585086465_a88813c79d list = driver.openFromDrawer(5, Podcast_1585086465_a88813c79d.class, 3);
        assertEquals("Music Stories", list.getTitle().toString());
        assertEquals("Story 3: The Last Waltz", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Story 1: First Song", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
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
    public void trackInfoShowsTheEpisodesTagsAndUrlOrOnlyItsTitleAndUrl() {
        Podcast_1585086465_a88813c79d list = list();
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        // Only the artist tag is set, for the row 0 episode; the description view is then expected
        // to show the episode URL.
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mia Cole");
        View info = driver.trackInfo(list, 0, () -> list.infoDialogRequested);
        assertEquals("Story 3: The Last Waltz", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Mia Cole", ScreenDriver.text(info, R.id.artist_text));
        assertEquals(HOST + "episode3.mp3", ScreenDriver.text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Resets the flag so the next wait needs a second dialog and does not pass on the first.
        list.infoDialogRequested = false;

        // Tags that cannot be read still give the dialog, with the title and URL only
        DataSource unreadable = DataSource.toDataSource(HOST + "episode2.mp3", new HashMap<String, String>());
        // Makes the retriever throw when asked for the episode2.mp3 source, which is the row 1
        // episode.
        ShadowMediaMetadataRetriever.addException(unreadable, new IllegalArgumentException());
        driver.choose(ScreenDriver.row(list, 1), "Track info");
        driver.runUntil(() -> list.infoDialogRequested);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no tags, the title still comes through, the artist is an empty string and the URL
        // is the row's enclosure.
        assertEquals(Arrays.asList("Story 2: Night Train", "", HOST + "episode2.mp3"),
            Arrays.asList(list.infoTitle, list.infoArtist, list.infoUrl));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585086465_a88813c79d list = list();
        Podcast_1585086465_a88813c79d_Episode episode = driver.openEpisode(list, 1, Podcast_1585086465_a88813c79d_Episode.class);
        assertEquals("Story 2: Night Train", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("A blues heard on a night train.", ScreenDriver.text(episode, R.id.description_text));
        assertEquals("0:02", ScreenDriver.text(episode, R.id.time_total));
        // Row 1 counted from one, out of the three rows in the list.
        assertEquals("2 of 3", ScreenDriver.text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

        driver.playSeekDownloadDeleteShare(episode, HOST + "episode2.mp3", "Story 2: Night Train");
    }

    @Test
    public void screensStoppedBeforeTheirServicesConnectUnbind() {
        // Compares the bound service connections before and after starting and stopping fresh list
        // and episode screens, expecting no change.
        driver.stopBeforeServicesConnect(list(), 1, Podcast_1585086465_a88813c79d_Episode.class);
    }

    @Test
    public void downloadOnTheEpisodeScreenKeepsTheSavedPosition() {
        // Saved position 1500 ms for episode2.mp3 must be unchanged after it is downloaded from
        // its episode screen while row 0 streams.
        driver.downloadKeepsTheSavedPosition(list(), Podcast_1585086465_a88813c79d_Episode.class, HOST + "episode2.mp3");
    }
}
