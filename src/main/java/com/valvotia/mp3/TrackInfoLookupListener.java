package com.valvotia.mp3;

/**
 * Forwards lookup results for one item to its Audio455081.
 */
final class TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
    final AudioItem val$item;
    final Audio455081 this$0;

    TrackInfoLookupListener(Audio455081 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        this.this$0.onTrackInfoReady(val$item, result);
    }

    @Override
    public final void onLookupError(String html, int stringId) {
        // Codes -1 and -3 keep the looked-up uri in lastBadHtml; -2 and any other code are
        // ignored.
        switch (stringId) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
