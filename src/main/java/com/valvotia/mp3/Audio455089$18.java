package com.valvotia.mp3;

final class Audio455089$18 implements Runnable {
   final Audio455089 owner;
    final AudioItem val$item;
    
    Audio455089$18(Audio455089 _owner, AudioItem _item) {
        this.owner = _owner;
        this.val$item = _item;
    }
    
    @Override
    public final void run() {
        // This sets the same fields as the no-info case in Audio455089$17, but clears the pending
        // item before them instead of afterwards.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
