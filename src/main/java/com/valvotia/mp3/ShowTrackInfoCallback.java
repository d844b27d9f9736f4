/*
 * Takes the result of a track info lookup and fills the activity's track info fields. The title
 * and description always come from the AudioItem, while artist, album and year come from the
 * TrackInfo, or become empty strings when it is null. It then removes dialog 3, clears
 * metadataTask and pendingItem, resets the scroll position and shows dialog 2.
 */
package com.valvotia.mp3;

final class ShowTrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio455081 activity;

    ShowTrackInfoCallback(Audio455081 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // Every field is set before dialog 2 is shown, since onPrepareDialog reads them.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
