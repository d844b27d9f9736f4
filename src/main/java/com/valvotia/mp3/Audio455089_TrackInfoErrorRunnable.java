/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long toast; no track-info
 * field is set and dialog 2 is not opened.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455089_TrackInfoErrorRunnable implements Runnable {
   final Audio455089 owner;
    
    Audio455089_TrackInfoErrorRunnable(Audio455089 _owner) {
        this.owner = _owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
