package com.valvotia.mp3;

final class Audio455089$16 implements TrackInfoLoadTask.LookupListener {
   final Audio455089 owner;
    final AudioItem val$item;
    
    Audio455089$16(Audio455089 _owner, AudioItem _item) {
        this.owner = _owner;
        this.val$item = _item;
    }
    
    @Override
    public final void onLookupResult(final LookupResult _result) {
        this.owner.showTrackInfo(this.val$item, _result);
    }
    
    @Override
    public final void onLookupError(final String _lastBadHtml, final int _status) {
        // Only statuses -3 and -1 keep the HTML; any other status leaves lastBadHtml as it was.
        if (_status == -3 || _status == -1) {
            this.owner.lastBadHtml = _lastBadHtml;
        }
    }
}
