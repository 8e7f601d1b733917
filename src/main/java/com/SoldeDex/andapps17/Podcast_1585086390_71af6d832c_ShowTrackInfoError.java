/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.SoldeDex.andapps17;

import android.widget.Toast;

final class Podcast_1585086390_71af6d832c_ShowTrackInfoError
    implements Runnable
{

    Podcast_1585086390_71af6d832c_ShowTrackInfoError(Podcast_1585086390_71af6d832c activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast_1585086390_71af6d832c activity;
}
