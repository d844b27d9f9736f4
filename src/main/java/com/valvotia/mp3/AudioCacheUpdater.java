package com.valvotia.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valvotia.mp3.CacheItem.CacheState;

import java.io.IOException;

/**
 * Records a finished download (KEY saved at PATH) in the index file AUDIO_CACHE_FILENAME, which is
 * not the service's current one. A map still held in memory under that name is updated too, so a
 * later save of it keeps the download. The reply echoes the request's extras, AUTOPLAY and
 * AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.valvotia.mp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fn = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String reply = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fn);
            if (map == null)
                map = getFileStreamPath(fn).exists() ? AudioCacheMap.load(this, fn)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.setFlag(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            map.save(this, fn);
        } catch (IOException e) {
            reply = "ERROR";
        }
        Intent broadcast = new Intent("com.valvotia.mp3.AudioCacheUpdater.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
