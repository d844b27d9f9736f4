package com.valvotia.mp3;

/**
 * Simple implementation which delegates back to the activity UI
 */
final class Audio455079_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
	final Audio455079 outer;
	final AudioItem item;

	Audio455079_TrackInfoLookupListener(Audio455079 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		// A successful lookup is handed to the activity with the item it was made for.
		Audio455079.showTrackInfo( outer, item, result );
	}

	@Override
	public final void onLookupError(String uri, int code) {
		// Only stages -3 and -1 keep the uri in lastBadHtml. Other stages drop it.
		switch (code) {
			case -3:
			case -1:
				outer.lastBadHtml = uri;
				break;
			default:
				break;
		}
	}
}
