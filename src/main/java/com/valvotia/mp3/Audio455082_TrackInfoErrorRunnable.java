/*
 * Closes dialog 3 on the given activity, then shows a long toast saying track info could not be
 * obtained.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455082_TrackInfoErrorRunnable implements Runnable {
	/**
	 * Serves as both the dialog owner and the toast's Context.
	 */
	final Audio455082 audio;

	Audio455082_TrackInfoErrorRunnable(Audio455082 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed before the toast appears.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
