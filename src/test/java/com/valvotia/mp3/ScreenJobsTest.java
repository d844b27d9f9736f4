package com.valvotia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The jobs of each playlist screen, as the launcher opens it: the home screen's list starts
 * the screen, StartApp.Host plays Android's part for the services, and a server on the arrays'
 * host (localhost:8765) stands in for the audio host and the SHOUTcast status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {StartApp.Host.class, ScreenJobsTest.ManagedDialogs.class})
public class ScreenJobsTest {

    /** Each screen, whether its track info shows file tags, and whether it skips a stream whose lookup failed. */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Only Audio455076 has both flags false; every other screen expects file tags in its track
        // info and expects no second status request for a stream whose lookup already failed.
        return Arrays.asList(new Object[][]{
                {"Audio455076", false, false},
                {"Audio455077", true, true},
                {"Audio455078", true, true},
                {"Audio455079", true, true},
                {"Audio455081", true, true},
                {"Audio455082", true, true},
                {"Audio455083", true, true},
                {"Audio455084", true, true},
                {"Audio455085", true, true},
                {"Audio455086", true, true},
                {"Audio455087", true, true},
                {"Audio455088", true, true},
                {"Audio455089", true, true},
                {"Audio455090", true, true}});
    }

    private final String name;
    private final boolean showsTags;
    private final boolean skipsBadStream;
    private final Application app = RuntimeEnvironment.getApplication();
    // Request count per URI path, written from the server's handler threads, which is why the map
    // is concurrent. A path that was never requested maps to null rather than 0.
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    // Body of /7.html, or null to make the server answer 404 instead; it is volatile because the
    // server thread reads it while a test changes it.
    private volatile String status7 = "3,1,5,32,2,128,Song Title";
    private HttpServer server;
    // Controller of the screen now open; start() replaces it, and the rotation tests recreate the
    // activity through it.
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity screen;

    // ParameterizedRobolectricTestRunner passes one row of screens() per run, in the order name,
    // showsTags, skipsBadStream.
    public ScreenJobsTest(String name, boolean showsTags, boolean skipsBadStream) {
        this.name = name;
        this.showsTags = showsTags;
        this.skipsBadStream = skipsBadStream;
    }

    /**
     * Robolectric's Activity shadow keeps managed dialogs to itself, so they are neither prepared
     * again nor saved across a rotation; this hands them back to Activity, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Runs Activity's own showDialog rather than the shadow's, so onCreateDialog and
            // onPrepareDialog run and the boolean returned is Activity's.
            return reflector(RealActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(RealActivity.class, realActivity).showDialog(id);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(RealActivity.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(RealActivity.class, realActivity).removeDialog(id);
        }
    }

    // Reflector view of Activity: @Direct makes each call run the framework method itself instead
    // of the installed shadow, which would otherwise call back into ManagedDialogs and recurse.
    @ForType(Activity.class)
    interface RealActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Before
    public void setUp() throws IOException {
        // MediaPlayer's shadow decodes nothing, so every source gets a duration of 180000 ms
        // (3:00) and no preparation delay; the "3:00" and "1:00" checks in
        // tapPlaysAndTheControlsFollow follow from this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        try {
            // Fixed port that the screens' arrays point at; a backlog of 0 lets the JDK pick its
            // default queue length.
            server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        } catch (BindException e) {
            throw new AssertionError("port 8765 is taken: stop stubs/AudioServer.java while the tests run", e);
        }
        // One handler covers every path, and serve() chooses the reply.
        server.createContext("/", this::serve);
        server.start();
    }

    /** As a fresh process would: the screens and services of this test hear no later broadcast. */
    @After
    public void tearDown() throws ReflectiveOperationException {
        // stop(0) closes at once, without waiting for exchanges still in progress.
        server.stop(0);
        // Nulling the support library's private singleton drops every receiver registered during
        // this test, so the next test's screens and services get no broadcast meant for these.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Stores null under the name audio_cache.dat through AudioCacheService's static putCache,
        // so a download from this run is not carried into the next.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** The stand-in host: an M3U list, audio files and the /7.html status line (404 when null). */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The count is taken before the reply is chosen, so a 404 for /7.html still counts; the
        // track-info test relies on this to tell whether a failed status was asked for again.
        hits.merge(path, 1, Integer::sum);
        byte[] body = null;
        if (path.equals("/list.m3u")) {
            // Two entries, each an #EXTINF title line followed by a URL on this server;
            // expectedTitles() hard-codes "List Track A" and "List Track B" to match them.
            body = ("#EXTM3U\n#EXTINF:-1,List Track A\nhttp://localhost:8765/audio/a.mp3\n"
                    + "#EXTINF:-1,List Track B\nhttp://localhost:8765/audio/b.mp3\n").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/audio/")) {
            // 4096 zero bytes labelled audio/mpeg are enough, because playback lengths come from
            // the media info provider set in setUp and not from these bytes.
            body = new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        } else if (path.equals("/7.html") && status7 != null) {
            body = ("<html><body>" + status7 + "</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 tells HttpServer there is no body, while 0 would mean chunked encoding,
        // so the 404 case must pass -1.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        // Closing ends the exchange so that the client's read completes.
        exchange.close();
    }

    // ---- the host's side: launcher, looper, services ----

    /** Starts the app by its launcher intent and opens this screen from the home list. */
    private void open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is fixed to MainActivity; the launcher intent is only handed to it as its
        // starting intent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.screens);
        // The home list's positions are taken to follow the order of audio_screen_classes, so the
        // index of the full class name there is the row clicked; a screen at index 0 would give
        // row 0.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes))
                .indexOf(app.getPackageName() + "." + name);
        assertTrue(name + " is on the home list", row >= 0);
        list.performItemClick(null, row, row);
        // The click only records the intent in MainActivity's shadow; start() builds the activity
        // that the intent names.
        start(shadowOf(home).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            // The class comes from the intent, so whichever activity the home list starts is the
            // one tested. setup() runs it through create, start, resume and visible.
            controller = Robolectric.buildActivity(
                    (Class<? extends AppCompatActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = controller.get();
        // Expandable playlists are filled after the activity is built, so later row lookups would
        // find an empty adapter without this poll.
        waitFor("the playlist rows", () -> titles().equals(expectedTitles()));
    }

    /** Runs the main looper (and lets worker threads and the server answer) until done. */
    private void waitFor(String what, BooleanSupplier done) {
        // At most 300 rounds of 10 ms of looper time plus a real 15 ms sleep, so about 4.5 s of
        // wall time before failing. The sleep gives worker threads and the HTTP server real time
        // to run, which idleFor alone does not.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked after each idle, so a condition met by main-thread work
            // that was just posted is seen at once.
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    // Host creates the service on its first bind and returns its onBind binder. The connection
    // callback runs on the main looper, so idle() must run before bound[0] is read, and the binder
    // must be a ServiceBinder or the cast fails.
    private <S> S service(Class<S> type) {
        // A one-element array lets the anonymous connection store a result that this method
        // returns.
        Object[] bound = new Object[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                bound[0] = ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(bound[0]);
    }

    // ---- what the screen shows ----

    private String[] array(String suffix) {
        // Resources are looked up by name, so Audio455077 with the suffix types reads the array
        // Audio455077_track_types. getIdentifier gives 0 for a missing name, and getStringArray
        // then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                name + "_track_" + suffix, "array", app.getPackageName()));
    }

    /** The arrays' titles, each M3U entry replaced by the tracks its list names. */
    private List<String> expectedTitles() {
        List<String> titles = new ArrayList<>();
        String[] types = array("types");
        String[] names = array("titles");
        for (int i = 0; i < types.length; i++) {
            // An m3u row stands for the two tracks of the served list, in list order, and any
            // other type keeps its own title; types {asset, m3u} give [titles[0], List Track A,
            // List Track B]. The titles array must be at least as long as the types array.
            titles.addAll(types[i].equals("m3u") ? List.of("List Track A", "List Track B") : List.of(names[i]));
        }
        return titles;
    }

    private boolean expandable() {
        // A screen without an m3u row has nothing to fetch or expand.
        return Arrays.asList(array("types")).contains("m3u");
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        // A null adapter gives an empty list, so waitFor can poll before the screen has set one.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
    }

    // First row whose source matches type. It throws when there is none, so every test that calls
    // it needs each screen to have such a row.
    private int row(AudioItem.TrackType type) {
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            if (item(i).source == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    private View rowView(int row) {
        // RecyclerView binds holders only for laid-out positions; scrolling and then idling lays
        // the row out, so the holder lookup does not return null.
        recycler().scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler().findViewHolderForAdapterPosition(row).itemView;
    }

    private String rowState(int row) {
        return ((TextView) rowView(row).findViewById(R.id.row_state)).getText().toString();
    }

    /** Long-presses a row and picks the entry of the given group from its context menu. */
    private void rowMenu(int row, int group) {
        // The row's own context-menu listener fills this builder, which stands in for a long
        // press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(row).createContextMenu(menu);
        MenuItem chosen = null;
        // The whole menu is scanned and the last item of the group is kept, so when a group has
        // several entries the final one is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("row " + row + " offers group " + group, chosen);
        // Sent to the screen the way Activity would after a menu tap; the idle then runs any work
        // the handler posted.
        screen.onContextItemSelected(chosen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String prefs(String key) {
        // Mode 0 is MODE_PRIVATE. The file name is fixed, so the modes are read from this one file
        // whatever the screen.
        SharedPreferences prefs = app.getSharedPreferences("com.valvotia.mp3.AudioActivity", 0);
        return prefs.getString(key, null);
    }

    /** This screen's track-info dialog, else null. */
    private Dialog infoDialog() {
        // Only the newest dialog is checked. It counts as the track info only when this screen
        // owns it, it is showing, and it holds a title_text view; otherwise the result is null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.getOwnerActivity() == screen && dialog.isShowing()
                && dialog.findViewById(R.id.title_text) != null) ? dialog : null;
    }

    private String infoText(int id) {
        View view = infoDialog().findViewById(id);
        // A hidden field reads as null, so tests assert an absent artist or status with null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Opens a row's track info, closing the one still open. */
    private void showInfo(int row, String title) {
        // The open dialog is closed first with its positive button, so the wait below cannot pass
        // on the old dialog's title.
        if (infoDialog() != null) {
            ((AlertDialog) infoDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        }
        // Picks group 6 from the row's menu; the wait that follows expects the track-info dialog
        // to open.
        rowMenu(row, 6);
        waitFor("track info of " + title, () -> infoDialog() != null && title.equals(infoText(R.id.title_text)));
    }

    private Intent nextStarted() {
        return shadowOf(screen).getNextStartedActivity();
    }

    // ---- the jobs ----

    @Test
    public void homeOpensTheScreenAndUpReturns() {
        open();
        // Each screen's bar title is the string resource named <screen>_activity_title.
        assertEquals(screen.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
                app.getPackageName())), screen.getSupportActionBar().getTitle());
        // android.R.id.home is the Up button. The screen must start MainActivity and finish
        // itself.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsShowThePlaylistAndAnExpandableOneIsSavedAndReloaded() {
        open();
        // Screens with no m3u entry have no list to fetch or save, so the rest of this test does
        // not apply to them.
        if (!expandable()) {
            return;
        }
        // Expanded through the manager (the list fetched once), then saved for the next start.
        assertEquals(Integer.valueOf(1), hits.get("/list.m3u"));
        // The file appears later than the rows, so the test waits for it instead of checking at
        // once.
        File saved = new File(app.getFilesDir(), name + "_playlist.json");
        waitFor("the saved playlist", saved::exists);

        // The second opening must take its rows from the saved file, so the /list.m3u count stays
        // at 1.
        open();
        assertEquals(Integer.valueOf(1), hits.get("/list.m3u"));

        // Refresh must ignore the saved file: the list is fetched a second time, and the rows
        // still match.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        waitFor("the list fetched again", () -> hits.get("/list.m3u") == 2 && titles().equals(expectedTitles()));
    }

    @Test
    public void tapPlaysAndTheControlsFollow() {
        open();
        // Bound before the tap, so the test polls the same instance that Host created for the
        // screen.
        AudioService audio = service(AudioService.class);
        rowView(0).performClick();
        waitFor("playing", () -> audio.isPlaying() && shown(R.id.pause));
        assertEquals(titles().get(0), text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));

        click(R.id.pause);
        waitFor("paused", () -> audio.isPaused() && shown(R.id.play));
        click(R.id.play);
        waitFor("resumed", audio::isPlaying);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress 60000 with fromUser true must leave the player at 60000 ms, shown as 1:00 of
        // the 3:00 track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, audio.getPosition());
        assertEquals("1:00", text(R.id.time_current));

        click(R.id.next);
        // Next moves from row 0 to row 1, and prev returns to row 0.
        waitFor("the next track", () -> titles().get(1).equals(text(R.id.track_title)));
        click(R.id.prev);
        waitFor("the previous track", () -> titles().get(0).equals(text(R.id.track_title)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor("stopped", () -> audio.isStopped() && shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        open();
        // Each indicator tap switches one mode and stores it as a string; the toast confirms that
        // shuffle is on.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));

        // The menu items set a mode directly instead of stepping through the modes, so ALL_TRACKS
        // follows ONE_TRACK here.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
    }

    @Test
    public void goToCurrentTrack() {
        open();
        // Nothing has been played yet, so the screen answers with a toast instead of scrolling.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws IOException {
        // The asset is opened only to learn its start offset. The transform turns any file
        // descriptor's source into "asset-fd@<offset>", so the artist added under that key is what
        // the screen's retriever finds.
        try (AssetFileDescriptor sample = app.getAssets().openFd("sample.mp3")) {
            DataSource.setFileDescriptorTransform((fd, off) -> "asset-fd@" + off);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset-fd@" + sample.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        }
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        showInfo(asset, titles().get(asset));
        assertEquals(item(asset).description, infoText(R.id.description_text));
        // Only screens that show tags expose the artist read from the file; for Audio455076 the
        // field is hidden and reads as null.
        assertEquals(showsTags ? "Tag Artist" : null, infoText(R.id.artist_text));
        assertEquals(null, infoText(R.id.shoutcast_text));

        int live = row(AudioItem.TrackType.LIVE);
        String title = titles().get(live);
        // Once the status has been read, a live row's title gains two line separators followed by
        // the song text from status7.
        showInfo(live, title + System.lineSeparator() + System.lineSeparator() + "Song Title");
        // The listener text formatted with 3 and 2 must appear; both numbers come from the default
        // status7 line.
        assertTrue(infoText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));

        // A failed lookup shows the stream's own title, with no status.
        status7 = null;
        showInfo(live, title);
        assertEquals(null, infoText(R.id.shoutcast_text));
        // Request count before the same stream is looked at again. A screen that skips a failed
        // stream asks no more, and the others ask once more, so a count of 4 stays 4 or becomes 5.
        int asked = hits.get("/7.html");
        showInfo(live, title);
        assertEquals(skipsBadStream ? asked : asked + 1, (int) hits.get("/7.html"));
    }

    @Test
    public void setAsRingtoneButNotALiveStream() {
        // Both permissions and mounted external storage are set up first, so the test reaches the
        // ringtone step itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        rowMenu(row(AudioItem.TrackType.ASSET), 1);
        // The ringtone is set asynchronously, so the test waits until the default ringtone URI is
        // no longer null.
        waitFor("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // A live stream is refused with a toast that names the sound type, and no wait is needed.
        rowMenu(row(AudioItem.TrackType.LIVE), 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndTheScreen() {
        open();
        int remote = row(AudioItem.TrackType.REMOTE);
        rowMenu(remote, 4);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to formatted with the row's title, a space, and its URI.
        assertEquals(screen.getString(R.string.listening_to, item(remote).title + " " + item(remote).uri),
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        // The screen's own share names the app instead of a track.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                nextStarted().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndDeleteFromTheRowMenu() {
        open();
        // Bound first so the test can ask the cache where it keeps the file for uri.
        AudioCacheService cache = service(AudioCacheService.class);
        int remote = row(AudioItem.TrackType.REMOTE);
        String uri = item(remote).uri;
        rowMenu(remote, 12);
        // The download's progress shows only in the row's state text, which is why the test polls
        // it.
        waitFor("the download", () -> rowState(remote).contains("DOWNLOADED"));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // Played and stopped, the row shows the player's state, but its kept file can still be deleted.
        AudioService audio = service(AudioService.class);
        rowView(remote).performClick();
        waitFor("playing", audio::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The row no longer says DOWNLOADED once the player's state has replaced it, while the
        // kept file must remain.
        waitFor("stopped", () -> audio.isStopped() && !rowState(remote).contains("DOWNLOADED"));
        assertTrue(file.exists());

        // Group 19 from the same menu must remove the file even though the row no longer shows it
        // as downloaded.
        rowMenu(remote, 19);
        waitFor("the deletion", () -> !file.exists());
    }

    @Test
    public void theNotificationBringsTheScreenBack() {
        open();
        AudioService audio = service(AudioService.class);
        rowView(0).performClick();
        waitFor("playing", audio::isPlaying);
        // The content intent is a PendingIntent, and its shadow returns the intent it wraps.
        Intent back = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(screen.getClass().getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));

        // Reopening from that intent must show the current track with the pause button while
        // playback continues.
        start(back);
        waitFor("the playing track", () -> titles().get(0).equals(text(R.id.track_title)) && shown(R.id.pause));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlaylist() {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        String title = titles().get(asset);
        showInfo(asset, title);
        // getOrDefault is needed because a screen with no m3u never requests /list.m3u.
        int fetched = hits.getOrDefault("/list.m3u", 0);

        // recreate() runs the destroy and create that a rotation causes. The new activity must
        // rebuild both the dialog and the rows without fetching the list again.
        controller.recreate();
        // The old screen field would still point at the destroyed activity.
        screen = controller.get();
        waitFor("the rows and the dialog again", () -> titles().equals(expectedTitles())
                && infoDialog() != null && title.equals(infoText(R.id.title_text)));
        assertEquals(fetched, (int) hits.getOrDefault("/list.m3u", 0));
    }

    /** Rotated while an asset's tags are still being read: the restored lookup needs no playlist yet. */
    @Test
    public void rotationWhileTrackInfoIsLoading() {
        open();
        int asset = row(AudioItem.TrackType.ASSET);
        String title = titles().get(asset);
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask runnable is held here, so the tag lookup cannot finish before the
        // rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        rowMenu(asset, 6);

        controller.recreate();
        screen = controller.get();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The real pool is restored before the held work runs, so the lookup finishes only after
        // the recreated screen exists.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor("the rows and the dialog", () -> titles().equals(expectedTitles())
                && infoDialog() != null && title.equals(infoText(R.id.title_text)));
    }
}
