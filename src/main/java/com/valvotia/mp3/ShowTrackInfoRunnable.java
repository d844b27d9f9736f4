/*
 * Shows the track-info dialog using only the item's own title and description, clearing the
 * pending lookup and blanking the other fields so values from an earlier track never appear.
 */
package com.valvotia.mp3;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio455087 outer;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio455087 parent, AudioItem currentItem) {
        outer = parent;
        item = currentItem;
    }
    
    @Override
    public final void run() {
        // dialog 3: getting track info
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Resetting the scroll opens the dialog at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // dialog 2: track info
        outer.showDialog(2);
    }
}
