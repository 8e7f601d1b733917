package com.SoldeDex.andapps17;

import android.widget.Toast;

/**
 * Runnable that dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Podcast_1585086339_a348fe9762$18
  implements Runnable
{
  final Podcast_1585086339_a348fe9762 this$0;

  Podcast_1585086339_a348fe9762$18(Podcast_1585086339_a348fe9762 paramPodcast_1585086339_a348fe9762)
  {
    this.this$0 = paramPodcast_1585086339_a348fe9762;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
