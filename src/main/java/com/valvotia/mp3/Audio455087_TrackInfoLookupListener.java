/*
 * Routes a track-info lookup's outcome back to its owner: a result goes to showTrackInfo with the
 * stored item, and error codes -3 or -1 record the uri in lastBadHtml.
 */
package com.valvotia.mp3;

final class Audio455087_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
    final Audio455087 outer;
    final AudioItem item;
    
    Audio455087_TrackInfoLookupListener(Audio455087 parent, AudioItem currentItem) {
        outer = parent;
        item = currentItem;
    }
    
    @Override
    public final void onLookupResult(LookupResult result) {
        // Passes the item captured at construction, so the result stays tied to the item the
        // lookup began for.
        outer.showTrackInfo(item, result);
    }
	
    @Override
    public final void onLookupError(String uri, int errorCode) {
        // Only codes -3 and -1 keep the uri. Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = uri;
        }
    }
}
