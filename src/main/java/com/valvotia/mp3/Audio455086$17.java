package com.valvotia.mp3;

final class Audio455086$17 implements InfoCallback {
	final Audio455086 this$0;
	final AudioItem val$context;
	
	Audio455086$17(Audio455086 paramAudioPlayer, AudioItem paramAudioItem) {
		this$0 = paramAudioPlayer;
		val$context = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$context.title;		
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The comment is always cleared, whatever the result.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$context.description;
		this$0.trackInfoScrollY = 0;
		// Set only after all fields are filled in, just before the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.getTrackInfoFor = null;
		this$0.showDialog(2);
	}
}
