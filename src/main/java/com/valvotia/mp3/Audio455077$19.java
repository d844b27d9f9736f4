package com.valvotia.mp3;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and reports the error as a toast.
 */
final class Audio455077$19 implements Runnable{

    final Audio455077 this$0;

    Audio455077$19(Audio455077 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
