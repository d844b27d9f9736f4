/*
 * Turns the result of a tag read for one item into the activity's track-info dialog: it closes
 * dialog 3, clears the task, fills the track-info fields from the item and the result, marks the
 * info as showing, clears the pending item and opens dialog 2.
 */
package com.valvotia.mp3;

final class Audio455077_TrackInfoCallback implements InfoCallback{

    final Audio455077 activity;

    final AudioItem item;

    Audio455077_TrackInfoCallback(Audio455077 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result means the read failed; artist, album and year then become empty strings,
        // so no value from an earlier track stays.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
