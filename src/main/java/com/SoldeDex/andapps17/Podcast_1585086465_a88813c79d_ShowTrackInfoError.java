/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be read;
 * it sets no info fields and does not open dialog 2.
 */
package com.SoldeDex.andapps17;

import android.widget.Toast;

final class Podcast_1585086465_a88813c79d_ShowTrackInfoError implements Runnable {
	final Podcast_1585086465_a88813c79d podcast;

	Podcast_1585086465_a88813c79d_ShowTrackInfoError(Podcast_1585086465_a88813c79d podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
