/*
 * Tests Playlist.PlaylistBuilder and PlaylistLoader against the local PodcastHost, which is
 * started before each test and stopped after it so the port is free for the next one. The tests
 * cover saving a built playlist to a private file and loading it back, and expanding a
 * PODCAST_FEED entry into its episodes. They also cover getting null from build() when a feed
 * cannot be fetched or parsed, and cancelling a build that is blocked on a slow response.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * This feed expands into three episodes, listed newest first.
     */
    private static final String FEED = "http://127.0.0.1:8089/Podcast_1585086339_a348fe9762/feed.xml";

    private HttpServer host;

    @Before
    public void startHost() throws Exception {
        host = PodcastHost.start();
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    private static Playlist.PlaylistBuilder builder() {
        return new Playlist.PlaylistBuilder("Podcast_1585086339_a348fe9762/podcast_playlist_3", "Daily Talk");
    }

    @Test
    public void savedPlaylistLoadsBackWithItemsAndFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = builder();
        builder.author = "Team";
        builder.activityClassName = "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762_Episode";
        // The feed expands into three items, so the ASSET track given second ends up at index 3.
        Playlist playlist = builder.addTracks(new String[] {FEED, "intro.mp3"}, new String[] {"", "Intro"},
            new String[] {"", "Welcome"}, new String[] {"PODCAST_FEED", "ASSET"}).build();
        new Playlist.PlaylistLoader(playlist).save(context, "saved_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // before is taken after the save, so the saved timestamp can only be a little older than
        // it; the check allows up to 60 s.
        long before = System.currentTimeMillis();
        loader.open(context, "saved_playlist.json");
        Playlist loaded = loader.toPlaylist(context);

        assertTrue(before - loader.timestamp < 60000);
        assertTrue(loaded.matches(playlist));
        assertEquals("Daily Talk", loaded.name);
        assertEquals("Team", loaded.author);
        assertEquals(playlist.activityClassName, loaded.activityClassName);
        // ownerName matches the part of the playlist id before the slash.
        assertEquals("Podcast_1585086339_a348fe9762", loaded.ownerName);
        AudioItem episode = loaded.getItem(0);
        assertEquals("Episode 3: Rain", episode.title);
        assertEquals("Wed, 03 Jun 2026 08:00:00 +0000", episode.pubDate);
        assertEquals("Ann Lee", episode.artist);
        assertEquals("Daily Talk", episode.album);
        // Item 0 is the newest episode, episode 3, with duration 3; item 2 is episode 1 with
        // duration 1.
        assertEquals(3, episode.duration);
        assertTrue(loaded.getItem(3).isAssetFile());
        assertEquals("Welcome", loaded.getItem(3).description);

        // Opening a file that was never written must throw FileNotFoundException rather than give
        // an empty loader.
        try {
            new Playlist.PlaylistLoader().open(context, "missing_playlist.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void feedExpandsIntoItsEpisodes() {
        Playlist playlist = builder().addTracks(new String[] {FEED}, new String[] {""}, new String[] {""},
            new String[] {"PODCAST_FEED"}).build();

        assertEquals(3, playlist.size());
        assertEquals("http://127.0.0.1:8089/Podcast_1585086339_a348fe9762/episode1.mp3", playlist.getUriAt(2));
        assertEquals(1, playlist.getItem(2).duration);
        assertEquals(2, playlist.getItem(1).duration);
        // Descriptions keep the feed's HTML markup as text.
        assertTrue(playlist.getItem(0).description.contains("<b>weekend</b>"));
        assertTrue(playlist.getItem(0).isRemote());
    }

    @Test
    public void feedThatCannotBeFetchedOrParsedGivesNoPlaylist() {
        String[] one = {""};
        String[] feed = {"PODCAST_FEED"};
        // An unknown path gets a 404, 7.html is served as text/html and is not a feed, and nothing
        // is served on port 1. Each of these must make build() return null.
        assertNull(builder().addTracks(new String[] {"http://127.0.0.1:8089/missing.xml"}, one, one, feed).build());
        assertNull(builder().addTracks(new String[] {"http://127.0.0.1:8089/7.html"}, one, one, feed).build());
        assertNull(builder().addTracks(new String[] {"http://127.0.0.1:1/feed.xml"}, one, one, feed).build());
    }

    @Test
    public void cancelledBuildGivesNone() throws Exception {
        // This handler sleeps 10 s and then closes without answering. The host's cached thread
        // pool keeps it from holding up other requests.
        host.createContext("/slow.xml", exchange -> {
            try {
                Thread.sleep(10000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        Playlist.PlaylistBuilder builder = builder();
        // Cancels from another thread after 500 ms while addTracks is blocked on the feed.
        // addTracks must return well inside the 10 s sleep, which the test checks as under 5 s.
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                return;
            }
            builder.cancel();
        });
        canceller.start();
        long start = System.currentTimeMillis();
        builder.addTracks(new String[] {"http://127.0.0.1:8089/slow.xml"}, new String[] {""}, new String[] {""},
            new String[] {"PODCAST_FEED"});

        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(builder.isCancelled());
        // A cancelled builder must build no playlist.
        assertNull(builder.build());
    }
}
