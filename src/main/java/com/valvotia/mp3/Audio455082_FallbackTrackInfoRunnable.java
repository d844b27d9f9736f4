/*
 * Closes dialog 3, clears the running lookup and pending item on the Audio455082 instance, fills
 * its track info fields from the item's title and description with the other fields blank, resets
 * the scroll and shows dialog 2.
 */
package com.valvotia.mp3;

final class Audio455082_FallbackTrackInfoRunnable implements Runnable {
	final Audio455082 audio;
	final AudioItem item;

	Audio455082_FallbackTrackInfoRunnable(Audio455082 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
