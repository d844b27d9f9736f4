/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's track info fields, metadataTask and pendingItem unchanged.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio455081 activity;

    TrackInfoErrorRunnable(Audio455081 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
