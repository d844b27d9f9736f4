package com.valvotia.mp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio455087 outer;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio455087 parent, AudioItem currentItem) {
        outer = parent;
        item = currentItem;
    }
    
    /**
     * Clears the pending cancel and error runnables so neither fires after the info dialog
     * appears. A null result shows empty artist, album and year rather than the previous track's
     * values.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3: getting track info
        outer.removeDialog(3);
        outer.removeCancelGetTrackInfoRunnable();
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
        outer.zapTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.removeShowTrackInfoErrorRunnable();
        // dialog 2: track info
        outer.showDialog(2);
    }
}
