/*
 * Copies a finished tag lookup into the owner's track-info fields, then removes the owner's dialog
 * 3 and shows dialog 2 with the text scrolled to its top.
 */
package com.valvotia.mp3;

final class Audio455089_TrackInfoCallback implements InfoCallback {
    final Audio455089 owner;
    final AudioItem item;
    
    Audio455089_TrackInfoCallback(Audio455089 _owner, AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo _trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the info view: artist, album and year are blank, and only the
        // item's own title and description show.
        if (_trackInfo != null) {
            this.owner.trackInfoArtist = _trackInfo.artist;
            this.owner.trackInfoAlbum = _trackInfo.album;
            this.owner.trackInfoYear = _trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
