package com.SoldeDex.andapps17;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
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
        runner.bindable(AudioService.class, "com.SoldeDex.andapps17.audio.action.START", "com.SoldeDex.andapps17.audio.action.PLAY");
        runner.bindable(AudioCacheService.class, "com.SoldeDex.andapps17.AudioCache.action.START");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    void close() {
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
        runner.runUntil(() -> true);
        return controller.get();
    }

    /**
     * Starts a list screen and waits until it shows rows rows
     */
    <A extends Activity> A launchList(Class<A> screen, int rows) {
        A list = launch(screen, null);
        runner.runUntil(() -> adapter(list) != null && adapter(list).getItemCount() == rows);
        return list;
    }

    static RecyclerView.Adapter<?> adapter(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
    }

    static View row(Activity list, int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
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
        Intent intent = shadowOf(list).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(episodeScreen.getName())) {
            throw new AssertionError("Opened " + intent.getComponent());
        }
        return launch(episodeScreen, intent);
    }
}
