/*
 * Drives AudioService the way the screens do. Intents go straight into onStartCommand, and the
 * main looper is then drained so that posted work runs. Each local broadcast the service sends is
 * recorded as NAME or NAME=value, so a test can compare the whole sequence. setUp gives every
 * MediaPlayer source a five-second duration, takes the service instance from the binder that a
 * START intent returns, and hands it a three-track playlist. Tests simulate a track's completion
 * by moving the looper clock past that duration. Later tests stub a playlist manager behind a
 * PendingIntent and call the static onPlaylistLoaded and onPlaylistExpanded hooks to exercise the
 * wait for another screen's playlist.
 */
package com.valvotia.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService through its intents, its binder and its broadcasts, with Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * ACTION, EXTRA and BROADCAST are prefixes: appending a short name such as PLAY, TRACK_INDEX
     * or STATE_CHANGED gives the full action or extra key.
     */
    private static final String ACTION = "com.valvotia.mp3.audio.action.";
    private static final String EXTRA = "com.valvotia.mp3.extra.";
    private static final String BROADCAST = "com.valvotia.mp3.broadcast.";
    /**
     * The second track of the test playlist. Tests use it to pick the remote track, to seed the
     * download cache and to make its data source fail.
     */
    private static final String REMOTE = "http://localhost:8765/audio/track1.mp3";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. Tests clear it before the part they check so that earlier steps
     * don't appear.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // every source plays for 5 s once prepared
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Only these five broadcast names reach the recorder; any other broadcast the service
        // sends goes unrecorded.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The prefix is stripped so each entry uses the short name. The extra that is read
                // depends on that name: STATE, SEEK_POSITION, ERROR_MESSAGE, or NOW_PLAYING_TEXT
                // for both TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED.
                String name = intent.getAction().substring(BROADCAST.length());
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(
                        EXTRA + (name.equals("STATE_CHANGED") ? "STATE" : name.equals("POSITION_CHANGED") ? "SEEK_POSITION"
                                : name.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT"));
                // A missing value records the bare name, as with TRACK_CHANGED. An empty text
                // still records "NOW_PLAYING_TEXT_CHANGED=" because the value is non-null.
                events.add(value == null ? name : name + "=" + value);
            }
        }, filter);

        // the screens bind with START and reach the service through the binder
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The binder is cast to the generic ServiceBinder so its serviceRef yields an
        // AudioService; the suppression covers that unchecked cast. All later calls go to the
        // instance that serviceRef refers to.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) created.onBind(new Intent(ACTION + "START"));
        service = binder.serviceRef.get();
        // The notification test expects this id to name the screen class that the notification
        // reopens.
        playlist = playlist("com.valvotia.mp3.Audio455077");
        service.setPlaylist(playlist);
    }

    /**
     * Builds one track of each type: an asset at index 0, the remote file at 1 and a live stream
     * at 2, all with empty descriptions. Tests vary the id to make another screen's playlist or a
     * copy of the held one.
     */
    private static Playlist playlist(String id) {
        return new Playlist.Builder(id, "Audio455077/playlist_0").addTracks(
                new String[]{"sample.mp3", REMOTE, "http://localhost:8765/live"},
                new String[]{"Sample", "Track 1", "Live"},
                new String[]{"", "", ""},
                new String[]{"asset", "remote", "live"}).build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, for actions such as PAUSE, NEXT, PREVIOUS and STOP
     * that are sent without one.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // The flags are 0 and the startId is 1. Idling afterwards delivers the broadcasts and
        // player callbacks that the command posted, so assertions see their effects.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 5500 ms passes the 5000 ms duration set in setUp, so the current track completes once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
    }

    @Test
    public void playPauseResumeSeekStop() {
        // A fresh PLAY goes Preparing, TRACK_CHANGED, then the title text, then Playing; the
        // duration reported is the 5000 ms from setUp.
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getDuration());
        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Sample", "STATE_CHANGED=Playing"), events);
        assertEquals("Sample", service.getNowPlayingText());
        // The asset track at index 0 does not count as streaming.
        assertFalse(service.isStreaming());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // the paused track resumes, it doesn't start over
        events.clear();
        // PLAY for the paused index sends only Playing, with no Preparing or TRACK_CHANGED.
        send("PLAY", 0);
        assertEquals(List.of("STATE_CHANGED=Playing"), events);

        // seekTo is called on the service directly rather than through an intent; the
        // POSITION_CHANGED broadcast arrives only after the idle.
        service.seekTo(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getPosition());
        assertEquals("POSITION_CHANGED=1200", events.get(events.size() - 1));

        events.clear();
        // STOP broadcasts Stopped and then an empty text, drops the track so getPosition gives -1,
        // and stops the service itself.
        send("STOP", -1);
        assertEquals(List.of("STATE_CHANGED=Stopped", "NOW_PLAYING_TEXT_CHANGED="), events);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() throws IOException {
        // A one-byte file at the cache path for REMOTE is flagged as downloaded and registered
        // under audio_cache.dat, so track 1 plays without streaming.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        File copy = new File(cache.getFilePath(REMOTE));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[]{1});
        cache.setFlag(REMOTE, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            send("PLAY", 1);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        } finally {
            // The cache is unregistered in finally so that later tests find none.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send("PLAY", 0);
        // NEXT moves to index 1, the remote track, which plays as a stream; PREVIOUS then returns
        // to the asset at index 0.
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && service.isStreaming());

        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Sample", service.getNowPlayingText());
    }

    @Test
    public void completionWithRepeatOneReplaysTheTrack() {
        // With ONE_TRACK, the completion of track 1 keeps index 1, sends TRACK_CHANGED again and
        // leaves the service playing.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        events.clear();
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(events.contains("TRACK_CHANGED") && service.isPlaying());
    }

    @Test
    public void completionWithRepeatOffStopsAfterTheLastTrack() {
        // With the default repeat mode, completing track 1 moves to the live track at index 2.
        // Completing that last track stops the service and drops the track.
        send("PLAY", 1);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void notificationReopensThePlaylistScreen() {
        send("PLAY", 1);
        // The foreground notification's content intent targets the class named by the playlist id.
        // It carries fromNotification=true and the playing index as AutoPlayTrack.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.valvotia.mp3.Audio455077", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals(1, screen.getIntExtra("AutoPlayTrack", -1));

        // Pausing takes the service out of the foreground.
        send("PAUSE", -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unplayableTrackStopsWithAnError() {
        // The remote data source is set to throw IOException. After preparing and announcing the
        // track, the service stops, clears the text and broadcasts an error that names the track's
        // title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        send("PLAY", 1);
        assertEquals(List.of("STATE_CHANGED=Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Track 1",
                "STATE_CHANGED=Stopped", "NOW_PLAYING_TEXT_CHANGED=", "ERROR=Unable to play Track 1"), events);
        assertTrue(service.isStopped());
    }

    /**
     * Builds a PLAY intent for a playlist other than the held one. It carries the playlist id, the
     * manager's action prefix, the title used in messages, and an immutable PendingIntent that
     * starts the manager with LOAD. IdGenerator.next() supplies that PendingIntent's request code.
     */
    private Intent downloadAndPlay(String playlistId, int trackIndex) {
        Intent load = new Intent("com.valvotia.mp3.Audio455078.PlaylistManager.action.LOAD");
        load.setClassName(context, "com.valvotia.mp3.Audio455078_PlaylistManager");
        Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        play.putExtra(EXTRA + "PLAYER_TYPE", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.valvotia.mp3.Audio455078.PlaylistManager.");
        play.putExtra(EXTRA + "TITLE", "Track 1");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager() throws InterruptedException {
        send("PLAY", 0);
        events.clear();
        // While the held playlist plays, this PLAY stops it, shows the given title and starts the
        // manager service named in the PendingIntent.
        send(downloadAndPlay("com.valvotia.mp3.Audio455078", 1));
        assertEquals(List.of("STATE_CHANGED=Stopped", "NOW_PLAYING_TEXT_CHANGED=Track 1"), events);
        assertEquals("com.valvotia.mp3.Audio455078_PlaylistManager",
                shadowOf(context).getNextStartedService().getComponent().getClassName());

        // the managers call from their worker thread; another playlist is not the awaited one
        Thread manager = new Thread(() -> {
            // A loaded playlist with another id is passed over, and the one with the awaited id is
            // taken, so its track 1 plays. Both calls run off the main thread, and the idle that
            // follows runs what they posted.
            AudioService.onPlaylistLoaded(playlist("com.valvotia.mp3.Audio455081"));
            AudioService.onPlaylistLoaded(playlist("com.valvotia.mp3.Audio455078"));
        });
        manager.start();
        // join makes both calls complete before the looper is drained.
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.valvotia.mp3.Audio455078", service.getPlaylist().id);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playlistThatFailsToLoadEndsTheWaitWithAnError() {
        send(downloadAndPlay("com.valvotia.mp3.Audio455078", 1));
        // The manager's PLAYLIST_NOT_LOADED broadcast ends the wait with an error naming the
        // title. A load that arrives after that is not taken up, so no item is current.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR=Unable to play Track 1", events.get(events.size() - 1));

        AudioService.onPlaylistLoaded(playlist("com.valvotia.mp3.Audio455078"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getCurrentItem());
    }

    @Test
    public void screenHandingOverItsPlaylistCancelsTheWait() {
        send(downloadAndPlay("com.valvotia.mp3.Audio455078", 1));
        // The screen sets its own playlist, with start index 0 and autoplay off, while the wait is
        // open. The later load for the awaited id then leaves that playlist in place and the
        // service stopped.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(playlist("com.valvotia.mp3.Audio455078"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(playlist, service.getPlaylist());
    }

    @Test
    public void expandedCopyOfTheHeldPlaylistReplacesItOnTheSameTrack() {
        send("PLAY", 1);
        Playlist other = playlist("com.valvotia.mp3.Audio455081");
        Playlist copy = playlist("com.valvotia.mp3.Audio455077");
        // A playlist with another id is ignored. One with the held playlist's id replaces it and
        // takes over the current index, 1, of the track that is playing.
        AudioService.onPlaylistExpanded(other);
        AudioService.onPlaylistExpanded(copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
    }
}
