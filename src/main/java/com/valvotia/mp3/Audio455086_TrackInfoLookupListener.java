package com.valvotia.mp3;

final class Audio455086_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
	final Audio455086 activity;
	final AudioItem item;
	
	Audio455086_TrackInfoLookupListener(Audio455086 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLookupResult(LookupResult playlist) {
		activity.showTrackInfo(item, playlist);
	}
	
	@Override
	public final void onLookupError(String uri, int code) {
		// Only request ids -3 and -1 record the message in lastBadHtml. Errors with any other id
		// are dropped.
		switch (code) {
        case -3 :
        case -1    :
        	activity.lastBadHtml = uri;
        	break;
        }
    }
}
