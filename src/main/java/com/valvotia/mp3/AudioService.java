package com.valvotia.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current Playlist with a MediaPlayer. The screens bind to it (START) to read its state
 * and hand it their playlist, start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS, and follow it
 * through local broadcasts. The screens unbind in onStop, so while a track plays the service keeps
 * itself alive in the foreground, with a notification that returns to the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The screens rebuild it with valueOf from the STATE extra, so the names are fixed. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.valvotia.mp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.valvotia.mp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.valvotia.mp3.audio.action.STOP";
    private static final String ACTION_NEXT = "com.valvotia.mp3.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.valvotia.mp3.audio.action.PREVIOUS";
    private static final String EXTRA = "com.valvotia.mp3.extra.";
    private static final String BROADCAST = "com.valvotia.mp3.broadcast.";
    private static final String CHANNEL_ID = "com.valvotia.mp3.playback";
    private static final int NOTIFICATION_ID = 4550;

    /**
     * The running service, for the playlist managers' static calls. Only read and written on the
     * main thread: the static calls post there.
     */
    private static AudioService running;

    /**
     * Track to play when the playlist that a download-and-play PLAY waits for arrives. The screens
     * set it to 0, together with setAutoPlay(false), whenever they hand over a playlist of their own.
     */
    public int startIndex;
    private boolean autoPlay;
    /** Id of the playlist that the pending auto-play waits for. */
    private String awaitedPlaylistId;
    private BroadcastReceiver loadFailureReceiver;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcaster;

    /**
     * Called by a playlist manager, on its worker thread, once a saved playlist is read. A
     * download-and-play PLAY for a playlist the service didn't hold is waiting for it.
     */
    static void onPlaylistLoaded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((running != null) && (p != null) && running.autoPlay && p.id != null
                        && p.id.equals(running.awaitedPlaylistId)) {
                    running.playAwaited(p);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with its copy of a playlist it has just
     * expanded. The service takes that copy when it holds the same playlist, keeping its track
     * and modes.
     */
    static void onPlaylistExpanded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((running != null) && (p != null) && (running.playlist != null)
                        && (running.playlist != p) && running.playlist.isSameAs(p)) {
                    running.refreshPlaylist(p);
                }
            }
        });
    }

    /** Asset path as the screens store it: the playlist's folder, or the assets root when empty. */
    static String assetPath(String folder, String uri) {
        return ((folder == null) || folder.isEmpty()) ? uri : folder + "/" + uri;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopWaiting();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                    stopForeground(false);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action) && (playlist != null)) {
                playItem(playlist.advance(Playlist.AdvanceReason.MANUAL));
            } else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
                AudioItem item = playlist.previous();
                if (item != null) {
                    playItem(item);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY without a PLAYLIST_ID, or with the id of the held playlist, plays TRACK_INDEX of it. The
     * track that is already playing goes on, and a paused one resumes. Another playlist's id comes
     * from a download-and-play: that playlist is loaded by its manager first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            awaitPlaylist(intent, playlistId, index);
        } else if (playlist != null) {
            if (index == -1) {
                index = playlist.getCurrentIndex();
            }
            AudioItem item = playlist.getItem(index);
            if ((state != PlaybackState.Stopped) && AudioItem.areSame(item, currentItem)) {
                if (state == PlaybackState.Paused) {
                    player.start();
                    setState(PlaybackState.Playing);
                    startForeground(NOTIFICATION_ID, buildNotification());
                }
            } else {
                playlist.setCurrentIndex(index);
                playItem(item);
            }
        }
    }

    /**
     * Stops what plays, shows the awaited track's TITLE and asks the playlist's manager to load it;
     * onPlaylistLoaded then plays it, unless a screen hands over a playlist first. A manager that
     * can't load it answers with its NOT_LOADED or ERROR broadcast, under PLAYLIST_MANAGER_PREFIX.
     */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        stopWaiting();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);

        awaitedPlaylistId = playlistId;
        startIndex = index;
        autoPlay = true;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        nowPlayingText = (title != null) ? title : "";
        broadcastNowPlayingText();

        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    if (autoPlay) {
                        failAwaited();
                    }
                }
            };
            broadcaster.registerReceiver(loadFailureReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            failAwaited();
        }
    }

    private void playAwaited(Playlist p) {
        stopWaiting();
        playlist = p;
        playlist.setCurrentIndex(startIndex);
        playItem(playlist.getCurrentItem());
    }

    private void failAwaited() {
        String title = nowPlayingText;
        stopWaiting();
        nowPlayingText = "";
        broadcastNowPlayingText();
        broadcastError(getString(R.string.error_playing_track, title));
    }

    private void stopWaiting() {
        autoPlay = false;
        awaitedPlaylistId = null;
        if (loadFailureReceiver != null) {
            broadcaster.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    private void refreshPlaylist(Playlist p) {
        if (currentItem != null) {
            p.setCurrentIndex(p.indexOf(currentItem));
        }
        p.shuffleMode = playlist.shuffleMode;
        p.repeatMode = playlist.repeatMode;
        p.playbackState = state;
        playlist = p;
    }

    /**
     * The file or URL to read for item: a downloaded track's copy in the shared download cache
     * (the cache file every screen selects), else the item's own path or URL.
     */
    static String sourcePath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isSaved(item.uri)) {
            String path = cache.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return item.uri;
    }

    /** Prepares item from the held playlist; no item (the end of the list) stops. */
    private void playItem(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        currentItem = item;
        String source = sourcePath(item);
        streaming = !item.isAsset() && !new File(source).exists();
        nowPlayingText = ((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri;
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath(playlist.folder, item.uri));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // a local or cached file's path, or a remote file's or live stream's URL
                player.setDataSource(source);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /** At a track's end the playlist picks the next one under its shuffle order and repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playItem(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        return true;
    }

    /** Stopped comes first: the screens clear the title on it, and the error is shown as the title. */
    private void fail(AudioItem item) {
        String title = ((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri;
        stop();
        broadcastError(getString(R.string.error_playing_track, title));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The notification reopens the playlist's screen (its class name is the playlist id), which
     * reads "fromNotification" and plays "AutoPlayTrack" if the service has stopped meanwhile.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent screen = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | ((Build.VERSION.SDK_INT >= 23) ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, flags))
                .setOngoing(true)
                .build();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds p for the next PLAY, NEXT and PREVIOUS; nothing starts playing. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    private boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes over the network rather than from an asset or a local file. */
    public boolean isStreaming() {
        return (currentItem != null) && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
