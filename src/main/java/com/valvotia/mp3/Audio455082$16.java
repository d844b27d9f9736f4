package com.valvotia.mp3;

final class Audio455082$16 implements AudioLoadCallbacks.PlaylistCallback {
	final Audio455082 audio;
	final AudioItem item;

	Audio455082$16(Audio455082 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		Audio455082.access$3300(audio, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message; any other error code is ignored.
		if (i == -3 || i == -1) {
			audio.errorMessage = s;
		}
	}
}
