/*
 * Receives a tag lookup result for one item and publishes it to the Audio455082 instance: it
 * closes dialog 3, clears the running task, copies artist, album and year from the result (blank
 * when the result is null), takes title and description from the item, and shows dialog 2.
 */
package com.valvotia.mp3;

final class Audio455082_TrackInfoCallback implements InfoCallback {
	final Audio455082 audio;
	final AudioItem item;

	Audio455082_TrackInfoCallback(Audio455082 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
