/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the podcast
 * object as the toast's Context.
 */
package com.SoldeDex.andapps17;

import android.widget.Toast;

final class Podcast_1585086062_9868f10934_ShowTrackInfoError
    implements Runnable
{

    Podcast_1585086062_9868f10934_ShowTrackInfoError(Podcast_1585086062_9868f10934 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast_1585086062_9868f10934 podcast;
}
