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
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audioActivity.removeDialog(3);

		Audio455084.access$5300(audioActivity);
		Audio455084.access$5500(audioActivity);

		audioActivity.trackInfoTitle = audioItem.title;
		// A chained assignment sets all four fields to the empty string.
		audioActivity.trackInfoArtist =
				audioActivity.trackInfoAlbum =
				audioActivity.trackInfoYear =
				audioActivity.trackInfoShoutcast = "";
		audioActivity.trackInfoDescription = audioItem.description;
		Audio455084.access$5100(audioActivity);
		audioActivity.showingTrackInfo = true;
		audioActivity.showDialog(2);
	}
}
