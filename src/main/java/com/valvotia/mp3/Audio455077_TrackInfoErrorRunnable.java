/*
 * Ends a track-info request that has nothing to show: it closes dialog 3 and shows a long toast
 * saying the track info could not be got.
 */
package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455077_TrackInfoErrorRunnable implements Runnable{

    final Audio455077 activity;

    Audio455077_TrackInfoErrorRunnable(Audio455077 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
