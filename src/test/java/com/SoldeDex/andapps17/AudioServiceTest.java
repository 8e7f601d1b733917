/*
 * Drives AudioService straight through onStartCommand and checks the state and error broadcasts it
 * sends back. A LocalBroadcastManager receiver registered in setUp collects those broadcasts into
 * the shared broadcasts list. Playback goes through Robolectric's ShadowMediaPlayer with each
 * track given a 3000 ms length, so the tests reach track completion by advancing the main looper's
 * clock. The two manager tests start the per-podcast playlist managers as services against the
 * local PodcastHost. They check that an unreadable saved file gives ERROR_LOADING and that a PLAY
 * request for a playlist not yet expanded is carried out once the manager expands it.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Both tracks of the test playlist: setUp keys a ShadowMediaPlayer entry on each string and
     * hands the same strings to the playlist, so the two uses must stay identical.
     */
    private static final String[] URIS = {"http://127.0.0.1:8089/one.mp3", "http://127.0.0.1:8089/two.mp3"};
    /**
     * Action prefix of the Podcast_1585086339_a348fe9762 playlist manager: its broadcasts are this
     * plus "broadcast." plus a name, and its commands are this plus "action." plus a name.
     */
    private static final String PREFIX = "com.SoldeDex.andapps17.Podcast_1585086339_a348fe9762.PlaylistManager.";

    private final ServiceRunner runner = new ServiceRunner();
    /**
     * Every local broadcast caught since setUp, in arrival order; last() scans it, and tests clear
     * it when an earlier broadcast could otherwise satisfy a later lookup.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // MediaInfo(3000, 0) gives a 3000 ms duration with no preparation delay, so a track
            // played from the start completes once the looper clock moves 3000 ms on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        IntentFilter filter = new IntentFilter("com.SoldeDex.andapps17.broadcast.STATE_CHANGED");
        filter.addAction("com.SoldeDex.andapps17.broadcast.ERROR");
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is obtained, so every broadcast the
        // service sends from then on lands in broadcasts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = runner.get(AudioService.class);
        // PlaylistBuilder takes four parallel arrays with one entry per track; both tracks here
        // are REMOTE_FILE with empty descriptions.
        playlist = new Playlist.PlaylistBuilder("test/list", "Test").addTracks(URIS, new String[] {"One", "Two"},
            new String[] {"", ""}, new String[] {"REMOTE_FILE", "REMOTE_FILE"}).build();
        service.setPlaylist(playlist);
        // playerType is set directly on the field, and the PLAY broadcast is expected to echo it
        // back as PLAYER_TYPE 2.
        service.playerType = 2;
        service.setActive(true);
    }

    /**
     * Calls onStartCommand directly instead of going through startService. It then idles the main
     * looper so the posted work, and the broadcasts it triggers, finish before the caller asserts;
     * callers pass -1 for actions that take no track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent("com.SoldeDex.andapps17.audio.action." + action);
        intent.putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest broadcast whose action ends with the suffix, or null if none: later
     * matches overwrite found. A suffix of "PLAYLIST_LOADED" does not match a PLAYLIST_NOT_LOADED
     * action, because "NOT_" stands before "LOADED" there.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Throws NullPointerException if no STATE_CHANGED broadcast has arrived yet, so callers use it
     * only after an action that reports a state.
     */
    private String lastState() {
        return last("broadcast.STATE_CHANGED").getStringExtra("com.SoldeDex.andapps17.extra.STATE");
    }

    @Test
    public void playPauseAndStopReportTheirStates() {
        send("PLAY", 1);
        Intent playing = last("broadcast.STATE_CHANGED");
        assertEquals("Playing", lastState());
        assertEquals(2, playing.getIntExtra("com.SoldeDex.andapps17.extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).isSameItem(playing.getParcelableExtra("com.SoldeDex.andapps17.extra.CURRENT_ITEM")));
        assertEquals(1, service.trackIndex);
        // The state is read from the playlist object, so the service must write its state into the
        // very playlist it was given.
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        // The playing track is a REMOTE_FILE, which the service is expected to report as
        // streaming.
        assertTrue(service.isStreaming());

        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        send("STOP", -1);
        assertEquals("Stopped", lastState());
        // Once stopped, the now-playing text falls back to the no_track string.
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void unpluggedHeadphonesPausePlayback() {
        send("PLAY", 0);
        // The noisy intent goes through the application's regular sendBroadcast, not
        // LocalBroadcastManager. The test then waits on isPaused through the runner instead of
        // asserting at once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runner.runUntil(service::isPaused);
        assertEquals("Paused", lastState());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        // 3500 ms passes the 3000 ms track length. With ALL_TRACKS, completion of the last track,
        // index 1 of 2, wraps around to index 0 and playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, service.trackIndex);
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 1);
        // With repeat OFF, the last track's completion stops playback and leaves trackIndex on 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Stopped", lastState());
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void badIndexOrUnplayableSourceReportsAnError() {
        // Index 5 lies past the end of the two-track playlist.
        send("PLAY", 5);
        assertNotNull(last("broadcast.ERROR"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Cleared so the ERROR broadcast from the bad index cannot satisfy the next lookup.
        broadcasts.clear();
        // ShadowMediaPlayer throws this IOException when URIS[0] is set as the data source. The
        // resulting error broadcast must carry a message, and the state must end as Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("unplayable"));
        send("PLAY", 0);
        assertNotNull(last("broadcast.ERROR").getStringExtra("com.SoldeDex.andapps17.extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void managerLoadsExpandsAndSavesThroughTheService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The explicit class lets startService reach the manager service. No saved file exists
        // yet, so this first load must answer PLAYLIST_NOT_LOADED.
        Intent load = new Intent(PREFIX + "action.LOAD", null, context, Podcast_1585086339_a348fe9762_PlaylistManager.class)
            .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", "manager_test.json");
        context.startService(load);
        runner.runUntil(() -> last("PLAYLIST_NOT_LOADED") != null);

        // A file that cannot be read is an error, not a load that goes on
        broadcasts.clear();
        try (OutputStream out = context.openFileOutput("manager_test.json", Context.MODE_PRIVATE)) {
            // Writes a truncated JSON object, so the file opens but cannot be parsed.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        context.startService(load);
        runner.runUntil(() -> last("PLAYLIST_NOT_LOADED") != null);
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast_1585086339_a348fe9762_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // A play request for the podcast's playlist waits for it and plays its track once expanded
        Intent play = new Intent("com.SoldeDex.andapps17.audio.action.PLAY")
            .putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_ID", "Podcast_1585086339_a348fe9762/podcast_playlist_3")
            .putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", 1);
        // The PLAY request arrives before its playlist exists. The assertions after expansion show
        // the service holds the request and starts item 1 once the expanded playlist reaches it.
        service.onStartCommand(play, 0, 2);
        // Expansion fetches the feed over HTTP, so the host runs only around the expand step and
        // is stopped in finally even if the wait fails.
        HttpServer host = PodcastHost.start();
        try {
            // An empty playlist whose id matches the waiting PLAY request becomes current before
            // EXPAND is sent.
            Podcast_1585086339_a348fe9762_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("Podcast_1585086339_a348fe9762/podcast_playlist_3", null).build());
            context.startService(new Intent(PREFIX + "action.EXPAND", null, context, Podcast_1585086339_a348fe9762_PlaylistManager.class)
                .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585086339_a348fe9762_track_files)
                .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585086339_a348fe9762_track_titles)
                .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585086339_a348fe9762_track_descriptions)
                .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585086339_a348fe9762_track_types)
                .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", "manager_test.json")
                .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
            // SAVE_AFTER_EXPANDING is set, so the test waits for PLAYLIST_SAVED and only
            // afterwards checks that PLAYLIST_EXPANDED also came.
            runner.runUntil(() -> last("PLAYLIST_SAVED") != null);
        }
        finally {
            host.stop(0);
        }
        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertEquals(5, Podcast_1585086339_a348fe9762_PlaylistManager.getCurrentPlaylist().size());
        // The service must have swapped the empty placeholder for the expanded playlist. It must
        // then be on item 1 of that playlist, matched by uri.
        assertEquals(5, service.getPlaylist().size());
        assertEquals(Podcast_1585086339_a348fe9762_PlaylistManager.getCurrentPlaylist().getItem(1).uri, service.getCurrentItem().uri);

        // Clearing the current playlist makes the next LOAD read back the file saved after
        // expanding, which now holds valid JSON. That load must report PLAYLIST_LOADED with the
        // same id and five items.
        Podcast_1585086339_a348fe9762_PlaylistManager.setCurrentPlaylist(null);
        context.startService(load);
        runner.runUntil(() -> last("PLAYLIST_LOADED") != null);
        assertEquals("Podcast_1585086339_a348fe9762/podcast_playlist_3",
            last("PLAYLIST_LOADED").getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(5, Podcast_1585086339_a348fe9762_PlaylistManager.getCurrentPlaylist().size());
    }

    /**
     * The other podcasts' managers: an unreadable playlist file is an error, and a play request
     * waiting for a playlist plays it once it is expanded
     */
    @Test
    public void otherManagersReportUnreadableFilesAndHandTheExpandedPlaylistToThePlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // LinkedHashMap keeps insertion order, so the podcasts are tried in a fixed order. One
        // manager is fed through setLoadedPlaylist instead of setCurrentPlaylist.
        Map<String, Consumer<Playlist>> managers = new LinkedHashMap<>();
        managers.put("Podcast_1585085072_5b754b4d7b", Podcast_1585085072_5b754b4d7b_PlaylistManager::setCurrentPlaylist);
        managers.put("Podcast_1585086062_9868f10934", Podcast_1585086062_9868f10934_PlaylistManager::setLoadedPlaylist);
        managers.put("Podcast_1585086255_69ca9f689d", Podcast_1585086255_69ca9f689d_PlaylistManager::setCurrentPlaylist);
        managers.put("Podcast_1585086390_71af6d832c", Podcast_1585086390_71af6d832c_PlaylistManager::setCurrentPlaylist);
        managers.put("Podcast_1585086465_a88813c79d", Podcast_1585086465_a88813c79d_PlaylistManager::setCurrentPlaylist);
        // All the managers share this one truncated file, and each must report it as
        // ERROR_LOADING.
        try (OutputStream out = context.openFileOutput("manager_test.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        HttpServer host = PodcastHost.start();
        try {
            for (Map.Entry<String, Consumer<Playlist>> manager : managers.entrySet()) {
                String podcast = manager.getKey();
                String prefix = "com.SoldeDex.andapps17." + podcast + ".PlaylistManager.";
                // Each manager gets its own reply list and receiver, so the counts 1 and 2 below
                // are that manager's NOT_LOADED broadcast and then its EXPANDED broadcast.
                List<Intent> replies = new ArrayList<>();
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        replies.add(intent);
                    }
                }, filter);
                // The service class is named by string, built from the podcast name in the loop.
                ComponentName component = new ComponentName(context, "com.SoldeDex.andapps17." + podcast + "_PlaylistManager");
                context.startService(new Intent(prefix + "action.LOAD").setComponent(component)
                    .putExtra("com.SoldeDex.andapps17.PlaylistManager.extra.FILENAME", "manager_test.json"));
                runner.runUntil(() -> replies.size() == 1);
                assertEquals(podcast, "ERROR_LOADING", replies.get(0).getStringExtra("com.SoldeDex.andapps17.PlaylistManager.extra.STATUS"));

                service.onStartCommand(new Intent("com.SoldeDex.andapps17.audio.action.PLAY")
                    .putExtra("com.SoldeDex.andapps17.extra.PLAYLIST_ID", podcast + "/list")
                    .putExtra("com.SoldeDex.andapps17.extra.TRACK_INDEX", 1), 0, 2);
                // Installs an empty playlist with the id the PLAY request is waiting for, before
                // EXPAND is sent.
                manager.getValue().accept(new Playlist.PlaylistBuilder(podcast + "/list", null).build());
                Intent expand = new Intent(prefix + "action.EXPAND").setComponent(component);
                String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
                String[] arrays = {"files", "titles", "descriptions", "types"};
                for (int i = 0; i < extras.length; i++) {
                    // Looks up resource ids by name, for example
                    // Podcast_1585085072_5b754b4d7b_track_files for FILES. getIdentifier returns 0
                    // when no such array exists.
                    expand.putExtra("com.SoldeDex.andapps17.PlaylistManager.extra." + extras[i] + "_RES_ID",
                        context.getResources().getIdentifier(podcast + "_track_" + arrays[i], "array", context.getPackageName()));
                }
                context.startService(expand);
                runner.runUntil(() -> replies.size() == 2);
                // Each of these podcasts' arrays expands to three items, and the waiting PLAY
                // request must have moved the service to index 1.
                assertEquals(podcast, 3, service.getPlaylist().size());
                assertEquals(podcast, 1, service.trackIndex);
            }
        }
        finally {
            host.stop(0);
        }
    }
}
