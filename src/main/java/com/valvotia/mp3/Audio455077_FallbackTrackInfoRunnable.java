/*
 * Shows the track-info dialog for an item when no tag read is possible: it closes dialog 3, drops
 * the activity's task and pending item, fills the track-info fields from the item's title and
 * description with artist, album, year and stream text empty, and opens dialog 2.
 */
package com.valvotia.mp3;

final class Audio455077_FallbackTrackInfoRunnable implements Runnable{

    final Audio455077 activity;

    final AudioItem item;

    Audio455077_FallbackTrackInfoRunnable(Audio455077 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Unlike the track-info callback, this clears the pending item before the fields are
        // assigned.
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
