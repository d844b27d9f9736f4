package com.valvotia.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file named by FILENAME and publishes the map with AudioCacheService.putCache
 * before it replies, since the service takes the map from there. The reply echoes the request's
 * extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
        String reply;
        try {
            AudioCacheService.putCache(fn, AudioCacheMap.load(this, fn));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            reply = "ERROR";
        }
        Intent broadcast = new Intent("com.valvotia.mp3.AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
