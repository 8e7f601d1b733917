package com.SoldeDex.andapps17;

import com.SoldeDex.andapps17.MetadataTask.Callback;

/**
 * Forwards stream info for one AudioItem to the owning Podcast_1585086255_69ca9f689d.
 */
final class Podcast_1585086255_69ca9f689d$15 implements Callback {

	final Podcast_1585086255_69ca9f689d owner;
	final AudioItem item;

	Podcast_1585086255_69ca9f689d$15(Podcast_1585086255_69ca9f689d parent, AudioItem i) {
		owner = parent;
		item = i;
	}

	@Override
	public final void onCallback(StreamInfo result) {
		owner.handleStreamInfo(item, result);
	}

	@Override
	public final void onFailedCallback(String from, int reason) {
		switch (reason) {
		// Only reasons -3 and -1 record where the error came from; every other reason is ignored.
		case -3: case -1:
			owner.lastErrorSource = from;
			return;
		default:
			return;
		}
	}
}
