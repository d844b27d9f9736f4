package com.valvotia.mp3;

/**
 * Forwards the lookup results for the selected item to the activity.
 */
final class Audio455083_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
   final Audio455083 activity;
   final AudioItem item;

    Audio455083_TrackInfoLookupListener(Audio455083 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onLookupResult(final LookupResult info) {
        // Passes the selected item along with the result.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLookupError(final String uri, final int code) {
      // Only these two codes keep the message
      if (code == -3 || code == -1) {
         this.activity.lastBadHtml = uri;
      }
   }
}
