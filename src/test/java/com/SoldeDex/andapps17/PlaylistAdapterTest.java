/*
 * Builds the Podcast_1585086339_a348fe9762 playlist from its resource arrays while the local
 * PodcastHost serves the feed. The playlist is bound to a PlaylistAdapter in a RecyclerView. The
 * test checks each row's title, date and cache status text, and that clicks and long presses reach
 * the two callbacks with the right row index. The CacheControl answers by key suffix, so only
 * episode2.mp3 counts as downloaded.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowThePodcastsTracksWithCacheStatusAndReportClicksAndLongPresses() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Resources res = activity.getResources();
        Playlist playlist;
        // The host is needed only while build() fetches the feed; the adapter then works from the
        // built playlist alone.
        HttpServer host = PodcastHost.start();
        try {
            playlist = new Playlist.PlaylistBuilder("Podcast_1585086339_a348fe9762/podcast_playlist_3", "Daily Talk").addTracks(
                res.getStringArray(R.array.Podcast_1585086339_a348fe9762_track_files),
                res.getStringArray(R.array.Podcast_1585086339_a348fe9762_track_titles),
                res.getStringArray(R.array.Podcast_1585086339_a348fe9762_track_descriptions),
                res.getStringArray(R.array.Podcast_1585086339_a348fe9762_track_types)).build();
        }
        finally {
            host.stop(0);
        }
        CacheControl cache = new CacheControl() {
            @Override
            public int getProgress(String key) {
                // 95000 ms of saved progress is 95 s, which the row shows as "Resume at 1:35".
                return key.endsWith("episode2.mp3") ? 95000 : 0;
            }

            @Override
            public CacheItem.CacheState getStatus(String key) {
                return key.endsWith("episode2.mp3") ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
            }
        };
        List<Integer> events = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Clicks add the row index and long presses add its negative, so one list records both
        // kinds of event in order.
        list.setAdapter(new PlaylistAdapter(activity, index -> events.add(index), (menu, index) -> events.add(-index),
            null, null, R.layout.podcast_list_row_podcast_1585086339_a348fe9762));
        activity.setContentView(list);
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
        ((PlaylistAdapter) list.getAdapter()).setCacheControl(cache);
        // Lays the list out explicitly, tall enough that all five rows are created as children
        // before the assertions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        assertEquals(5, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Episode 2: Bread", text(row, R.id.title_text));
        assertEquals("Tue, 02 Jun 2026 08:00:00 +0000", text(row, R.id.date_text));
        assertEquals("Downloaded · Resume at 1:35", text(row, R.id.status_text));
        // Row 0 has status NONE and zero progress, and its status line is hidden rather than left
        // blank.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.status_text).getVisibility());
        assertEquals("Daily Talk Live", text(list.getChildAt(3), R.id.title_text));
        assertEquals("Welcome to Daily Talk", text(list.getChildAt(4), R.id.title_text));

        row.performClick();
        list.getChildAt(2).performLongClick();
        // A click on row 1 gives 1 and a long press on row 2 gives -2; row 0 could not be told
        // apart this way, since -0 equals 0.
        assertEquals(Arrays.asList(1, -2), events);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
