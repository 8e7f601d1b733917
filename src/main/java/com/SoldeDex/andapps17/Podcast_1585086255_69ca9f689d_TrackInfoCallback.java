/*
 * Receives loaded track info for one AudioItem and shows it in the owner's dialog 2, taking the
 * title and description from the item and the artist, album and genre from the result.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086255_69ca9f689d_TrackInfoCallback implements InfoCallback {

	final Podcast_1585086255_69ca9f689d owner;
	final AudioItem item;

	Podcast_1585086255_69ca9f689d_TrackInfoCallback(Podcast_1585086255_69ca9f689d parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(InfoResult result) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with those three fields left empty.
		if (null != result) {
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoGenre = result.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(2);
	}
}
