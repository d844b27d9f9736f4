/*
 * Runs the three track-info tasks under Robolectric and checks what reaches their listeners:
 * stream lookups go to a local HttpServer, and file tags come from metadata registered on the
 * shadow MediaMetadataRetriever. Every listener and callback call is appended to events, so a test
 * can check both which calls were made and their order, such as an error coming before its result.
 * finish waits for each task and delivers its result on the main looper before any assertion runs.
 */
package com.valvotia.mp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: a stream's /7.html status, its failures, and file tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Left null by tests that serve nothing, which is why stopServer checks it.
     */
    private HttpServer server;
    /**
     * In call order; an error entry also carries its code and the uri it was given.
     */
    private final List<String> events = new ArrayList<>();
    private LookupResult result;
    private TrackInfo info;

    private final TrackInfoLoadTask.LookupListener listener = new TrackInfoLoadTask.LookupListener() {
        @Override
        public void onLookupResult(LookupResult r) {
            events.add("result");
            result = r;
        }

        @Override
        public void onLookupError(String uri, int code) {
            events.add("error " + code + " " + uri);
        }
    };

    private final InfoCallback callback = i -> {
        events.add("info");
        info = i;
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every path with the given status and body; returns the base URL. */
    private String serve(int code, String body) throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> reply(ex, code, body));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string's character count, so the client
        // reads exactly the body.
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        // Closing ends the exchange, so the task's reader reaches end of stream and its loop
        // stops.
        ex.close();
    }

    /** Lets the background work end and its result reach the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. The task marks itself FINISHED only once
        // its result or cancellation is handled on the main looper, so each round must idle that
        // looper. If the time runs out, the loop just stops and the assertions that follow report
        // the failure.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void lookUp(String uri) throws InterruptedException {
        TrackInfoLoadTask task = new TrackInfoLoadTask(listener);
        task.execute(uri);
        finish(task);
    }

    @Test
    public void streamStatusIsReadFromItsHostsStatusPage() throws Exception {
        List<String> asked = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records the path and User-Agent, showing that the task asked for /7.html on the
            // stream's host and port, not /stream, and sent a browser agent.
            asked.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
            // After the tags are stripped, the line splits into seven parts at most, so the title
            // keeps both of its commas.
            reply(ex, 200, "<html><body>3,1,5,100,2,128,Band, The - Song, Live</body></html>\n");
        });
        server.start();

        lookUp("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");

        assertEquals(List.of("/7.html Mozilla/5.0"), asked);
        assertEquals(List.of("result"), events);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(5, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band, The - Song, Live", result.getSongTitle());
    }

    @Test
    public void unreachableHostIsErrorMinusOneThenEmpty() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 leaves a port that nothing listens on, so
        // the connect is refused inside the task's first try, which gives -1.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/live";

        lookUp(uri);

        assertEquals(List.of("error -1 " + uri, "result"), events);
        assertSame(LookupResult.empty(), result);
    }

    @Test
    public void replyThatIsNoStatusPageIsErrorMinusThree() throws Exception {
        // A 404 fails the response-code check, giving -3.
        String missing = serve(404, "<html><body>Not found</body></html>") + "/live";
        lookUp(missing);
        // serve replaces the server field, so the first server is stopped here or it would never
        // be stopped.
        stopServer();
        // A 200 whose text splits into only two parts also gives -3.
        String other = serve(200, "<html><body>Welcome, listener</body></html>") + "/live";
        lookUp(other);

        assertEquals(List.of("error -3 " + missing, "result", "error -3 " + other, "result"), events);
        assertSame(LookupResult.empty(), result);
    }

    @Test
    public void connectionDroppedBeforeReplyIsErrorMinusTwo() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The connection itself succeeds, so this is not -1. The reply never comes, so the
            // response-code read throws inside the second try, giving -2.
            throw new IOException("dropped"); // the server closes the connection unanswered
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

        lookUp(uri);

        assertEquals(List.of("error -2 " + uri, "result"), events);
    }

    @Test
    public void cancelledLookupCallsNobody() throws Exception {
        // asked proves the request is in flight before the cancel; release lets the server reply
        // only after the cancel.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the server's thread.
                Thread.currentThread().interrupt();
            }
            reply(ex, 200, "<html><body>3,1,5,100,2,128,Song</body></html>");
        });
        server.start();
        TrackInfoLoadTask task = new TrackInfoLoadTask(listener);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        // A cancelled AsyncTask skips onPostExecute even if doInBackground returns a result, so
        // neither listener method runs and events stays empty.
        task.cancel(true);
        release.countDown();
        finish(task);

        assertEquals(List.of(), events);
    }

    @Test
    public void assetTagsAreReadAndItsDescriptorClosed() throws Exception {
        // Turns the descriptor the retriever is given into a string keyed by its offset, so tags
        // can be registered for the exact source the task will use.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset-fd@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sample.mp3");
        DataSource source = DataSource.toDataSource("asset-fd@" + afd.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetMetadataTask task = new AssetMetadataTask(callback);
        task.execute(afd);
        finish(task);

        assertEquals(List.of("info"), events);
        assertEquals(List.of("Title", "Artist", "Album", "1999"),
                List.of(info.title, info.artist, info.album, info.year));
        // An invalid descriptor shows that the task closed it after reading.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void remoteFileTagsAreReadByUrl() throws Exception {
        // Nothing is fetched: the shadow retriever answers from metadata registered under this
        // URL, and only the artist is set.
        String url = "http://localhost:8765/audio/track1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

        ArtworkLoadTask task = new ArtworkLoadTask(callback);
        task.execute(url);
        finish(task);

        assertEquals(List.of("info"), events);
        assertEquals("Artist", info.artist);
    }
}
