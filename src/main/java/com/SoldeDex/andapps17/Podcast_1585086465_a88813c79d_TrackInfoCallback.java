/*
 * Receives the tag lookup for one AudioItem and shows dialog 2 with it in place of dialog 3. Title
 * and URI always come from the item; artist, album and year come from the result, and the comment
 * is always blank.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086465_a88813c79d_TrackInfoCallback implements InfoCallback {
	final Podcast_1585086465_a88813c79d podcast;
	final AudioItem item;

	Podcast_1585086465_a88813c79d_TrackInfoCallback(Podcast_1585086465_a88813c79d podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(InfoResult result) {
		this.podcast.removeDialog(3);
		Podcast_1585086465_a88813c79d.clearTrackInfo(this.podcast);
		this.podcast.infoTitle = this.item.title;
		// A null result, as RemoteInfoTask gives when the tags cannot be read, still opens the
		// dialog with those fields blank.
		if (result != null) {
			this.podcast.infoArtist = result.artist;
			this.podcast.infoAlbum = result.album;
			this.podcast.infoYear = result.year;
		} else {
			this.podcast.infoArtist = "";
			this.podcast.infoAlbum = "";
			this.podcast.infoYear = "";
		}
		this.podcast.infoComment = "";
		this.podcast.infoUrl = this.item.uri;
		Podcast_1585086465_a88813c79d.resetTrackInfoScroll(this.podcast);
		this.podcast.infoDialogRequested = true;
		Podcast_1585086465_a88813c79d.clearTrackInfoRequest(this.podcast);
		this.podcast.showDialog(2);
	}
}
