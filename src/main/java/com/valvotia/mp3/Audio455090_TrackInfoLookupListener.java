/*
 * Listener that hands a successful lookup for its AudioItem to the activity's showTrackInfo and
 * stores the uri argument for some error codes.
 */
package com.valvotia.mp3;

final class Audio455090_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener {
    final AudioItem item;
    final Audio455090 activity;

    Audio455090_TrackInfoLookupListener(Audio455090 Audio, AudioItem audioItem) {
        this.activity = Audio;
        this.item = audioItem;
    }

    @Override
    public final void onLookupResult(final LookupResult lookupResult) {
        final LookupResult lookupResult2 = lookupResult;
        this.activity.showTrackInfo(this.item, lookupResult2);
    }

    /**
     * Only codes -1 and -3 keep the text in lastBadHtml; every other code is dropped without
     * effect.
     */
    @Override
    public void onLookupError(final String uri, final int code) {
        switch (code) {
            case -3:
            case -1: {
                // A later error with either code overwrites the stored value, and no dialog or
                // toast is shown from here.
                this.activity.lastBadHtml = uri;
            }
        }
    }
}
