/*
 * Callback that takes a looked-up TrackInfo and copies it into the activity's shared track info
 * fields, using the item's own title and description, then updates the views and shows dialog 2.
 */
package com.valvotia.mp3;

/**
 * Fills the track info fields from the result and swaps dialog 3 for dialog 2.
 */
final class Audio455090_TrackInfoCallback implements InfoCallback {
    final AudioItem item;
    final Audio455090 activity;

    Audio455090_TrackInfoCallback(Audio455090 Audio, AudioItem audioItem) {
        this.activity = Audio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        // On a null result, artist, album and year become empty strings rather than null, as in
        // the fallback runnable.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Unlike the fallback runnable, this refresh runs after the fields are set.
        this.activity.refreshTrackInfoText();
        this.activity.showDialog(2);
    }
}
