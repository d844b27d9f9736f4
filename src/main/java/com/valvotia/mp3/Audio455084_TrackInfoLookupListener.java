/*
 * Passes one item's track-info lookup back to the activity. A result goes to showTrackInfoDialog
 * along with the item fixed at construction. An error code of -3 or -1 stores its uri in
 * lastBadHtml.
 */
package com.valvotia.mp3;

final class Audio455084_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
	final Audio455084 audioActivity;
	final AudioItem audioItem;
	
	Audio455084_TrackInfoLookupListener(Audio455084 audioAct, AudioItem item) {
		audioActivity = audioAct;
		audioItem = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		audioActivity.showTrackInfoDialog(audioItem, result);
	}

	@Override
	public final void onLookupError(String uri, int errorHttpStatus) {
		// Only these two codes keep the uri; other failures leave lastBadHtml unchanged.
		if (errorHttpStatus == -3 || errorHttpStatus == -1) {
			audioActivity.lastBadHtml = uri;
		}
	}
}
