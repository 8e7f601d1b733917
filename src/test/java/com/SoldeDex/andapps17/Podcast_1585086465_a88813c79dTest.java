package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1585086465_a88813c79dTest {

    private static final String HOST = "http://127.0.0.1:8089/Podcast_1585086465_a88813c79d/";

    private ScreenDriver driver;

    @Before
    public void start() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void close() {
        driver.close();
    }

    private Podcast_1585086465_a88813c79d list() {
        return driver.launchList(Podcast_1585086465_a88813c79d.class, 3);
    }

    @Test
    public void drawerOpensTheScreenWhichListsTheFeedsEpisodes() {
        Podcast_1585086339_a348fe9762 launcher = driver.launchList(Podcast_1585086339_a348fe9762.class, 5);
        ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
        assertEquals("Music Stories", drawer.getAdapter().getItem(5).toString());
        shadowOf(drawer).performItemClick(5);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast_1585086465_a88813c79d.class.getName(), intent.getComponent().getClassName());

        Podcast_1585086465_a88813c79d list = driver.launch(Podcast_1585086465_a88813c79d.class, intent);
        driver.runUntil(() -> ScreenDriver.adapter(list) != null && ScreenDriver.adapter(list).getItemCount() == 3);
        assertEquals("Music Stories", list.getTitle().toString());
        assertEquals("Story 3: The Last Waltz", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Story 1: First Song", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
    }

    @Test
    public void rowMenuPlaysPausesAndStops() {
        Podcast_1585086465_a88813c79d list = list();
        AudioService player = driver.player();
        driver.choose(ScreenDriver.row(list, 1), "Stream");
        assertTrue(player.isPlaying());
        assertEquals(HOST + "episode2.mp3", player.getCurrentItem().uri);
        assertEquals("Playing", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.status_text));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        driver.choose(ScreenDriver.row(list, 1), "Pause");
        assertTrue(player.isPaused());
        assertEquals("Paused", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.status_text));

        driver.choose(ScreenDriver.row(list, 1), "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void rowMenuDownloadsAndDeletes() {
        Podcast_1585086465_a88813c79d list = list();
        AudioCacheService cache = driver.cache();
        driver.choose(ScreenDriver.row(list, 2), "Download");
        driver.runUntil(() -> cache.hasFile(HOST + "episode1.mp3"));
        assertEquals("Downloaded", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.status_text));
        File file = new File(cache.getFilePath(HOST + "episode1.mp3"));
        assertTrue(file.exists());

        driver.choose(ScreenDriver.row(list, 2), "Delete download");
        driver.runUntil(() -> !file.exists() && !cache.hasFile(HOST + "episode1.mp3"));
    }

    @Test
    public void trackInfoShowsTheEpisodesTagsAndUrlOrOnlyItsTitleAndUrl() {
        Podcast_1585086465_a88813c79d list = list();
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mia Cole");
        driver.choose(ScreenDriver.row(list, 0), "Track info");
        driver.runUntil(() -> list.infoDialogRequested);
        View info = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("Story 3: The Last Waltz", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Mia Cole", ScreenDriver.text(info, R.id.artist_text));
        assertEquals(HOST + "episode3.mp3", ScreenDriver.text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        list.infoDialogRequested = false;

        // Tags that cannot be read still give the dialog, with the title and URL only
        DataSource unreadable = DataSource.toDataSource(HOST + "episode2.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addException(unreadable, new IllegalArgumentException());
        driver.choose(ScreenDriver.row(list, 1), "Track info");
        driver.runUntil(() -> list.infoDialogRequested);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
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
        assertEquals("2 of 3", ScreenDriver.text(episode, R.id.track_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());

        AudioService player = driver.player();
        episode.findViewById(R.id.play).performClick();
        driver.runUntil(player::isPlaying);
        assertEquals(HOST + "episode2.mp3", player.getCurrentItem().uri);
        episode.findViewById(R.id.pause).performClick();
        driver.runUntil(player::isPaused);
        assertEquals("Paused", ScreenDriver.text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());

        AudioCacheService cache = driver.cache();
        shadowOf(episode).clickMenuItem(R.id.download);
        driver.runUntil(() -> cache.hasFile(HOST + "episode2.mp3"));
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        driver.runUntil(() -> menu.findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        driver.runUntil(() -> !cache.hasFile(HOST + "episode2.mp3"));
        assertEquals("Deleted", ScreenDriver.text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Story 2: Night Train"));
    }
}
