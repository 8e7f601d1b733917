package com.SoldeDex.andapps17;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Podcast_1585085072_5b754b4d7b$18
    implements Runnable
{

    Podcast_1585085072_5b754b4d7b$18(Podcast_1585085072_5b754b4d7b podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast_1585085072_5b754b4d7b podcast;
}
