package com.SoldeDex.andapps17;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Podcast_1585086465_a88813c79d$18 implements Runnable {
	final Podcast_1585086465_a88813c79d this$0;

	Podcast_1585086465_a88813c79d$18(Podcast_1585086465_a88813c79d this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
