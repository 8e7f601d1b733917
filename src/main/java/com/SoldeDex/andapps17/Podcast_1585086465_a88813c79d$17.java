package com.SoldeDex.andapps17;

/**
 * Shows the info dialog with only the title and URL, for use when no lookup result is available.
 */
final class Podcast_1585086465_a88813c79d$17 implements Runnable {
	final Podcast_1585086465_a88813c79d this$0;
	final AudioItem  val$item;

	Podcast_1585086465_a88813c79d$17(Podcast_1585086465_a88813c79d this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Podcast_1585086465_a88813c79d.access$4700(this.this$0);
		Podcast_1585086465_a88813c79d.access$4900(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoUrl = this.val$item.uri;
		Podcast_1585086465_a88813c79d.access$4500(this.this$0);
		this.this$0.infoDialogRequested = true;
		this.this$0.showDialog(2);
	}
}
