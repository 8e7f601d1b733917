package com.SoldeDex.andapps17;

/**
 * Fills the info dialog fields from the lookup result and shows dialog 2 once dialog 3 is closed.
 */
final class Podcast_1585086465_a88813c79d$16 implements InfoCallback {
	final Podcast_1585086465_a88813c79d this$0;
	final AudioItem  val$item;

	Podcast_1585086465_a88813c79d$16(Podcast_1585086465_a88813c79d this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onInfoLoaded(InfoResult paramInfoResult) {
		this.this$0.removeDialog(3);
		Podcast_1585086465_a88813c79d.access$4700(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (paramInfoResult != null) {
			this.this$0.infoArtist = paramInfoResult.artist;
			this.this$0.infoAlbum = paramInfoResult.album;
			this.this$0.infoYear = paramInfoResult.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.uri;
		Podcast_1585086465_a88813c79d.access$4500(this.this$0);
		this.this$0.infoDialogRequested = true;
		Podcast_1585086465_a88813c79d.access$4900(this.this$0);
		this.this$0.showDialog(2);
	}
}
