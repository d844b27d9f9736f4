/*
 * Runs SetRingtoneService's onHandleIntent directly with the extras the screens send, and records
 * the service's local broadcasts in order. setUp registers the receiver, writes a three-byte file,
 * and builds a four-track playlist: an asset, that file, a live URL and a path that was never
 * created. Each successful call is checked by reading the default sound back through
 * RingtoneManager and the content resolver, comparing both its bytes and its RELATIVE_PATH folder.
 */
package com.valvotia.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService as the screens start it: a track, its playlist's folder and a sound type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and reply action is this prefix plus a short name, and the receiver strips the
     * prefix.
     */
    private static final String PREFIX = "com.valvotia.mp3.SetRingtoneService.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled from the main looper, so setSound idles it after every call before the list is read.
     */
    private final List<String> replies = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // PREFIX + "RINGTONE_SET" is recorded as "RINGTONE_SET".
                replies.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        File local = temp.newFile("local.mp3");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        // Four parallel arrays give the paths, titles, descriptions and types, one column per
        // track; track 3 is gone.mp3, which newFile never created.
        playlist = new Playlist.Builder("com.valvotia.mp3.Audio455077", "Audio455077/playlist_0").addTracks(
                new String[]{"sample.mp3", local.getPath(), "http://localhost:8765/live", new File(temp.getRoot(), "gone.mp3").getPath()},
                new String[]{"Sample", "Local", "Live", "Gone"},
                new String[]{"", "", "", ""},
                new String[]{"asset", "file", "live", "file"}).build();
        playlist.folder = "";
    }

    private void setSound(int trackIndex, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(trackIndex));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is created but not started; onHandleIntent runs on the test thread, so its
        // work is done when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so this idle lets replies
        // receive the service's answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachSoundTypeGetsACopyInItsFolderAndBecomesTheDefault() throws Exception {
        setSound(0, RingtoneManager.TYPE_RINGTONE);
        setSound(0, RingtoneManager.TYPE_NOTIFICATION);
        setSound(1, RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), replies);

        byte[] asset;
        try (InputStream in = context.getAssets().open("sample.mp3")) {
            asset = in.readAllBytes();
        }
        // The asset was set twice, as ringtone and as notification, and each of those types must
        // hold its own full copy.
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES));
        assertArrayEquals(asset, defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
        assertArrayEquals(new byte[]{1, 2, 3}, defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));
    }

    /** The default sound of type: it is stored in directory, and its bytes are returned. */
    private byte[] defaultSound(int type, String directory) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The check is startsWith because RELATIVE_PATH may carry more after the directory; for
        // TYPE_RINGTONE the path must begin with Environment.DIRECTORY_RINGTONES.
        try (Cursor row = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            row.moveToFirst();
            assertTrue(row.getString(0).startsWith(directory));
        }
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void liveStreamOrMissingFileIsAnError() {
        // Track 2 is a live stream and track 3's file is missing, and each call must produce
        // exactly one ERROR.
        setSound(2, RingtoneManager.TYPE_RINGTONE);
        setSound(3, RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR", "ERROR"), replies);
    }
}
