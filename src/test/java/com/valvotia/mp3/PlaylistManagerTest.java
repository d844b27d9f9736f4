/*
 * Runs the same checks against each of fourteen playlist manager services. The two-digit suffix
 * passed to the constructor builds both the class name and the action and broadcast prefix.
 * Requests are built as intents and handed to the service's onHandleIntent by reflection, so the
 * work runs on the test thread. The main looper is then drained, and a receiver records each
 * broadcast as its short name plus any STATUS extra. The stored status is read back from shared
 * preferences named after the prefix. A CANCEL sent through onStartCommand before a request makes
 * that request report cancellation.
 */
package com.valvotia.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each action of the fourteen playlist managers, as the screens send them: the broadcasts they
 * answer with and the status they store.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys are the same for every manager; only the actions and broadcasts carry a
     * manager's own prefix.
     */
    private static final String EXTRA = "com.valvotia.mp3.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (String n : new String[] {"76", "77", "78", "79", "81", "82", "83", "84", "85", "86", "87", "88", "89", "90"}) {
            list.add(new Object[] {n});
        }
        return list;
    }

    private final String prefix;
    private final Class<? extends Service> managerClass;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Cuts the prefix and "broadcast." from the action. For example, PLAYLIST_NOT_LOADED
            // with STATUS STALE is recorded as "PLAYLIST_NOT_LOADED STALE", and a broadcast
            // without a status is recorded as its name alone.
            String action = intent.getAction().substring(prefix.length() + "broadcast.".length());
            String status = intent.getStringExtra(EXTRA + "STATUS");
            received.add(status == null ? action : action + " " + status);
        }
    };
    private Service manager;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String n) throws ClassNotFoundException {
        prefix = "com.valvotia.mp3.Audio4550" + n + ".PlaylistManager.";
        // Class.forName throws ClassNotFoundException for a suffix that has no manager class,
        // which fails that run at construction.
        managerClass = (Class<? extends Service>) Class.forName("com.valvotia.mp3.Audio4550" + n + "_PlaylistManager");
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // A fresh manager is built for each run. tearDown unregisters the receiver so that earlier
        // runs' receivers don't stay registered with the shared LocalBroadcastManager.
        manager = Robolectric.buildService(managerClass).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Runs one request the way the worker thread does, then delivers the broadcasts. */
    private void handle(String action, String filename, long maxAge) throws Exception {
        // Every request names the Audio455076 resource arrays and asks for a save after expanding.
        // maxAge is the allowed age, in milliseconds, of the file being loaded.
        Intent intent = new Intent(prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio455076_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio455076_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio455076_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio455076_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // getDeclaredMethod finds onHandleIntent only when the manager class itself declares it.
        // setAccessible lets the test call it whatever its access.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen's empty template, saved so that LOAD makes it the manager's current playlist. */
    private void saveTemplate(String filename) throws Exception {
        // The template has an id and a key but no tracks.
        Playlist template = new Playlist.Builder("com.valvotia.mp3.Audio455076", "Audio455076/playlist_1").build();
        new Playlist.PlaylistLoader(template).save(context, filename);
    }

    private Playlist loadSaved(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, filename);
        return loader.toPlaylist(context);
    }

    private String storedStatus() {
        // The preferences are named after the prefix without its trailing dot, for example
        // "com.valvotia.mp3.Audio455076.PlaylistManager".
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    @Test
    public void loadOfAFreshCopyBroadcastsLoaded() throws Exception {
        saveTemplate("t.json");
        // 86400000 ms is one day. The file was just saved, so LOAD broadcasts PLAYLIST_LOADED with
        // no status extra and stores FRESH.
        handle("LOAD", "t.json", 86400000L);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        assertEquals("FRESH", storedStatus());
    }

    @Test
    public void loadOfAStaleCopyBroadcastsNotLoaded() throws Exception {
        saveTemplate("t.json");
        // Sleeping 5 ms makes the saved file older than the 1 ms limit, so LOAD reports and stores
        // STALE.
        Thread.sleep(5);
        handle("LOAD", "t.json", 1L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), received);
        assertEquals("STALE", storedStatus());
    }

    @Test
    public void loadOfAMissingFileBroadcastsNotLoaded() throws Exception {
        handle("LOAD", "missing.json", 86400000L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);
        assertEquals("NOT_FOUND", storedStatus());
    }

    @Test
    public void loadOfAnUnreadableCopyReportsErrorLoading() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that is not a playlist makes LOAD broadcast NOT_LOADED with ERROR_LOADING and
        // store that status.
        handle("LOAD", "bad.json", 0L);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
        assertEquals("ERROR_LOADING", storedStatus());
    }

    /** The screen arrays' M3U entry names localhost:8765, so the list is served there. */
    @Test
    public void expandFetchesTheM3uListAndSavesTheResult() throws Exception {
        // This AudioService holds the loaded playlist. The final assertion shows that EXPAND
        // leaves the player's playlist with five tracks as well.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,First\nhttp://localhost:8765/audio/a.mp3\n#EXTINF:-1,Second\naudio/b.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            saveTemplate("t.json");
            // LOAD makes t.json the manager's current playlist. Clearing received keeps only the
            // broadcasts from EXPAND.
            handle("LOAD", "t.json", 0L);
            received.clear();
            player.setPlaylist(loadSaved("t.json"));
            handle("EXPAND", "e.json", 0L);
        } finally {
            server.stop(0);
        }

        // EXPAND broadcasts expanded and then saved. The result, read back from e.json, keeps the
        // template's key and has five tracks: index 2 is live, and index 4 is the M3U's "Second"
        // entry, a remote track.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertEquals("SAVED", storedStatus());
        Playlist expanded = loadSaved("e.json");
        assertEquals("Audio455076/playlist_1", expanded.key);
        assertEquals(5, expanded.size());
        assertEquals(AudioItem.TrackType.LIVE, expanded.getItem(2).source);
        assertEquals("Second", expanded.getItem(4).title);
        assertEquals("http://localhost:8765/audio/b.mp3", expanded.getUri(4));
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(4).source);
        assertEquals(5, player.getPlaylist().size());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        saveTemplate("t.json");
        handle("LOAD", "t.json", 0L);
        received.clear();
        // SAVE writes the playlist that the earlier LOAD made current, so s.json reads back with
        // the template's id.
        handle("SAVE", "s.json", 0L);

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), received);
        assertEquals("SAVED", storedStatus());
        assertEquals("com.valvotia.mp3.Audio455076", loadSaved("s.json").id);
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws Exception {
        saveTemplate("t.json");
        // CANCEL is sent through onStartCommand, the way the screens send it. The LOAD that
        // follows broadcasts only ERROR with CANCELLED_LOADING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle("LOAD", "t.json", 0L);

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received);
        assertEquals("CANCELLED_LOADING", storedStatus());
    }

    @Test
    public void cancelMakesALaterExpandReportCancelledOnce() throws Exception {
        saveTemplate("t.json");
        handle("LOAD", "t.json", 0L);
        received.clear();
        // A CANCEL sent after a completed LOAD makes the next EXPAND broadcast one ERROR with
        // CANCELLED_EXPANDING, and no expanded or saved broadcast.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle("EXPAND", "e.json", 0L);

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), received);
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
