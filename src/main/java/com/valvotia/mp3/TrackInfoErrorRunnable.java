package com.valvotia.mp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio455081 this$0;

    TrackInfoErrorRunnable(Audio455081 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
