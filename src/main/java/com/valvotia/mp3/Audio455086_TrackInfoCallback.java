/*
 * Handles a finished track info lookup: it closes dialog 3, clears the pending task and request,
 * fills the activity's track info fields from the item and the result, then shows dialog 2.
 */
package com.valvotia.mp3;

final class Audio455086_TrackInfoCallback implements InfoCallback {
	final Audio455086 activity;
	final AudioItem item;
	
	Audio455086_TrackInfoCallback(Audio455086 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;		
		// A null result leaves artist, album and year as empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.getTrackInfoFor = null;
		activity.showDialog(2);
	}
}
