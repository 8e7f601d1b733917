/*
 * Runnable that fills the activity's track-info fields from an AudioItem alone, then swaps dialog
 * 3 for dialog 2. Only the title and URI come from the item; artist, album, year and comment are
 * blanked, so no tag lookup is needed before the dialog opens.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086465_a88813c79d_ShowItemInfo implements Runnable {
	final Podcast_1585086465_a88813c79d podcast;
	final AudioItem item;

	Podcast_1585086465_a88813c79d_ShowItemInfo(Podcast_1585086465_a88813c79d podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast_1585086465_a88813c79d.clearTrackInfo(this.podcast);
		Podcast_1585086465_a88813c79d.clearTrackInfoRequest(this.podcast);
		this.podcast.infoTitle = this.item.title;
		this.podcast.infoArtist = "";
		this.podcast.infoAlbum = "";
		this.podcast.infoYear = "";
		this.podcast.infoComment = "";
		this.podcast.infoUrl = this.item.uri;
		Podcast_1585086465_a88813c79d.resetTrackInfoScroll(this.podcast);
		this.podcast.infoDialogRequested = true;
		this.podcast.showDialog(2);
	}
}
