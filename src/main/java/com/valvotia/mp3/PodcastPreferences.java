package com.valvotia.mp3;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player mode the screens read in onStart. It lives in the same preferences file as the screens'
 * shuffle and repeat modes; with nothing stored, tracks are streamed.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.valvotia.mp3.AudioActivity", Context.MODE_PRIVATE);
        return PlayerMode.valueOf(prefs.getString("PLAYER_MODE", PlayerMode.STREAM.name()));
    }
}
