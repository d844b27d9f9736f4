/*
 * Fills the activity's track info fields from the AudioItem alone, with no lookup data: it keeps
 * the item's title and description and blanks the artist, album, year and shoutcast text. It then
 * removes dialog 3, clears metadataTask and pendingItem, resets the scroll position and shows
 * dialog 2.
 */
package com.valvotia.mp3;

final class FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio455081 activity;

    FallbackTrackInfoRunnable(Audio455081 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
