package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455086_TrackInfoErrorRunnable implements Runnable {
	final Audio455086 activity;
	
	Audio455086_TrackInfoErrorRunnable(Audio455086 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// This path leaves trackInfoReady and the track info fields unchanged.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
