/*
 * Clears the outer activity's track info and refills it from the item alone, with artist, album,
 * year and shoutcast left blank, then swaps dialog 3 for dialog 2.
 */
package com.valvotia.mp3;

final class Audio455079_FallbackTrackInfoRunnable implements Runnable {
	final Audio455079 outer;
	final AudioItem item;

	Audio455079_FallbackTrackInfoRunnable(Audio455079 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio455079.clearTrackInfo(outer);
		// Here the dialog is prepared before the fields are set, whereas the callback prepares it
		// after applying them.
		Audio455079.prepareTrackInfoDialog( outer );
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio455079.applyTrackInfoFields( outer );
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
