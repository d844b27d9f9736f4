package com.valvotia.mp3;

/**
 * Track-info callback for one item. It fills the enclosing screen's track-info fields, removes
 * dialog 3 and shows dialog 2.
 */
final class Audio455077$17 implements InfoCallback{

    final Audio455077 this$0;

    final AudioItem val$item;

    Audio455077$17(Audio455077 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With null info the item is still shown, and artist, album and year are blanked so no
        // earlier track's values remain.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared because this path never supplies one.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), after every track-info field has been assigned.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
