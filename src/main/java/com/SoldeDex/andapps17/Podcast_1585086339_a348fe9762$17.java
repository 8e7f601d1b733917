package com.SoldeDex.andapps17;

/**
 * Runnable that shows the track info dialog for the item with only title and description, all
 * other fields blank.
 */
final class Podcast_1585086339_a348fe9762$17
  implements Runnable
{
  final Podcast_1585086339_a348fe9762 this$0;
  final AudioItem val$item;

  Podcast_1585086339_a348fe9762$17(Podcast_1585086339_a348fe9762 paramPodcast_1585086339_a348fe9762, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast_1585086339_a348fe9762;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    // Progress is hidden before filling fields, unlike the callback path which hides it
    // afterwards.
    this.this$0.hideTrackInfoProgress();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
