/*
 * Fills the activity's track-info state from the item alone: it removes dialog 3, drops the task
 * and the pending item, copies the title and description, empties artist, album, year and
 * shoutcast, resets the scroll to the top and shows dialog 2.
 */
package com.valvotia.mp3;

final class Audio455083_FallbackTrackInfoRunnable implements Runnable {
   final Audio455083 activity;
   final AudioItem item;

    Audio455083_FallbackTrackInfoRunnable(Audio455083 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.task = null;
        // Cleared before the fields are filled, unlike the lookup-result path.
        this.activity.pendingItem = null;
        this.activity.title = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.year = "";
        this.activity.shoutcast = "";
        this.activity.description = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
