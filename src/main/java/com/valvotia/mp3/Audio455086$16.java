package com.valvotia.mp3;

final class Audio455086$16 implements TrackInfoLoadTask.LookupListener {
	final Audio455086 this$0;
	final AudioItem val$context;
	
	Audio455086$16(Audio455086 paramAudioPlayer, AudioItem paramAudioItem) {
		this$0 = paramAudioPlayer;
		val$context = paramAudioItem;
	}
	
	@Override
	public final void onLookupResult(LookupResult playlist) {
		this$0.showTrackInfo(val$context, playlist);
	}
	
	@Override
	public final void onLookupError(String errorMsg, int requestId) {
		// Only request ids -3 and -1 record the message in lastBadHtml. Errors with any other id
		// are dropped.
		switch (requestId) {
        case -3 :
        case -1    :
        	this$0.lastBadHtml = errorMsg;
        	break;
        }
    }
}
