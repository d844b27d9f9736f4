package com.valvotia.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to the index file of that name.
 * The service starts it as a foreground service, so it calls startForeground itself, on the
 * service's "audio_cache" channel and under its own id, so stopping leaves the download
 * notification alone.
 */
public class AudioCacheSaver extends IntentService {
    private static final String FILENAME = "com.valvotia.mp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fn = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fn);
        String reply = "ERROR";
        if (map != null) {
            try {
                map.save(this, fn);
                reply = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcast = new Intent("com.valvotia.mp3.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME, fn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
