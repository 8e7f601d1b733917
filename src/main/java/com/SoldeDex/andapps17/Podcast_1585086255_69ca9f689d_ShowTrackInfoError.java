/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.SoldeDex.andapps17;

import android.widget.Toast;

final class Podcast_1585086255_69ca9f689d_ShowTrackInfoError implements Runnable {

	final Podcast_1585086255_69ca9f689d owner;

	Podcast_1585086255_69ca9f689d_ShowTrackInfoError(Podcast_1585086255_69ca9f689d parent) {
		owner = parent;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
