package com.valvotia.mp3;

final class Audio455078_FallbackTrackInfoRunnable implements Runnable
{
    final Audio455078 outer;
    final AudioItem item;

    Audio455078_FallbackTrackInfoRunnable(Audio455078 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same display as a successful lookup, but with no lookup data. Here the
        // pending item is cleared before the fields are filled, not after.
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.pendingItem = null;
        Audio455078 outer = this.outer;
        outer.trackInfoTitle = this.item.title;
        // Only the item's title and description are known, so every other field is cleared to an
        // empty string.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
