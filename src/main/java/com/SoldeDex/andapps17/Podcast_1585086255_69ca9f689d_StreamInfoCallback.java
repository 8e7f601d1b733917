/*
 * Adapts a MetadataTask callback to the owner: a result goes to handleStreamInfo along with the
 * item it was requested for, and a failure only records the failing URI.
 */
package com.SoldeDex.andapps17;

import com.SoldeDex.andapps17.MetadataTask.Callback;

final class Podcast_1585086255_69ca9f689d_StreamInfoCallback implements Callback {

	final Podcast_1585086255_69ca9f689d owner;
	final AudioItem item;

	Podcast_1585086255_69ca9f689d_StreamInfoCallback(Podcast_1585086255_69ca9f689d parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}

	@Override
	public final void onCallback(StreamInfo result) {
		owner.handleStreamInfo(item, result);
	}

	@Override
	public final void onFailedCallback(String uri, int code) {
		switch (code) {
		// Only codes -3 and -1 record the URI that failed; every other code is ignored.
		case -3: case -1:
			owner.lastErrorSource = uri;
			return;
		default:
			return;
		}
	}
}
