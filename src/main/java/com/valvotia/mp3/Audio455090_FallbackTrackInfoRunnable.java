/*
 * Runnable that replaces dialog 3 with dialog 2 for one AudioItem, filling the activity's shared
 * track info fields before the views are updated and the dialog is shown.
 */
package com.valvotia.mp3;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blanked.
 */
final class Audio455090_FallbackTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio455090 activity;

    Audio455090_FallbackTrackInfoRunnable(Audio455090 Audio, AudioItem audioItem) {
        this.activity = Audio;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoLoading();
        this.activity.refreshTrackInfoText();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Called only after every field has been assigned, so the views show this item's values
        // and not those of an earlier item.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
