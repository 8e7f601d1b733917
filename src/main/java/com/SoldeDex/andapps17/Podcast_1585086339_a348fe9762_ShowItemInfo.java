/*
 * Runnable that, when run, removes dialog 3 from the given podcast and clears its track-info
 * fields and pending request. It fills the title and description from the item, blanks the artist,
 * album, year and stream-status fields, resets the scroll and shows dialog 2.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086339_a348fe9762_ShowItemInfo
  implements Runnable
{
  final Podcast_1585086339_a348fe9762 podcast;
  final AudioItem item;

  Podcast_1585086339_a348fe9762_ShowItemInfo(Podcast_1585086339_a348fe9762 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfo();
    // The request is cleared before filling fields, unlike the callback path which clears it
    // afterwards.
    this.podcast.clearTrackInfoRequest();
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.resetTrackInfoScroll();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
