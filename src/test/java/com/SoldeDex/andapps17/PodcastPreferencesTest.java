/*
 * Opens the PodcastPreferences screen and checks that the stored player mode starts as STREAM. It
 * then picks the second entry in the player_mode list dialog and checks that getPlayerMode now
 * returns DOWNLOAD.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void storesTheChosenPlayerMode() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(screen));

        ListPreference mode = (ListPreference) screen.findPreference("player_mode");
        // The click on list item 0 opens the player_mode dialog, and idling the looper lets the
        // dialog show before getDialog reads it.
        shadowOf(screen.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog dismisses itself through its window, which is attached on idle.
        AlertDialog dialog = (AlertDialog) mode.getDialog();
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(screen));
    }
}
