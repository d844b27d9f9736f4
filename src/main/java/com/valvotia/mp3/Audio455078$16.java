package com.valvotia.mp3;

final class Audio455078$16 implements TrackLookup.LookupListener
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
    public final void onResult(LookupResult result) {
        this.outer.handleLookupResult(this.item, result);
    }

    @Override
    public final void onFailed(String html, int status) {
        // Only codes -3 and -1 keep the returned HTML; other failures leave lastBadHtml unchanged.
        if (status == -3 || status == -1)
        {
            this.outer.lastBadHtml = html;
        }
    }
}
