package com.valvotia.mp3;

final class Audio455086$18 implements Runnable {
	final Audio455086 this$0;
	final AudioItem val$context;
	
	Audio455086$18(Audio455086 paramAudioPlayer, AudioItem paramAudioItem) {
		this$0 = paramAudioPlayer;
		val$context = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Ends with the same fields as a null result in Audio455086$17: the item's title and
		// description, with the other fields blank.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.getTrackInfoFor = null;
		this$0.trackInfoTitle = val$context.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$context.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
