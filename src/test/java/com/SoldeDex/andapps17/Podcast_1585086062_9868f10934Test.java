package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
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
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1585086062_9868f10934Test {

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
        Podcast_1585086339_a348fe9762 launcher = driver.launch(Podcast_1585086339_a348fe9762.class, null);
        ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
        assertEquals("History Notes", drawer.getAdapter().getItem(1).toString());
        shadowOf(drawer).performItemClick(1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast_1585086062_9868f10934.class.getName(), intent.getComponent().getClassName());

        Podcast_1585086062_9868f10934 list = driver.launch(Podcast_1585086062_9868f10934.class, intent);
        driver.runUntil(() -> ScreenDriver.adapter(list) != null && ScreenDriver.adapter(list).getItemCount() == 3);
        assertEquals("History Notes", list.getTitle().toString());
        assertEquals("Note 3: The Printing Press", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Note 1: The First Cities", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
    }

    @Test
    public void rowMenuPlaysPausesAndStops() {
        Podcast_1585086062_9868f10934 list = list();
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
        Podcast_1585086062_9868f10934 list = list();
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
    public void trackInfoShowsTheEpisodeAndItsTags() {
        Podcast_1585086062_9868f10934 list = list();
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Clara Holm");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        driver.choose(ScreenDriver.row(list, 0), "Track info");
        driver.runUntil(() -> list.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("Note 3: The Printing Press", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Clara Holm", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("2026", ScreenDriver.text(info, R.id.year_text));
        assertEquals("How books became cheap.", ScreenDriver.text(info, R.id.description_text));
        assertNull(list.pendingTrackItem);
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585086062_9868f10934 list = list();
        Podcast_1585086062_9868f10934_Episode episode = driver.openEpisode(list, 1, Podcast_1585086062_9868f10934_Episode.class);
        assertEquals("Note 2: The Silk Road", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("Trade from Xi'an to the Mediterranean.", ScreenDriver.text(episode, R.id.description_text));
        assertEquals("2 of 3", ScreenDriver.text(episode, R.id.track_text));
        assertEquals("0:02", ScreenDriver.text(episode, R.id.time_total));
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
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        driver.runUntil(() -> !cache.hasFile(HOST + "episode2.mp3"));
        assertEquals("Deleted", ScreenDriver.text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Note 2: The Silk Road"));
    }
}
