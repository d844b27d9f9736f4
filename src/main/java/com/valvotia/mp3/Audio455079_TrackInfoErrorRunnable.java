/*
 * Handles a failed track-info lookup by dismissing dialog 3 and showing a long toast, using outer
 * as the toast's context.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455079_TrackInfoErrorRunnable implements Runnable {
	final Audio455079 outer;

	Audio455079_TrackInfoErrorRunnable(Audio455079 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
