package com.valvotia.mp3;

final class Audio455078$18 implements Runnable
{
    final Audio455078 outer;
    final AudioItem item;

    Audio455078$18(Audio455078 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same display as a successful lookup, but with no lookup data. Here
        // createPlaylist() runs before the fields are filled, not after.
        this.outer.removeDialog(3);
        this.outer.removePlaylist();
        this.outer.createPlaylist();
        Audio455078 outer = this.outer;
        outer.trackInfoTitle = this.item.title;
        // Only the item's title and description are known, so every other field is cleared to an
        // empty string.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.prepareTagInfoForDisplay();
        outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
