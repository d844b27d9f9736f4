/*
 * Hands a stream lookup for one item back to the activity: a result goes to showTrackInfo with
 * that item, and a failure with code -3 or -1 stores the uri in lastBadHtml.
 */
package com.valvotia.mp3;

final class Audio455077_TrackInfoLookupListener implements TrackInfoLoadTask.LookupListener{

    final Audio455077 activity;

    final AudioItem item;

    Audio455077_TrackInfoLookupListener(Audio455077 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        activity.showTrackInfo(item, lookupresult);
    }

    @Override
    public final void onLookupError(String uri, int code)
    {
        if(code == -3 || code == -1)
            activity.lastBadHtml = uri;
    }
}
