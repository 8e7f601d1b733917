/*
 * Listener that turns a loaded InfoResult into the podcast's track-info fields and opens dialog 2
 * with them. It removes dialog 3 and clears the old fields. It then takes the title and
 * description from the item and the artist, album and year from the result, and clears the pending
 * request just before showing the dialog.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086339_a348fe9762_TrackInfoCallback implements InfoCallback {
  final Podcast_1585086339_a348fe9762 podcast;
  final AudioItem item;

  Podcast_1585086339_a348fe9762_TrackInfoCallback(Podcast_1585086339_a348fe9762 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(InfoResult result) {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfo();
    this.podcast.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, holding only the item's title and description.
    if (result != null) {
      this.podcast.trackInfoArtist = result.artist;
      this.podcast.trackInfoAlbum = result.album;
      this.podcast.trackInfoYear = result.year;
    } else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.resetTrackInfoScroll();
    // Set once the fields are filled, so the dialog opens with current values.
    this.podcast.showingTrackInfo = true;
    this.podcast.clearTrackInfoRequest();
    this.podcast.showDialog(2);
  }
}
