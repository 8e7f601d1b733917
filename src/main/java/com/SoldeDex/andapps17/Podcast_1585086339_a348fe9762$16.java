package com.SoldeDex.andapps17;

/**
 * Fills the track info fields for the captured item, blanking artist, album and year when no
 * result arrives.
 */
final class Podcast_1585086339_a348fe9762$16 implements InfoCallback {
  final Podcast_1585086339_a348fe9762 this$0;
  final AudioItem val$item;

  Podcast_1585086339_a348fe9762$16(Podcast_1585086339_a348fe9762 paramPodcast_1585086339_a348fe9762, AudioItem paramAudioItem) {
    this.this$0 = paramPodcast_1585086339_a348fe9762;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(InfoResult paramInfoResult) {
    // Dialog 3 is dismissed before dialog 2 is shown, so both never appear together.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still shows the dialog with title and description only.
    if (paramInfoResult != null) {
      this.this$0.trackInfoArtist = paramInfoResult.artist;
      this.this$0.trackInfoAlbum = paramInfoResult.album;
      this.this$0.trackInfoYear = paramInfoResult.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    // Set after the views are refreshed so the dialog opens with current values.
    this.this$0.showingTrackInfo = true;
    this.this$0.hideTrackInfoProgress();
    this.this$0.showDialog(2);
  }
}
