/*
 * Reports a failed track-info lookup on the given activity: it removes the progress dialog, then
 * shows a long toast.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio455087 outer;
    
    ShowTrackInfoErrorRunnable(Audio455087 parent) {
        outer = parent;
    }
    
    @Override
    public final void run() {
        // dialog 3: getting track info
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
