package com.valvotia.mp3;

/**
 * Lookup listener bound to one AudioItem; results are passed back to the enclosing Audio455077
 * together with that item.
 */
final class Audio455077$16 implements TrackInfoLoadTask.LookupListener{

    final Audio455077 this$0;

    final AudioItem item;

    Audio455077$16(Audio455077 this$0, AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        this$0.showTrackInfo(item, lookupresult);
    }

    @Override
    public final void onLookupError(String s, int i)
    {
        // Only codes -3 and -1 keep the text; other codes leave lastBadHtml unchanged.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
