package com.valvotia.mp3;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio455087 outer;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio455087 parent, AudioItem currentItem) {
        outer = parent;
        item = currentItem;
    }
    
    /**
     * Clears the finished task and its item, so cancelling or saving afterwards finds no lookup
     * running. A null result shows empty artist, album and year rather than the previous track's
     * values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: getting track info
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        // dialog 2: track info
        outer.showDialog(2);
    }
}
