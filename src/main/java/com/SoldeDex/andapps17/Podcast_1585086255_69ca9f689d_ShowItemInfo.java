/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, leaving artist,
 * album, genre and comment empty, then clears any pending request, removes dialog 3 and shows
 * dialog 2.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086255_69ca9f689d_ShowItemInfo implements Runnable {

	final Podcast_1585086255_69ca9f689d owner;
	final AudioItem item;

	Podcast_1585086255_69ca9f689d_ShowItemInfo(Podcast_1585086255_69ca9f689d parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.removeTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoShown = true;
        owner.showDialog(2);
	}
}
