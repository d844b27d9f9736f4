package com.valvotia.mp3;

/**
 * Fallback that shows the item's own title and description with every other track-info field
 * blank.
 */
final class Audio455077$18 implements Runnable{

    final Audio455077 this$0;

    final AudioItem val$item;

    Audio455077$18(Audio455077 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Unlike the track-info callback, this clears the pending item before the fields are
        // assigned.
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
