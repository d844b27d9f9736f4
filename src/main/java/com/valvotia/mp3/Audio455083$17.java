package com.valvotia.mp3;

final class Audio455083$17 implements InfoCallback {
   final Audio455083 this$0;
   final AudioItem val$item;

    Audio455083$17(Audio455083 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.task = null;
        this.this$0.title = this.val$item.title;
        // A null info leaves artist, album and year empty instead of null.
        if(info != null) {
            this.this$0.artist = info.artist;
            this.this$0.album = info.album;
            this.this$0.year = info.year;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.year = "";
        }

        // Always cleared, since this path shows track info, not stream info.
        this.this$0.shoutcast = "";
        this.this$0.description = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2).
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
