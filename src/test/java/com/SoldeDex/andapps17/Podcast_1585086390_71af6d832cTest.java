package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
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
public class Podcast_1585086390_71af6d832cTest {

    private static final String HOST = "http://127.0.0.1:8089/Podcast_1585086390_71af6d832c/";

    private ScreenDriver driver;
    private Podcast_1585086390_71af6d832c list;

    @Before
    public void launch() throws Exception {
        driver = new ScreenDriver();
        list = driver.launchList(Podcast_1585086390_71af6d832c.class, 3);
    }

    @After
    public void close() {
        driver.close();
    }

    @Test
    public void launcherDrawerOpensTheScreenWhichListsTheFeedsEpisodes() {
        Podcast_1585086339_a348fe9762 launcher = driver.launchList(Podcast_1585086339_a348fe9762.class, 5);
        ListView drawer = (ListView) launcher.findViewById(R.id.drawer_list);
        shadowOf(drawer).performItemClick(4);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast_1585086390_71af6d832c.class.getName(), intent.getComponent().getClassName());

        Podcast_1585086390_71af6d832c opened = driver.launch(Podcast_1585086390_71af6d832c.class, intent);
        driver.runUntil(() -> ScreenDriver.adapter(opened) != null && ScreenDriver.adapter(opened).getItemCount() == 3);
        assertEquals("Book Club", opened.getTitle().toString());
        assertEquals("Chapter 3: Endings", ScreenDriver.text(ScreenDriver.row(opened, 0), R.id.title_text));
        assertEquals("Chapter 2: Letters", ScreenDriver.text(ScreenDriver.row(opened, 1), R.id.title_text));
        assertEquals("Chapter 1: First Lines", ScreenDriver.text(ScreenDriver.row(opened, 2), R.id.title_text));
    }

    @Test
    public void rowMenuPlaysPausesAndStops() {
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
        DataSource episode = DataSource.toDataSource(HOST + "episode3.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mia Park");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Book Club");
        driver.choose(ScreenDriver.row(list, 0), "Track info");
        driver.runUntil(() -> list.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("Chapter 3: Endings", ScreenDriver.text(info, R.id.title_text));
        assertEquals("Mia Park", ScreenDriver.text(info, R.id.artist_text));
        assertEquals("Book Club", ScreenDriver.text(info, R.id.album_text));
        assertEquals("How the last page changes the first.", ScreenDriver.text(info, R.id.description_text));
    }

    @Test
    public void rowOpensTheEpisodeScreenWhichPlaysSeeksDownloadsDeletesAndShares() {
        Podcast_1585086390_71af6d832c_Episode episode = driver.openEpisode(list, 1, Podcast_1585086390_71af6d832c_Episode.class);
        assertEquals("Chapter 2: Letters", ScreenDriver.text(episode, R.id.title_text));
        assertEquals("A novel told in letters.", ScreenDriver.text(episode, R.id.description_text));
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
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        driver.runUntil(() -> !cache.hasFile(HOST + "episode2.mp3"));
        assertEquals("Deleted", ScreenDriver.text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Chapter 2: Letters"));
    }
}
