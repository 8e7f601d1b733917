package com.SoldeDex.andapps17;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Podcast_1585086390_71af6d832c$18
    implements Runnable
{

    Podcast_1585086390_71af6d832c$18(Podcast_1585086390_71af6d832c game)
    {
        activity = game;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast_1585086390_71af6d832c activity;
}
