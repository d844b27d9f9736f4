package com.valvotia.mp3;

final class Audio455078$16 implements TrackInfoLoadTask.LookupListener
{
    final Audio455078 outer;
    final AudioItem item;

    Audio455078$16(Audio455078 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * The lookup result is passed on together with the item captured when this listener was
     * created.
     */
    @Override
    public final void onLookupResult(LookupResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onLookupError(String html, int status) {
        // Only codes -3 and -1 keep the looked-up uri; other failures leave lastBadHtml unchanged.
        if (status == -3 || status == -1)
        {
            this.outer.lastBadHtml = html;
        }
    }
}
