package com.valvotia.mp3;

import android.widget.Toast;

final class Audio455083$19 implements Runnable {
   final Audio455083 this$0;

    Audio455083$19(Audio455083 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
