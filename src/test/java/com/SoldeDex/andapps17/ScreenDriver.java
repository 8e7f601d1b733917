package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the podcast screens as the system would: the podcast host in-process, started services
 * run and bound, every audio source playable for three seconds.
 */
final class ScreenDriver {

    final HttpServer host;
    final ServiceRunner runner = new ServiceRunner();

    ScreenDriver() throws IOException {
        host = PodcastHost.start();
        // Registered before any screen starts, so each screen's bindService connects to the same
        // instances that runUntil delivers start intents to.
        runner.bindable(AudioService.class, "com.SoldeDex.andapps17.audio.action.START", "com.SoldeDex.andapps17.audio.action.PLAY");
        runner.bindable(AudioCacheService.class, "com.SoldeDex.andapps17.AudioCache.action.START");
        // Every source lasts 3000 ms and prepares with no delay, so the 1200 ms waits and the 1500
        // ms seeks below stay inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    void close() {
        // A delay of 0 stops the host without waiting for open exchanges to finish.
        host.stop(0);
    }

    void runUntil(BooleanSupplier condition) {
        runner.runUntil(condition);
    }

    AudioService player() {
        return runner.get(AudioService.class);
    }

    AudioCacheService cache() {
        return runner.get(AudioCacheService.class);
    }

    <A extends Activity> A launch(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        // A condition that is always true gives one pass: pending service starts are delivered and
        // the main looper is idled.
        runner.runUntil(() -> true);
        return controller.get();
    }

    /**
     * Starts a list screen and waits until it shows rows rows
     */
    <A extends Activity> A launchList(Class<A> screen, int rows) {
        A list = launch(screen, null);
        // The adapter can be missing or short until the feed has loaded, so both are checked; the
        // row count must match exactly.
        runner.runUntil(() -> adapter(list) != null && adapter(list).getItemCount() == rows);
        return list;
    }

    static RecyclerView.Adapter<?> adapter(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    static View row(Activity list, int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Lays out a tall window so that every row is a child and getChildAt(index) matches the
        // adapter position; a feed too long for 8000 px would break this.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 8000);
        return recycler.getChildAt(index);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Long presses the view and returns the titles of the context menu it shows
     */
    static List<String> contextMenu(View view) {
        view.performLongClick();
        // The context menu must be showing as the latest AlertDialog.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /**
     * Long presses the view and chooses the context menu item with this title
     */
    void choose(View view, String title) {
        // The first item with this exact title is used; a missing title fails the test.
        int index = contextMenu(view).indexOf(title);
        if (index < 0) {
            throw new AssertionError("No menu item " + title);
        }
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        runner.runUntil(() -> true);
    }

    /**
     * Taps a row and starts the episode screen that it opens
     */
    <A extends Activity> A openEpisode(Activity list, int index, Class<A> episodeScreen) {
        row(list, index).performClick();
        // Takes the started intent off the queue; if the tap started nothing this is null and the
        // next line throws.
        Intent intent = shadowOf(list).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(episodeScreen.getName())) {
            throw new AssertionError("Opened " + intent.getComponent());
        }
        return launch(episodeScreen, intent);
    }

    /**
     * Opens a list screen from the launcher's drawer and waits until it shows rows rows
     */
    <A extends Activity> A openFromDrawer(int position, Class<A> screen, int rows) {
        // The launcher screen must show its five rows before its drawer is used.
        Activity launcher = launchList(Podcast_1585086339_a348fe9762.class, 5);
        shadowOf((ListView) launcher.findViewById(R.id.drawer_list)).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        A list = launch(screen, intent);
        runner.runUntil(() -> adapter(list) != null && adapter(list).getItemCount() == rows);
        return list;
    }

    /**
     * Streams the row's episode, pauses and stops it from the row's menu; the player follows and
     * the row shows the state
     */
    void streamPauseStop(Activity list, int index, String uri) {
        choose(row(list, index), "Stream");
        assertTrue(player().isPlaying());
        assertEquals(uri, player().getCurrentItem().uri);
        assertEquals("Playing", text(row(list, index), R.id.status_text));

        // Lets playback run 1200 ms of looper time before pausing, still inside the 3000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        choose(row(list, index), "Pause");
        assertTrue(player().isPaused());
        assertEquals("Paused", text(row(list, index), R.id.status_text));

        choose(row(list, index), "Stop");
        assertTrue(player().isStopped());
    }

    /**
     * Downloads the row's episode and deletes the download from the row's menu
     */
    void downloadDelete(Activity list, int index, String uri) {
        choose(row(list, index), "Download");
        // The download runs in the started cache service, whose intents runUntil delivers.
        runner.runUntil(() -> cache().hasFile(uri));
        assertEquals("Downloaded", text(row(list, index), R.id.status_text));
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.exists());

        choose(row(list, index), "Delete download");
        // Both the file on disk and the cache's record of it must be gone.
        runner.runUntil(() -> !file.exists() && !cache().hasFile(uri));
    }

    /**
     * Asks for the row's track info from its menu
     * @return the dialog's views once shown
     */
    View trackInfo(Activity list, int index, BooleanSupplier shown) {
        choose(row(list, index), "Track info");
        runner.runUntil(shown);
        // The dialog's content root, from which its text views are found.
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }

    /**
     * On an episode screen that shows uri: plays, pauses, seeks, downloads, deletes and shares it
     */
    void playSeekDownloadDeleteShare(Activity episode, String uri, String title) {
        episode.findViewById(R.id.play).performClick();
        runner.runUntil(player()::isPlaying);
        assertEquals(uri, player().getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        episode.findViewById(R.id.pause).performClick();
        runner.runUntil(player()::isPaused);
        assertEquals("Paused", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 1500 is halfway through
        // the 3000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        // Runs the work the seek posted before the player's position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player().getCurrentPosition());

        shadowOf(episode).clickMenuItem(R.id.download);
        runner.runUntil(() -> cache().hasFile(uri));
        // The delete item is expected to be shown only once the episode is downloaded.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        runner.runUntil(() -> !cache().hasFile(uri));
        assertEquals("Deleted", text(episode, R.id.status_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title));
    }

    /**
     * Starts the list screen and the row's episode screen and stops each before its services
     * connect: each lets go of both bindings
     */
    void stopBeforeServicesConnect(Activity list, int index, Class<? extends Activity> episodeScreen) {
        row(list, index).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ShadowApplication application = shadowOf(list.getApplication());
        // Connections open before the two extra screens start.
        int bound = application.getBoundServiceConnections().size();
        // No looper idle runs between start and stop, so the bindings made in start are still
        // unconnected when stop runs.
        Robolectric.buildActivity(list.getClass(), null).create().start().stop();
        Robolectric.buildActivity(episodeScreen, intent).create().start().stop();
        // The count returns to its start only if each screen released every binding it made.
        assertEquals(bound, application.getBoundServiceConnections().size());
    }

    /**
     * With the first row's episode playing, downloads the second row's episode from its screen:
     * the episode keeps its saved position
     */
    void downloadKeepsTheSavedPosition(Activity list, Class<? extends Activity> episodeScreen, String uri) {
        // The first row keeps playing while the second row's episode is downloaded.
        choose(row(list, 0), "Stream");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Activity episode = openEpisode(list, 1, episodeScreen);
        // A saved position set before the download, which the download must not reset.
        cache().setProgress(uri, 1500);
        shadowOf(episode).clickMenuItem(R.id.download);
        runner.runUntil(() -> cache().hasFile(uri));
        assertEquals(1500, cache().getProgress(uri));
    }
}
