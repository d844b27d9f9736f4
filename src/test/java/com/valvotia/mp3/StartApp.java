package com.valvotia.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: one example run of the app, with Robolectric as the Android host. It starts the
 * app through its launcher intent, opens the screen asked for from the home screen, taps the
 * track asked for and prints what the screen shows. Without a screen it prints the home screen.
 *
 *   mvn -B test -Dtest=StartApp -Dscreen=Audio455076 -Dtrack=0
 *
 * The host's part is all it adds: activities are started from the intents the app sends,
 * services are created, bound and handed their start intents (Host), and MediaPlayer's shadow
 * is told how long each source plays, since it decodes nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Host.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

        android.app.Application app = RuntimeEnvironment.getApplication();
        Activity home = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ListView screens = (ListView) home.findViewById(R.id.screens);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            System.out.println("Home: " + title(home));
            for (int i = 0; i < screens.getCount(); i++) {
                System.out.println("  " + screens.getItemAtPosition(i));
            }
            return;
        }

        int row = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes))
                .indexOf(app.getPackageName() + "." + screen);
        screens.performItemClick(null, row, row);
        Activity audio = open(shadowOf(home).getNextStartedActivity());

        // An expandable playlist arrives from its manager's worker thread.
        int track = Integer.getInteger("track", 0);
        RecyclerView recycler = (RecyclerView) audio.findViewById(R.id.recycler);
        for (int i = 0; i < 100 && recycler.findViewHolderForAdapterPosition(track) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        recycler.findViewHolderForAdapterPosition(track).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("Screen: " + title(audio));
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("  " + texts(recycler.getChildAt(i)));
        }
        System.out.println("Now playing: " + text(audio, R.id.track_title));
        System.out.println("Time: " + text(audio, R.id.time_current) + " / " + text(audio, R.id.time_total));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private static CharSequence title(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A row's texts, in order, joined by " | ". */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder joined = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = texts(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) {
                    joined.append(joined.length() == 0 ? "" : " | ").append(part);
                }
            }
        }
        return joined.toString();
    }

    /**
     * The host's part for services: each service is created once, on its first bind or start,
     * gets its binds through onBind and its start intents through onStartCommand.
     */
    @Implements(Instrumentation.class)
    public static class Host extends ShadowInstrumentation {
        private final Map<ComponentName, Service> services = new HashMap<>();
        private int startId;

        private Service service(Intent intent) {
            ComponentName name = intent.getComponent();
            Service service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(
                            Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            return service;
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            return new ServiceConnectionDataWrapper(intent.getComponent(), service(intent).onBind(intent));
        }

        @Override
        protected ComponentName startService(final Intent intent) {
            ComponentName name = super.startService(intent);
            new Handler(Looper.getMainLooper()).post(() -> service(intent).onStartCommand(intent, 0, ++startId));
            return name;
        }
    }
}
