package com.SoldeDex.andapps17;

/**
 * Listener bound to one AudioItem; stores error HTML only for codes -3 and -1, other errors are
 * ignored.
 */
final class Podcast_1585086339_a348fe9762$15 implements MetadataTask.Callback {
  final Podcast_1585086339_a348fe9762 this$0;
  final AudioItem val$item;

  Podcast_1585086339_a348fe9762$15(Podcast_1585086339_a348fe9762 paramPodcast_1585086339_a348fe9762, AudioItem paramAudioItem) {
    this.this$0 = paramPodcast_1585086339_a348fe9762;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onFailedCallback(String paramString, int paramInt) {
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastErrorHtml = paramString;
  }

  @Override
  public final void onCallback(StreamInfo paramStreamInfo) {
    // The captured item is passed along so the info is applied to the track that was requested.
    this.this$0.applyTrackInfo(this.val$item, paramStreamInfo);
  }
}
