/*
 * Takes a track-info lookup result and fills the activity's track-info fields from it, with title
 * and description from the audio item, then removes dialog 3 and shows dialog 2.
 */
package com.valvotia.mp3;

final class TrackInfoDialogCallback implements InfoCallback {
	final Audio455084 audioActivity;
	final AudioItem audioItem;
	
	TrackInfoDialogCallback(Audio455084 audioAct, AudioItem item) {
		audioActivity = audioAct;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioActivity.removeDialog(3);

		// The task reference is cleared first, so the activity stops holding the finished lookup.
		audioActivity.metadataTask = null;

		audioActivity.trackInfoTitle = audioItem.title; 
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			audioActivity.trackInfoArtist = trackInfo.artist;
			audioActivity.trackInfoAlbum = trackInfo.album;
			audioActivity.trackInfoYear = trackInfo.year;
		} else {
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoAlbum = "";
			audioActivity.trackInfoYear = "";
		}
		audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = audioItem.description;
		audioActivity.trackInfoScrollY = 0;
		audioActivity.showingTrackInfo = true;
		audioActivity.pendingTrackItem = null;
		audioActivity.showDialog(2);
	}
}
