package com.valvotia.mp3;

final class Audio455089_FallbackTrackInfoRunnable implements Runnable {
   final Audio455089 owner;
    final AudioItem item;
    
    Audio455089_FallbackTrackInfoRunnable(Audio455089 _owner, AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }
    
    @Override
    public final void run() {
        // This sets the same fields as the no-info case in Audio455089_TrackInfoCallback, but clears the pending
        // item before them instead of afterwards.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
