package com.valvotia.mp3;

final class TrackInfoLookupListener implements ShoutcastLoader.PlaylistCallback {
    final Audio455087 outer;
    final AudioItem item;
    
    TrackInfoLookupListener(Audio455087 parent, AudioItem currentItem) {
        outer = parent;
        item = currentItem;
    }
    
    @Override
    public final void onLookupResult(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }
	
    @Override
    public final void onLookupError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML. Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
