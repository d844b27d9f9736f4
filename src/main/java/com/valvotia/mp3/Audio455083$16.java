package com.valvotia.mp3;

/**
 * Forwards the lookup results for the selected item to the activity.
 */
final class Audio455083$16 implements TrackInfoLoadTask.LookupListener {
   final Audio455083 this$0;
   final AudioItem val$item;

    Audio455083$16(Audio455083 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onLookupResult(final LookupResult info) {
        // Passes the selected item along with the result.
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onLookupError(final String errorMessage, final int playlistID) {
      // Only these two codes keep the message
      if (playlistID == -3 || playlistID == -1) {
         this.this$0.lastErrorMessage = errorMessage;
      }
   }
}
