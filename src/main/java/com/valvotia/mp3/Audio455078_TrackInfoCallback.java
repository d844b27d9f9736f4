/*
 * Turns the tag-read result for one item into the activity's track-info dialog: it closes dialog
 * 3, fills the track-info fields from the item's title and description and from the result's
 * artist, album and year, marks the info as showing and opens dialog 2.
 */
package com.valvotia.mp3;

final class Audio455078_TrackInfoCallback implements InfoCallback
{
    final Audio455078 outer;
    final AudioItem item;
    
    Audio455078_TrackInfoCallback(final Audio455078 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The task is cleared before the fields change and the pending item just before dialog 2
        // is shown.
        this.outer.removeDialog(3);
        this.outer.infoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result, as when the read failed, leaves artist, album and year as empty strings,
        // so no value from an earlier lookup survives into the dialog.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio455078 outer = this.outer;
            final String s = "";
            outer.trackInfoAlbum = s;
            outer.trackInfoArtist = s;
            outer.trackInfoYear = s;
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
