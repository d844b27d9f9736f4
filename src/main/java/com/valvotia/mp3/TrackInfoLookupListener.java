/*
 * Passes TrackInfoLoadTask lookup callbacks on to the activity, pairing each result with the
 * AudioItem given at construction.
 */
package com.valvotia.mp3;

final class TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
    final AudioItem item;
    final Audio455081 activity;

    TrackInfoLookupListener(Audio455081 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        // Passing the stored item tells onTrackInfoReady which track this result belongs to.
        this.activity.onTrackInfoReady(item, result);
    }

    @Override
    public final void onLookupError(String uri, int code) {
        // Codes -1 and -3 keep the looked-up uri in lastBadHtml; -2 and any other code are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = uri;
                return;
            case -2:
            default:
                return;
        }
    }
}
