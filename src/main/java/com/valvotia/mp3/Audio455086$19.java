package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455086$19 implements Runnable {
	final Audio455086 this$0;
	
	Audio455086$19(Audio455086 paramAudioPlayer) {
		this$0 = paramAudioPlayer;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. This path leaves trackInfoReady and the track info fields
		// unchanged.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
