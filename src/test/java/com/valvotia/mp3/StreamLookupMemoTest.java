package com.valvotia.mp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * Track info on the screens whose stream lookup listener is a class of its own
 * (TrackInfoLookupListener for 081, Audio4550NN_TrackInfoLookupListener for the others): that
 * listener keeps a stream in lastBadHtml only for errors -1 and -3 (ScreenJobsTest shows one not
 * asked again), so a stream whose connection dropped (-2) is asked again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {StartApp.Host.class, ScreenJobsTest.ManagedDialogs.class})
public class StreamLookupMemoTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio455078.class, "pendingItem"}, {Audio455081.class, "pendingItem"},
                {Audio455082.class, "pendingItem"}, {Audio455084.class, "pendingTrackItem"},
                {Audio455085.class, "pendingItem"}, {Audio455087.class, "pendingItem"},
                {Audio455088.class, "pendingTrackInfoItem"}});
    }

    private final Class<? extends Activity> screen;
    private final String pendingItemField;
    private HttpServer server;
    private final AtomicInteger asked = new AtomicInteger();

    public StreamLookupMemoTest(Class<? extends Activity> screen, String pendingItemField) {
        this.screen = screen;
        this.pendingItemField = pendingItemField;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Field field(String name) throws NoSuchFieldException {
        Field field = screen.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Opens the track info of the item as the row menu does, and waits for dialog 2. */
    private void showTrackInfo(Activity activity, AudioItem item) throws Exception {
        field("showingTrackInfo").set(activity, false);
        field(pendingItemField).set(activity, item);
        activity.showDialog(3);
        for (int i = 0; i < 1000 && !(Boolean) field("showingTrackInfo").get(activity); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue((Boolean) field("showingTrackInfo").get(activity));
    }

    @Test
    public void streamWhoseConnectionDroppedIsAskedAgain() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.incrementAndGet();
            throw new IOException("dropped"); // the server closes the connection unanswered
        });
        server.start();
        AudioItem stream = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live",
                "Radio", "", AudioItem.TrackType.LIVE);
        Activity activity = Robolectric.buildActivity(screen).setup().get();

        showTrackInfo(activity, stream);
        assertNull(field("lastBadHtml").get(activity));

        int before = asked.get();
        showTrackInfo(activity, stream);
        assertTrue(asked.get() > before);
    }
}
