package com.SoldeDex.andapps17;

/**
 * Listener bound to one AudioItem; stores the failed URI only for codes -3 and -1, other errors are
 * ignored.
 */
final class Podcast_1585086339_a348fe9762_StreamInfoCallback implements MetadataTask.Callback {
  final Podcast_1585086339_a348fe9762 podcast;
  final AudioItem item;

  Podcast_1585086339_a348fe9762_StreamInfoCallback(Podcast_1585086339_a348fe9762 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onFailedCallback(String uri, int code) {
    // The URI goes to lastErrorHtml, and nothing else happens on this path: no dialog is dismissed
    // and no info is shown.
    if ((code == -3) || (code == -1))
      this.podcast.lastErrorHtml = uri;
  }

  @Override
  public final void onCallback(StreamInfo info) {
    // The captured item is passed along so the info is applied to the track that was requested.
    this.podcast.applyTrackInfo(this.item, info);
  }
}
