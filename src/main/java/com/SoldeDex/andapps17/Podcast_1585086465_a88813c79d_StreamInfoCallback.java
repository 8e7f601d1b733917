/*
 * Receives the outcome of a MetadataTask for one AudioItem: a result goes to the activity's
 * applyTrackInfo together with the item the lookup was started for, while a failure at most
 * records the failing URI in lastErrorSource.
 */
package com.SoldeDex.andapps17;

final class Podcast_1585086465_a88813c79d_StreamInfoCallback implements MetadataTask.Callback {
	final Podcast_1585086465_a88813c79d podcast;
	final AudioItem item;

	Podcast_1585086465_a88813c79d_StreamInfoCallback(Podcast_1585086465_a88813c79d podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onCallback(StreamInfo info) {
		Podcast_1585086465_a88813c79d.applyTrackInfo(this.podcast, this.item, info);
	}

	@Override
	public final void onFailedCallback(String uri, int code) {
		// Only codes -3 and -1 keep their URI for the activity; other errors are dropped.
		if ((code == -3) || (code == -1)) {
			this.podcast.lastErrorSource = uri;
		}
	}
}
