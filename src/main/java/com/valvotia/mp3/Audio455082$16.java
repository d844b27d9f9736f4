package com.valvotia.mp3;

final class Audio455082$16 implements TrackInfoLoadTask.LookupListener {
	final Audio455082 audio;
	final AudioItem item;

	Audio455082$16(Audio455082 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult shoutcastInfo) {
		audio.onTrackInfoLoaded(this.item, shoutcastInfo);
	}

	@Override
	public final void onLookupError(String s, int i) {
		// Only codes -3 and -1 keep the looked-up uri; any other error code is ignored.
		if (i == -3 || i == -1) {
			audio.lastBadHtml = s;
		}
	}
}
