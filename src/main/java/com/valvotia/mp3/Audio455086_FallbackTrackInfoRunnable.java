package com.valvotia.mp3;

final class Audio455086_FallbackTrackInfoRunnable implements Runnable {
	final Audio455086 activity;
	final AudioItem item;
	
	Audio455086_FallbackTrackInfoRunnable(Audio455086 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Ends with the same fields as a null result in Audio455086_TrackInfoCallback: the item's title and
		// description, with the other fields blank.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.getTrackInfoFor = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
