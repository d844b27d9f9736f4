/*
 * When run, removes the activity's dialog with id 3 and shows a long toast with the
 * unable-to-get-track-info string in place of track details.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455084_TrackInfoErrorRunnable implements Runnable {
	final Audio455084 audioActivity;

	Audio455084_TrackInfoErrorRunnable(Audio455084 audioAct) {
		audioActivity = audioAct;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);
		Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
