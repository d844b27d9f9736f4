/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455090_TrackInfoErrorRunnable implements Runnable {
    final Audio455090 activity;

    Audio455090_TrackInfoErrorRunnable(Audio455090 Audio) {
        this.activity = Audio;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
