/*
 * Fills the outer activity's track fields from a lookup: title and description come from the item,
 * artist, album and year from the result. It then dismisses dialog 3 and shows dialog 2.
 */
package com.valvotia.mp3;

final class Audio455079_TrackInfoCallback implements InfoCallback {
	final Audio455079 outer;
	final AudioItem item;

	Audio455079_TrackInfoCallback(Audio455079 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio455079.clearTrackInfo( outer );
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with these three fields set to empty strings
		// rather than left null.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio455079.applyTrackInfoFields( outer );
		// The flag is set and the dialog prepared before showDialog(2) is called.
		outer.showingTrackInfo = true;
		Audio455079.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
