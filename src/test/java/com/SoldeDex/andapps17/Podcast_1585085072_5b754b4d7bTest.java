package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1585085072_5b754b4d7bTest {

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
        Podcast_1585086339_a348fe9762 launcher = driver.launch(Podcast_1585086339_a348fe9762.class, null);
        ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
        assertEquals("Science Hour", drawer.getAdapter().getItem(0).toString());
        shadowOf(drawer).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast_1585085072_5b754b4d7b.class.getName(), intent.getComponent().getClassName());

        Podcast_1585085072_5b754b4d7b list = driver.launch(Podcast_1585085072_5b754b4d7b.class, intent);
        driver.runUntil(() -> ScreenDriver.adapter(list) != null && ScreenDriver.adapter(list).getItemCount() == 3);
        assertEquals("Science Hour", list.getTitle().toString());
        assertEquals("Stars", ScreenDriver.text(ScreenDriver.row(list, 0), R.id.title_text));
        assertEquals("Magnets", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.title_text));
        assertEquals("Atoms", ScreenDriver.text(ScreenDriver.row(list, 2), R.id.title_text));
    }

    @Test
    public void rowMenuPlaysPausesAndStops() {
        Podcast_1585085072_5b754b4d7b list = list();
        AudioService player = driver.player();
        driver.choose(ScreenDriver.row(list, 1), "Stream");
        assertTrue(player.isPlaying());
        assertEquals(HOST + "episode2.mp3", player.getCurrentItem().uri);
        assertEquals("Playing", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.status_text));

        driver.choose(ScreenDriver.row(list, 1), "Pause");
        assertTrue(player.isPaused());
        assertEquals("Paused", ScreenDriver.text(ScreenDriver.row(list, 1), R.id.status_text));

        driver.choose(ScreenDriver.row(list, 1), "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void rowMenuDownloadsAndDeletes() {
        Podcast_1585085072_5b754b4d7b list = list();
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
    public void trackInfoShowsTheEpisodesTags() {
        Podcast_1585085072_5b754b4d7b list = list();
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Eva Park");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Science Hour");
        driver.choose(ScreenDriver.row(list, 0), "Track info");
        driver.runUntil(() -> list.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        View content = info.findViewById(android.R.id.content);
        assertEquals("Stars", ScreenDriver.text(content, R.id.title_text));
        assertEquals("Eva Park", ScreenDriver.text(content, R.id.artist_text));
        assertEquals("Science Hour", ScreenDriver.text(content, R.id.album_text));
        assertEquals("How stars are born and die.", ScreenDriver.text(content, R.id.description_text));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585085072_5b754b4d7b list = list();
        Podcast_1585085072_5b754b4d7b_Episode episode = driver.openEpisode(list, 1, Podcast_1585085072_5b754b4d7b_Episode.class);
        assertEquals("Magnets", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("Why magnets attract iron.", ScreenDriver.text(episode, R.id.description_text));
        assertEquals("0:02", ScreenDriver.text(episode, R.id.time_total));
        assertEquals("2 of 3", ScreenDriver.text(episode, R.id.track_text));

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
        assertTrue(menu.findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        driver.runUntil(() -> !cache.hasFile(HOST + "episode2.mp3"));
        assertEquals("Deleted", ScreenDriver.text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Magnets"));
    }
}
