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
		Audio455086.hideTrackInfoProgress(this$0);
		Audio455086.resetPlayer(this$0);
		this$0.trackInfoTitle = val$context.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$context.description;
		Audio455086.showTrackInfo(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
