package com.valvotia.mp3;

final class Audio455083$18 implements Runnable {
   final Audio455083 this$0;
   final AudioItem val$item;

    Audio455083$18(Audio455083 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Same display as a lookup result, but with artist, album and year left blank.
        this.this$0.removeDialog(3);
        this.this$0.task = null;
        // Cleared before the fields are filled, unlike the lookup-result path.
        this.this$0.pendingItem = null;
        this.this$0.title = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.year = "";
        this.this$0.shoutcast = "";
        this.this$0.description = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
