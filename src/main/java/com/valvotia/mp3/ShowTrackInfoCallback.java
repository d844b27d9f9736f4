package com.valvotia.mp3;

/**
 * Fills the track-info fields for one item and switches from dialog 3 to dialog 2.
 */
final class ShowTrackInfoCallback implements InfoCallback {
    final AudioItem val$item;
    final Audio455081 this$0;

    ShowTrackInfoCallback(Audio455081 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = val$item.title;
        // With no info, artist, album and year become empty strings; the shoutcast field is always
        // cleared.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        // Every field is set before dialog 2 is shown, since onPrepareDialog reads them.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
