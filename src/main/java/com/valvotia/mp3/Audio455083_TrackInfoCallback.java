/*
 * Takes a finished tag lookup for one item into the activity. It removes dialog 3 and drops the
 * task. It copies the item's title and description and takes artist, album and year from the info.
 * It clears the shoutcast text and the pending item, resets the scroll and shows dialog 2.
 */
package com.valvotia.mp3;

final class Audio455083_TrackInfoCallback implements InfoCallback {
   final Audio455083 activity;
   final AudioItem item;

    Audio455083_TrackInfoCallback(Audio455083 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.task = null;
        this.activity.title = this.item.title;
        // A null info still opens the dialog, with those three fields empty.
        if(info != null) {
            this.activity.artist = info.artist;
            this.activity.album = info.album;
            this.activity.year = info.year;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.year = "";
        }

        this.activity.shoutcast = "";
        this.activity.description = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
