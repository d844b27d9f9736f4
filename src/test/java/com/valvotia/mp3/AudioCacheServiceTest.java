/*
 * Starts a loopback HTTP server, drives AudioCacheService and its helper services against it, and
 * checks the outcomes through the cache's state and the local broadcasts it sends. setUp must run
 * before each test: it starts the server and registers one receiver that copies every cache
 * broadcast into the broadcasts list, which lastBroadcast and states then read. The cache maps are
 * static, shared by every service instance, so tearDown clears both index names after each test. A
 * test must call runNext in the same order the services were started, because each call takes the
 * oldest started intent.
 */
package com.valvotia.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.valvotia.mp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService with its helper services as Android would: each service the cache
 * starts is taken from Robolectric's started-services list and its work run on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Twenty thousand zero bytes; only their length and their byte-for-byte match with the
     * downloaded file matter.
     */
    private static final byte[] AUDIO = new byte[20000];
    private static final String PREFIX = "com.valvotia.mp3.AudioCache.broadcast.";
    private static final String EXTRA = "com.valvotia.mp3.extra.";

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * Every broadcast the receiver gets, in order of arrival; it is filled only when idle lets the
     * main looper deliver.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back, so no test depends
        // on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get a small HTML page typed text/html, and every other path
            // gets AUDIO typed audio/mpeg, both with status 200.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html>Not found</html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length sends a fixed Content-Length, so the reader knows the
            // reply's exact size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // The broadcast manager is a static singleton: drop the services earlier tests left on it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // These are the eight actions the tests read; a broadcast with any other action never
        // reaches the list.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "STATUS_CHANGE", "ERROR", "LOADED", "SAVED"})
            filter.addAction(PREFIX + action);
        // An intent that carries a category only matches a filter listing that category, so this
        // also lets through broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // A cleared map makes the next switchTo read from disk, as a new process would.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("other_cache.dat", null);
    }

    /**
     * Runs everything posted to the main looper, including broadcast delivery and task results,
     * before the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the work of the next started service of that class, as its worker thread would. */
    private <T extends IntentService> void runNext(Class<T> type) throws Exception {
        // getNextStartedService removes the intent it returns; the assert fails if a different
        // service was started next.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Calling onHandleIntent directly runs the work on the test thread instead of a worker
        // thread.
        T service = Robolectric.buildService(type, intent).create().get();
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        idle();
    }

    /**
     * Null when no broadcast with that action arrived, which tests use to prove none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + action))
                found = intent;
        return found;
    }

    /** The states broadcast for url, each repeat of the one before left out. */
    private List<String> states(String url) {
        // For QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED it gives QUEUED, DOWNLOADING,
        // DOWNLOADED, so repeated progress updates don't change the result.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(intent.getStringExtra(EXTRA + "STATUS"))))
                states.add(intent.getStringExtra(EXTRA + "STATUS"));
        return states;
    }

    private AudioCacheService startService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadsIntoCacheThenFindsItThere() throws Exception {
        AudioCacheService service = startService();
        String url = base + "audio/track1.mp3";
        // The fourth argument is null, so nothing is started after this download finishes.
        assertTrue(service.download(url, false, false, null));
        runNext(FileDownloader.class);

        Intent downloaded = lastBroadcast("DOWNLOADED");
        String path = service.getFilePath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // Once the copy is complete, no file with the partial suffix may be left beside it.
        assertFalse(new File(path + AudioCacheMap.PARTIAL_SUFFIX).exists());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        CacheItem item = service.getItem(url);
        assertTrue(item.saved);
        // Both the url and the item's stored file name resolve to the same cached path.
        assertEquals(path, service.getFilePath(item.fileName));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the saved file: no download, and the notification stays gone.
        assertTrue(service.download(url, false, false, null));
        idle();
        assertEquals(url, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlReplyIsRefused() throws Exception {
        AudioCacheService service = startService();
        // The server answers with status 200, so the refusal must come from the text/html content
        // type, which the error message names.
        String url = base + "missing.html";
        service.download(url, false, false, null);
        runNext(FileDownloader.class);

        assertEquals(CacheState.ERROR, service.getItem(url).state);
        Intent error = lastBroadcast("ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(lastBroadcast("DOWNLOADED"));
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        AudioCacheService service = startService();
        String url = base + "audio/track2.mp3";
        service.download(url, false, false, null);
        // The request is taken off the started list before the cancel is started, so the two
        // intents can be delivered in a chosen order.
        Intent request = shadowOf(app).getNextStartedService();
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();

        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, cancel).create();
        // The cancel goes through onStartCommand before the request's onHandleIntent runs, like a
        // cancel that arrives while the download still waits in the queue.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.get().onHandleIntent(request);
        idle();

        assertEquals(CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(lastBroadcast("DOWNLOADED"));
    }

    @Test
    public void deleteReportsDeletedOrError() throws Exception {
        // Any AsyncTask runs its background work inline on the test thread, so after idle the
        // deletion has finished.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = startService();
        String url = base + "audio/track3.mp3";
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        // An empty file at the cached path, flagged as saved, gives deleteCached something to
        // remove.
        new FileOutputStream(file).close();
        service.setItemFlag(url, true);

        assertTrue(service.deleteCached(url));
        idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.getItem(url).saved);
        assertEquals(CacheState.READY, service.getItem(url).state);

        // A path that can't be deleted (a folder with a file in it) is reported as an error.
        String other = base + "audio/track4.mp3";
        File folder = new File(service.getFilePath(other));
        // Creating a folder inside it makes the cached path a folder that holds something, which a
        // plain file delete can't remove.
        new File(folder, "inside").mkdirs();
        service.setItemFlag(other, true);
        assertTrue(service.deleteCached(other));
        idle();
        Intent error = lastBroadcast("ERROR");
        assertEquals(other, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The item stays saved because its path is still there.
        assertTrue(service.getItem(other).saved);
    }

    @Test
    public void indexIsSavedAndLoadedIntoNewService() throws Exception {
        // The controller is kept so that destroy can run the service's onDestroy.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().switchTo("audio_cache.dat");
        runNext(AudioCacheLoader.class); // no file yet
        String url = base + "audio/track1.mp3";
        first.get().setItemFlag(url, true);
        first.get().setItemState(url, CacheState.DOWNLOADED);
        // The progress value is checked after the reload to show that it is saved with the index.
        first.get().setProgress2(url, 42);
        CacheItem saved = first.get().getItem(url);
        first.destroy(); // saves what changed
        runNext(AudioCacheSaver.class);
        AudioCacheService.putCache("audio_cache.dat", null); // as in a new process

        AudioCacheService second = startService();
        second.switchTo("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("audio_cache.dat", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = second.getItem(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        assertEquals(42, item.progress);
        // The same file name and path show that the reloaded item points at the same file.
        assertEquals(saved.fileName, item.fileName);
        assertEquals(saved.path, item.path);
    }

    @Test
    public void downloadForOtherIndexIsRecordedThereAndPlaysOnce() throws Exception {
        AudioCacheService service = startService();
        // other_cache.dat becomes the current index before the download is requested.
        service.switchTo("other_cache.dat");
        runNext(AudioCacheLoader.class);
        String url = base + "audio/track5.mp3";
        Intent play = new Intent("com.valvotia.mp3.audio.action.PLAY");
        play.setClassName(app, "com.valvotia.mp3.AudioService");
        // The PendingIntent starts AudioService with the PLAY action; a started intent with that
        // action shows it was sent.
        service.download(url, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        // The request is held back so that it runs only after audio_cache.dat has become the
        // current index.
        Intent request = shadowOf(app).getNextStartedService();
        service.switchTo("audio_cache.dat"); // saves other_cache.dat and loads audio_cache.dat
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        service.setItemState(url, CacheState.QUEUED); // the url is in the current index too

        // The download finishes while audio_cache.dat is current, yet the check below expects the
        // result in other_cache.dat.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        runNext(AudioCacheSaver.class); // the current index, changed
        runNext(AudioCacheUpdater.class);
        assertNull(shadowOf(app).getNextStartedService()); // played once

        // Clearing the in-memory map makes load read other_cache.dat from disk.
        AudioCacheService.putCache("other_cache.dat", null);
        CacheItem item = AudioCacheMap.load(app, "other_cache.dat").getItem(url);
        assertTrue(item.saved);
        assertEquals(CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A capacity of two; each eviction that has a file to delete records the key and whether
        // the delete worked.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        String first = base + "a.mp3";
        File file = new File(map.getFilePath(first));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setFlag(first, true);
        map.setFlag(base + "b.mp3", true);
        map.getItem(first); // now b is the least recently used
        // A third key goes over the capacity and drops b, the least recently used.
        map.setState(base + "c.mp3", CacheState.QUEUED);

        assertFalse(map.contains(base + "b.mp3"));
        assertTrue(map.contains(first));
        assertTrue(deleted.isEmpty()); // b had no file
        // The fourth key drops the first url, whose file is deleted and reported with success
        // true.
        map.setState(base + "d.mp3", CacheState.QUEUED);
        assertFalse(file.exists());
        assertEquals(List.of(first + " true"), deleted);
    }
}
