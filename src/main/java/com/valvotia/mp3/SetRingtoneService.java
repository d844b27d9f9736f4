package com.valvotia.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound. The track's audio (an
 * asset under the playlist's folder, or a local or cached file) is copied into the public folder of
 * that sound type through MediaStore, so it outlives the app, and made the default. The
 * screens have checked the permissions and the storage before; the outcome goes back to them as a
 * local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.valvotia.mp3.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String reply = PREFIX + "ERROR";
        // a live stream has no file to copy
        if ((item != null) && !item.source.isLiveStream()) {
            try {
                Uri sound = install(item, folder, type);
                if (sound != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                    reply = PREFIX + "RINGTONE_SET";
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to copy " + item.uri, e);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply));
    }

    /**
     * Registers the copy in MediaStore and writes the audio into it. From Android 10 on, MediaStore
     * creates the file in the public folder itself; before, the app writes the file there and
     * registers its path. A missing file throws FileNotFoundException before anything is created.
     */
    private Uri install(AudioItem item, String folder, int type) throws IOException {
        InputStream in = item.isAsset()
                ? getAssets().open(AudioService.assetPath(folder, item.uri))
                : new FileInputStream(AudioService.sourcePath(item));
        try {
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri sound;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(sound);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
                dir.mkdirs();
                File copy = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = new FileOutputStream(copy);
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return sound;
        } finally {
            in.close();
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
