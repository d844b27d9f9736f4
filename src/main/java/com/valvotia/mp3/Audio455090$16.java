package com.valvotia.mp3;

final class Audio455090$16 implements TrackInfoLoadTask.LookupListener {
    final AudioItem item;
    final Audio455090 activity;

    Audio455090$16(Audio455090 Audio, AudioItem audioItem) {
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
    public void onLookupError(final String s, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = s;
            }
        }
    }
}
