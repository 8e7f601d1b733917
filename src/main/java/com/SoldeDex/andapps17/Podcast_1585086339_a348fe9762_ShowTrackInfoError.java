/*
 * Runnable that, when run, removes dialog 3 from the given podcast and shows a long toast saying
 * the track info could not be obtained.
 */
package com.SoldeDex.andapps17;

import android.widget.Toast;

final class Podcast_1585086339_a348fe9762_ShowTrackInfoError
  implements Runnable
{
  final Podcast_1585086339_a348fe9762 podcast;

  Podcast_1585086339_a348fe9762_ShowTrackInfoError(Podcast_1585086339_a348fe9762 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
