/*
 * When run, fills the activity's track-info fields from the audio item alone, with artist, album,
 * year and shoutcast set to empty strings, then shows dialog 2 after removing dialog 3.
 */
package com.valvotia.mp3;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio455084 audioActivity;
	final AudioItem audioItem;

	EmptyTrackInfoRunnable(Audio455084 audioAct, AudioItem item) {
		audioActivity = audioAct;
		audioItem = item;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog(3);

		// Both references are cleared so the activity no longer holds a pending lookup once the
		// dialog is shown.
		audioActivity.metadataTask = null;
		audioActivity.pendingTrackItem = null;

		audioActivity.trackInfoTitle = audioItem.title;
		audioActivity.trackInfoArtist =
				audioActivity.trackInfoAlbum =
				audioActivity.trackInfoYear =
				audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = audioItem.description;
		audioActivity.trackInfoScrollY = 0;
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(2);
	}
}
