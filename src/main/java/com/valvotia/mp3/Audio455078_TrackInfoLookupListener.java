/*
 * Passes a stream lookup's outcome for one item back to the activity: a result goes to
 * showTrackInfo together with the item this listener was built for, so the activity knows which
 * track the result describes.
 */
package com.valvotia.mp3;

final class Audio455078_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener
{
    final Audio455078 outer;
    final AudioItem item;

    Audio455078_TrackInfoLookupListener(Audio455078 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String uri, int code) {
        // Only codes -3 and -1 keep the looked-up uri; other failures leave lastBadHtml unchanged.
        if (code == -3 || code == -1)
        {
            this.outer.lastBadHtml = uri;
        }
    }
}
