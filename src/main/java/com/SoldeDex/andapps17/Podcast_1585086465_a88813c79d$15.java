package com.SoldeDex.andapps17;

/**
 * Passes track info for one item back to the activity.
 */
final class Podcast_1585086465_a88813c79d$15 implements MetadataTask.Callback {
	final Podcast_1585086465_a88813c79d this$0;
	final AudioItem  val$item;

	Podcast_1585086465_a88813c79d$15(Podcast_1585086465_a88813c79d this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onCallback(StreamInfo paramStreamInfo) {
		Podcast_1585086465_a88813c79d.access$2700(this.this$0, this.val$item, paramStreamInfo);
	}

	@Override
	public final void onFailedCallback(String paramString, int paramInt) {
		// Only codes -3 and -1 keep their message for the activity; other errors are dropped.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.this$0.trackErrorMessage = paramString;
		}
	}
}
