/*
 * Closes dialog 3 and shows a long toast that the track info could not be got; as a Runnable it
 * can be posted to the activity's handler.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455078_TrackInfoErrorRunnable implements Runnable
{
    final Audio455078 outer;
    
    Audio455078_TrackInfoErrorRunnable(final Audio455078 outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
