package com.valvotia.mp3;

final class TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
	final Audio455084 audioActivity;
	final AudioItem audioItem;
	
	TrackInfoLookupListener(Audio455084 audioAct, AudioItem item) {
		audioActivity = audioAct;
		audioItem = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Audio455084.access$3300(audioActivity, audioItem, result);
	}

	@Override
	public final void onLookupFailed(String message, int errorHttpStatus) {
		// Only these two codes keep the message; other failures leave lastBadHtml unchanged.
		if (errorHttpStatus == -3 || errorHttpStatus == -1) {
			audioActivity.lastBadHtml = message;
		}
	}
}
