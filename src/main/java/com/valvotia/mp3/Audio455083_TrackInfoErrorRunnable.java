/*
 * Handles a failed track-info request on the given activity: run() closes the activity's dialog 3,
 * then shows a long toast with the unable-to-get-track-info message.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455083_TrackInfoErrorRunnable implements Runnable {
   final Audio455083 activity;

    Audio455083_TrackInfoErrorRunnable(Audio455083 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
