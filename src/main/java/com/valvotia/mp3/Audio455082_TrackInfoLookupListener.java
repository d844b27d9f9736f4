package com.valvotia.mp3;

final class Audio455082_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
	final Audio455082 audio;
	final AudioItem item;

	Audio455082_TrackInfoLookupListener(Audio455082 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult shoutcastInfo) {
		audio.onTrackInfoLoaded(this.item, shoutcastInfo);
	}

	@Override
	public final void onLookupError(String uri, int code) {
		// Only codes -3 and -1 keep the looked-up uri; any other error code is ignored.
		if (code == -3 || code == -1) {
			audio.lastBadHtml = uri;
		}
	}
}
