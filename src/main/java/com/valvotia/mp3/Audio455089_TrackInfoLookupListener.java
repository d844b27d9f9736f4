/*
 * Passes a stream lookup result to the owner's showTrackInfo for this item. On error codes -1 or
 * -3 it records the failed URI in the owner's lastBadHtml.
 */
package com.valvotia.mp3;

final class Audio455089_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
   final Audio455089 owner;
    final AudioItem item;
    
    Audio455089_TrackInfoLookupListener(Audio455089 _owner, AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }
    
    @Override
    public final void onLookupResult(final LookupResult _result) {
        this.owner.showTrackInfo(this.item, _result);
    }
    
    @Override
    public final void onLookupError(final String uri, final int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = uri;
        }
    }
}
