/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. The track list is built
 * in one of two ways. It comes straight from resource arrays, or, when Playlist.isExpandable says
 * so, through the Audio455081_PlaylistManager service, which loads a saved JSON playlist and
 * expands and saves it when loading fails. Results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Both services are bound and four receivers registered in onStart, and
 * all are released in onStop, so handlers check for a null service or view before use.
 * Context-menu actions set a track as a system sound after write-settings and storage permission
 * steps, share it, show its metadata through managed dialogs 2 and 3, or download, cancel or
 * delete its cached copy.
 */
package com.valvotia.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the player buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter, so every user action arrives in one of
 * onClick, onRowClick, onRowContextMenu, onOptionsItemSelected or onContextItemSelected.
 */
public class Audio455081 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sDefaultFlag = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static final AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * True when the resource track arrays must be expanded through the playlist manager; it is
     * kept in the instance state, makes onStop save the playlist and makes onRestart expand or
     * reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 once both a playlist and the
     * service exist, then clears it; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for playlists that go
     * through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item whose action view serves as the progress spinner; null when the menu is not
     * built yet or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainInstance;

    /**
     * The activity's own playlist; onServiceConnected may swap it for the service's instance when
     * isSameAs reports both as the same list, so the index and state shown match what the service
     * plays.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private AudioService audioService;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The four receivers are created and registered in onStart and unregistered and set to null in
     * onStop; a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Current cache pass; startCacheSync cancels it before starting another and onStop cancels and
     * drops it.
     */
    private AudioCacheSyncTask syncTask;
    private AudioCacheService audioCacheService;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate restore it.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected, serviceBinding turns true when a bind is
     * requested; onStop unbinds when either is set, so a bind that has not connected yet is also
     * released.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as the bind request is
     * accepted, before the connection arrives.
     */
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * Visibility switches for the context-menu entries; onRowContextMenu reads them to add entries
     * and onContextItemSelected reads them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink: the next tick shows the label when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted through it run on the main thread; metadata
     * results use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound-setting request across permission
     * dialogs and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Primary-dark toolbar color given by onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Initial accent and inactive colors; applyTheme overwrites them from the toolbar theme or
     * from the swatch accent passed to onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * -1 until onCreate stores AppUtils.getAppNameId; later passed to AppUtils.getAppName to build
     * the share text when there is no track to describe.
     */
    int defaultArt = -1;

    /**
     * True when the service's playlist isSameAs this activity's playlist; it does not check
     * whether audio is playing. Receivers and controls use it to ignore the service while it works
     * on another playlist.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write-settings right is granted at install time, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a PHONE_TYPE_NONE device counts as having no telephony; a missing TelephonyManager is
     * treated as a phone. The result hides the ringtone menu entry and blocks ringtone setting on
     * such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Sound setting copies files to external storage, so setAsSound refuses unless the state is
     * exactly MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner if the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner and drops any deferred start, so a menu built afterwards does not show
     * progress for finished work.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. The result arrives
     * as a PLAYLIST_EXPANDED broadcast, or as ERROR with ERROR_EXPANDING, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvotia.mp3.Audio455081.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio455081_PlaylistManager.class);

        // A builder with no tracks: it only carries the key, type, modes and id that the manager
        // keeps on the expanded playlist it hands back.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455081/playlist_4";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name becomes the playlist id, which the download-and-play menu action passes
        // to the service as PLAYLIST_ID.
        builder.id = getClass().getName();
        // The manager reads this static current playlist, so it must be set before startService
        // below.
        Audio455081_PlaylistManager.setCurrentPlaylist(builder.build());

        // Tell playlist manager how to expand the playlist
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455081_track_files);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455081_track_titles);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455081_track_descriptions);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455081_track_types);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455081_playlist.json");

        // Set flag to save the expanded playlist after
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send request to service.
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMilliseconds; it
     * answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.valvotia.mp3.Audio455081.PlaylistManager.action.LOAD", null,
                this, Audio455081_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455081_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist travels through Audio455081_PlaylistManager.setCurrentPlaylist rather than
     * through the intent, so it is set before startService; PLAYLIST_SAVED needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.mp3.Audio455081.PlaylistManager.action.SAVE", null,
                this, Audio455081_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455081_playlist.json");
        Audio455081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. The seek bar is looked up again
     * on each call because onStop drops the cached reference.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With no service, or the service busy with another playlist, everything resets to 0:00
        // and the no-track text, and the list is redrawn so no row keeps a now-playing mark.
        if (audioService == null || !isCurrentTrackPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Remove the now-playing indicator.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The seek bar's range is the service's duration in the same units getPosition uses;
            // TimeFormatter turns both into labels.
            seekBar.setMax(audioService.getDuration());
            // The title is rewritten only when no title view is cached, nothing was shown yet, or
            // the no-track text is showing; playTrack clears trackTitleView to force a rewrite for
            // a new track.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String currentTime;
            int currentPosition = audioService.getPosition();
            // -1 from getPosition (and from getDuration below) means not known; the bar goes to 0
            // and the label to 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);
            String totalTime;
            int trackDuration = audioService.getDuration();
            if (trackDuration != -1) {
                totalTime = TimeFormatter.format(trackDuration);
            } else {
                totalTime = "0:00";
            }
            setTotalTime(totalTime);

            // Start updating the seekbar.
            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater chain, which keeps reposting itself
                // while the service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A fresh listener each call; drags seek only while the service is on this playlist, but
        // the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentTrackPlaying()) {
                        audioService.seekTo(position);
                    }
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Update the play and pause buttons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Receives the bound AudioService and brings the UI, the playlist and any pending auto-play up
     * to date with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceRef; updatePlayerUi and the checks
            // below cope with it being null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // Blink the time display while playback is paused.
            if (audioService != null && isCurrentTrackPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist counts only when it exists and is non-empty. If it isSameAs
                // ours, the activity adopts the service's instance and the adapter follows; if it
                // is missing or empty the service gets ours; a different list is left alone.
                boolean isValid = servicePlaylist != null && servicePlaylist.size() != 0;
                if (isValid) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index wins over the generic autoPlayPending flag, and
                // each flag is cleared after use so a later reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Show the current shuffle and repeat modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService, points it at the shared audio_cache.dat, folds this
     * screen's own cache file into it, then runs the first cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio455081_cache.dat");
            startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, making the time blink
     * while paused; stopBlink ends it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself after 1000 ms
     * only while the service is still playing, so the loop stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {

                // Update the seekbar again in one second.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Stops the blink and forces the label visible, so it is not left hidden after an odd number
     * of ticks.
     */
    private void stopBlink() {
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays the row at trackIndex: marks it current locally, hands the playlist to the service and
     * sends the service's own play action with TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem)adapter.getItem(trackIndex);
        }
        // With no adapter or no item at that index nothing is sent, though the local current index
        // has already changed.
        if (selectedItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Class activityClass = audioService.getClass();
            // The intent targets the service's own class with the action it reports, so the action
            // string stays the service's concern.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, activityClass);
            intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not yet bound, the play intent also serves to bind it; the
            // connection callback then redraws the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Starts a new cache pass in place of one still running: after the cache service connects and
     * whenever the playback state changes.
     */
    private void startCacheSync() {
        // cancel(true) interrupts the old pass; its onPostExecute checks isCancelled, so only the
        // newest pass redraws the list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new AudioCacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Gives the list an adapter on first use or hands the current playlist to the existing one,
     * restores the saved scroll position, then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Set adapter for list if necessary.
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, row-click listener and row-context-menu listener for
            // the adapter.
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio455081);
            recyclerView.setAdapter(adapter);
        } else {

            // Update the playlist in the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; otherwise the flags stay for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean addressingSamePlaylist = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||. The condition reads isStopped() || (isPaused() &&
                // !addressingSamePlaylist), so a paused service on this same playlist is not
                // restarted. The auto-play flags are cleared whichever way the test goes.
                if (audioService.isStopped() || audioService.isPaused() && !addressingSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                // Without AutoPlayTrack, only a pending generic auto-play starts track 0, under
                // the same stopped-or-paused-elsewhere test.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean addressingSamePlaylist = (playlist.isSameAs(servicePlaylist));
                if (audioService.isStopped() || audioService.isPaused() && !addressingSamePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in a file named after a shared audio-activity key, not this
     * class, whereas the list position uses getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valvotia.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to the playlist, then the service, then SEQUENTIAL. loadShufflePref returns null
     * only when getPrefs does, because a missing key reads as SEQUENTIAL; so the later fallbacks
     * apply only then.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same lookup order as getShuffleMode, ending at OFF; only a null preferences object reaches
     * the playlist or service value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode != null) {
            return mode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored PLAYLIST_MODE is not a
     * ShuffleMode constant name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * As with shuffle, a stored REPEAT_MODE that names no constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition; with nothing saved, listIndex 0 scrolls to the
     * top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, as when no row is fully visible, is stored as 0, so restoring scrolls to
        // the top.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Content of the track-info dialog (id 2); onSaveInstanceState stores these fields and
     * onCreate restores them, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched; showDialog(3) reads it in onPrepareDialog to start the
     * lookup, and it is saved so a lookup in progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; cancelled by the progress dialog's cancel and in onDestroy.
     */
    MetadataLoader metadataTask;
    /**
     * Compared with an item's uri by isNewHtml; a live stream whose uri equals it skips the
     * network lookup. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Completes a metadata lookup: clears the task state and posts to the main thread, where the
     * progress dialog 3 is removed and the info dialog 2 is filled and shown.
     */
    void onTrackInfoReady(final AudioItem item, final LookupResult info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(3);
                    String status = "";
                    // The empty-result test compares references with LookupResult.empty(); either
                    // case shows only the item's own title.
                    if (info == null || info == LookupResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // The stream's song title goes under the item title after a blank line;
                        // for example item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0 ?
                                (item.title + newLine + newLine + info.getSongTitle()) : item.title);
                        // A nonzero status chooses the online text; the listener counts and
                        // bitrate follow, one per line, through format strings.
                        status = getString((info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // scroll resets to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is made and reused, so each new message replaces the text on screen instead of
     * queueing behind the last.
     */
    private final void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is shuffled
     * too, unless isSameContent reports it equivalent to the local one that was just shuffled.
     * The mode is persisted so getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.isSameContent(playlist);
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // PLAYLIST_MODE is persisted under its constant name, which loadShufflePref reads back
        // through valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the indicator and persists
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Checks external storage, the playlist, the item, live streams and telephony, stopping at the
     * first failure with a long toast; otherwise hands the item, its folder and the
     * RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int position, int settingType) {
        String message = null;
        if (!isExternalStorageMounted()) {
            message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(settingType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An index outside the playlist leaves item null and leads to the could-not-get-item
            // toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no file to copy, so they can be set for no sound type.
        if (item.source.isLiveStream()) {
            message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(settingType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds go ahead on
        // devices without it.
        if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The playlist's folder is sent along so the service can locate the track's file.
        String audioFolder = playlist.folder;
        Intent msgIntent = new Intent(this, SetRingtoneService.class);
        msgIntent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", item);
        msgIntent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        msgIntent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", settingType);
        startService(msgIntent);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ri = (ImageView)findViewById(R.id.indicator_repeat);
        if (ri != null) {
            switch (mode) {
                case OFF:
                    ri.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    ri.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ri.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    ri.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ri.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    ri.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ri.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ri.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    ri.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE only retints the current
     * icon with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton si = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (si != null) {
            switch (mode) {
                case SEQUENTIAL:
                    si.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    si.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    si.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    si.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    si.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by the which argument; dismissing
     * with back or outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu group ids for ringtone, notification and
     * alarm, reused unchanged as permission request codes. When storage permission is missing the
     * request is stored and a rationale dialog or system prompt follows;
     * onRequestPermissionsResult finishes it. Otherwise the sound is set at once.
     */
    private void requestSavePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system prompt uses the stored pendingRequestCode, so its
                                // result matches the menu action that started it.
                                ActivityCompat.requestPermissions(Audio455081.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request so a
                                // later result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.
                        OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(prompt, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
            return;
        }
        // With permission already granted the code maps to a RingtoneManager type; any other code
        // does nothing and still clears the pending state.
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is on this playlist; for example, playback of another screen's list leaves play
     * showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isSameTrack = (isPlaying && isCurrentTrackPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSameTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSameTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is set before the view lookup, so the title is remembered even when the layout
     * has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Names the sound type for messages; any type besides the three RingtoneManager constants
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Maps a cache file name to a path through the cache service and checks the disk; false
     * without the service or for a null or empty name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Builds the "listening to" text for an item: title, optional details in
    // parentheses and, for remote items, the item's location.
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are comma-joined in artist, album, year order, skipping empty ones;
                // title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands the manager's fresh playlist to the service while keeping the service's now-playing
     * position and playback state on it.
     */
    private void syncServicePlaylist(Playlist managerPlaylist) {
        if (audioService != null && managerPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When isIdenticalTo says the service already holds the activity's playlist, the
                // index search is skipped; callers set that field to the manager's playlist just
                // before calling.
                if (!servicePlaylist.isIdenticalTo((Object)playlist)) {
                    // A service playing a different playlist is left untouched: nothing is copied
                    // and the service keeps its own list.
                    if (!servicePlaylist.isSameAs(managerPlaylist)) {
                        return;
                    }
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item still matches the service's
                    // current item; otherwise that item is searched in the new list by indexOf,
                    // then by uri. For example, a track at index 3 that now sits at index 5 sets
                    // the new index to 5.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = managerPlaylist.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = managerPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the manager playlist's own current
                    // index alone.
                    if (managerPlaylist.isValidIndex(newCurrentIndex)) {
                        managerPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                managerPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up with the manager's playlist here, restarting from
            // startIndex 0.
            audioService.setPlaylist(managerPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package;
     * onActivityResult with code 50 checks again and continues.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this application only.
                        intent.setData(Uri.parse("package:com.valvotia.mp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.
                OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(prompt, clickListener, cancelListener);
    }

    /**
     * A color of -1 means derive the accent from the toolbar theme's text color; the inactive
     * color is then derived from the accent through the same theme. Transport buttons and times
     * get the accent; shuffle and repeat get the inactive color until their mode is redrawn.
     */
    private void applyTheme(int color) {
        int styleId = 0;
        if (color == -1) {
            styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme the inactive color simply equals the accent.
        secondaryColor = (
                styleId == 0 ?
                secondaryColor :
                ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, styleId), accentColor));
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /* Overrides */

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio455081_activity_title);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reachability is decided by the shared checker for the "material" style.
     */
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities, read from a resource array.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the lookup in progress, the track-info dialog fields, refresh-spinner flags and title,
     * which onCreate reads back under the same keys.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from its live view, so reopening after rotation
        // returns to the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Builds the controls and list, restores saved state, reads the auto-play request, then fills
     * the playlist directly or through the playlist manager, and applies the theme last.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455081_activity_title);

        // Inflate music controls.
        ViewStub chooserStub = (ViewStub)findViewById(R.id.music_controls);
        if (chooserStub != null) {
            chooserStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own layout id.
            chooserStub.setInflatedId(-1);
            View chooserView = chooserStub.inflate();
            if (chooserView == null) {
                chooserStub.setVisibility(View.GONE);
            }
        }

        // Set up play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up previous button.
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up next button.
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up shuffle indicator
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up repeat indicator
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up list view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows don't change the list's size, so adapter changes skip a size remeasure.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the image resources.
        if (defaultArt == -1) {
            defaultArt = AppUtils.getAppNameId(this);
        }

        // Check the state of the previous instance, if there is one.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        // Check for auto-play flags.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read but its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Populate the playlist.
        if (!Audio455081_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio455081_track_types,
                    R.array.Audio455081_track_files);
            if (playlistExpandable) {

                // The playlist needs to be expanded, so load it through the playlist manager.
                needRefreshAction = true;
                // On a fresh start (no dialog shown or being fetched) a saved playlist up to a day
                // old (24 × 60 × 60 × 1000 ms) is accepted; otherwise 0 is passed as the age
                // limit.
                boolean firstTime = (!this.showingTrackInfo && !showingTrackInfo);
                long maxAge = (firstTime ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {

                // Construct the list from internal playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio455081/playlist_4";
                Playlist.Builder resourceBuilder = builder.withTracks(this,
                        R.array.Audio455081_track_files,
                        R.array.Audio455081_track_titles,
                        R.array.Audio455081_track_descriptions, R.array.Audio455081_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the expandable flags come from the bundle, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {

                // Get the expandable status to determine whether to show the refresh action.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio455081_track_types,
                        R.array.Audio455081_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager still expanding keeps the spinner running in the new instance.
            if (Audio455081_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make the media volume control active.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach any ad views we might have.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ad views attach to the content ad layout; onDelayedAdLoad repeats this later.
        AdHelper.loadContentAd(this, adLayout);

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Binds both services and registers the four receivers every time the screen becomes visible,
     * since onStop releases them all.
     */
    public void onStart()
    {
        super.onStart();

        // Read the player mode from the podcast preferences.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.valvotia.mp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache connection then switches the cache file and runs the first cache pass.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast audioReceiver for the play state.
        if (audioReceiver == null) {
            // Playback broadcasts arrive through the local broadcast manager, so only senders in
            // this app reach this receiver.
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create the receiver for the cache states.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Create the broadcast audioReceiver for the ringtone setter.
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up receiver for the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update interface.
        updatePlayerUi();
    }

    /**
     * Handles the playlist manager's answers: adopts a loaded or expanded playlist, expands after
     * a failed load and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The playlist was loaded; adopt it and hand it to the service.
                boolean pausePlayback = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read before the swap so the loaded playlist carries the user's current
                // choices, not those stored in the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist manager_playlist = Audio455081_PlaylistManager.
                        getCurrentPlaylist();
                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist moves the service's now-playing index onto the new list
                    // before refreshList redraws it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with its new modes, is written straight back through
                    // the manager.
                    savePlaylist();
                    if (pausePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A freshly loaded list whose track is paused starts blinking, as the service
                    // connection does.
                    if (audioService != null && isCurrentTrackPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // The playlist was not loaded, so expand it from resources.
                expandPlaylist();
            } else if ("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // The playlist manager expanded the playlist from internal resources.
                // Get the expanded playlist and send it to the service, if the service
                // has no playlist set or the playlists match.
                boolean pausePlayback = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)));
                // Same adoption as PLAYLIST_LOADED, without saving, since the expand request
                // already asked the manager to save afterwards.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist manager_playlist = Audio455081_PlaylistManager.
                        getCurrentPlaylist();
                if (manager_playlist != null) {
                    playlist = manager_playlist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (pausePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

                // The playlist manager saved the playlist to file.
            } else if ("com.valvotia.mp3.Audio455081.PlaylistManager.broadcast.ERROR".equals(action)) {

                // There was a playlist manager problem.  Find out what it was.
                String status_string = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (status_string != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING needs handling, to stop
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(status_string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state. It
     * runs off the main thread on the playlist and player the activity held when it started.
     * Cancellation is checked once per item, and the result says whether the list needs a redraw.
     */
    final class AudioCacheSyncTask extends AsyncTask {

        Audio455081 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            // The service and playlist are read once into locals, so the loops work on these
            // objects even if the activity fields change meanwhile.
            final AudioService audioService = activity.audioService;
            boolean ui_update = false;
            final Playlist playlist_snapshot = activity.playlist;
            if (playlist_snapshot != null && activity.audioCacheService != null) {
                // Cache and auto-download settings are read once per pass.
                final boolean cache_enabled = CacheSettings.isCacheEnabled();
                final boolean process_queued = CacheSettings.isAutoDownloadEnabled();
                final boolean has_service = (audioService != null);

                // Make sure each item in the playlist that has a least one cache entry
                // has the correct state.
                if (has_service) {
                    // When the service plays another playlist, current_item is AudioItem.empty()
                    // and is_current is false, so the playback-state mirroring below skips every
                    // item.
                    boolean is_current = playlist_snapshot.isSameAs(
                            audioService.getPlaylist());
                    AudioItem current_item = (is_current ?
                            audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = playlist_snapshot.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = playlist_snapshot.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currently_playing = item.matches(current_item);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                // A saved entry loses its saved flag when caching is off or its
                                // file is gone.
                                if (info.saved) {
                                    if (!cache_enabled || !activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        ui_update = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry whose file is gone, or with caching off,
                                    // drops to NONE; one whose file exists is marked saved. Either
                                    // way the list needs a redraw.
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cache_enabled || !activity.cachedFileExists(info.fileName)) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.
                                                    CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        ui_update = true;
                                    }
                                }
                                // Uses the state read into info before the updates above.
                                CacheItem.CacheState state = info.state;
                                // With auto-download on, QUEUED entries are started here, except
                                // live streams and items that aren't downloadable.
                                if (process_queued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state ==
                                        CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry for an item the service is not
                                    // playing from this list is reset to STOPPED.
                                    if (!is_current || !currently_playing) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.
                                                CacheState.STOPPED);
                                        ui_update = true;
                                    }
                                }
                            }
                            // Only the service's current item of this playlist gets its playback
                            // state copied below.
                            if (!is_current || !currently_playing) {
                                continue;
                            }
                            // A playing item is marked STREAMING or PLAYING as the service
                            // reports, and a paused one PAUSED; a stopped service changes nothing.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                ui_update = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri,
                                        CacheItem.CacheState.PAUSED);
                                ui_update = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: no auto-download and no playback
                    // states.
                    int itemCount = playlist_snapshot.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist_snapshot.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                if (info.saved) {
                                    if (!cache_enabled || !activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        ui_update = true;
                                    }
                                } else {
                                    if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!cache_enabled || !activity.cachedFileExists(info.fileName)) {
                                            activity.audioCacheService.setItemState(uri, CacheItem.
                                                    CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        ui_update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return ui_update;
        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean update_ui = (Boolean)param;
            // A cancelled pass, or one that changed nothing, skips the redraw.
            if (!isCancelled() && update_ui && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Redraws the list on every cache state change, finished download or deleted file, so the rows
     * follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors the service's state, position, now-playing text and errors in the controls, ignoring
     * all of it while the service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentTrackPlaying()) {
                return;
            }
            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button and new title show at once and time resets
                    // to 0:00, before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            // A stopped track clears the title, but the no-track text is kept.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi restarts the once-a-second progress loop for the new
                        // playback.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change starts a new cache pass, so row states such as PLAYING or
                // PAUSED follow the service.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                // A missing SEEK_POSITION extra reads as 0.
                int seekPosition = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track message; while stopped, any other text is
                // blanked, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valvotia.mp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvotia.mp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache pass, unbinds both
     * services, unregisters every receiver and drops the cached views, undoing onStart.
     */
    public void onStop()
    {
        super.onStop();
        // No save is sent while the manager is already saving or expanding.
        if (playlistExpandable && !Audio455081_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updatePlayerUi or setTrackTitle looks them up
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any metadata lookup and drops the pending item and service reference before the
     * activity goes away.
     */
    public void onDestroy() {

        // Cancel the thread but don't worry about waiting for it to end.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Drop the pending item.
        pendingItem = null;

        audioService = null;

        // Stops the blink so no more ticks fire after the activity is gone.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Builds managed dialogs once per id until removeDialog: 2 is the track-info view, 3 an
     * indeterminate progress dialog shown during a lookup.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog by OK or cancel clears showingTrackInfo, so it
                        // is not reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                String temp = getString(R.string.getting_track_info);
                ((ProgressDialog)dialog).setMessage(temp);
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Stop the running task.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown: dialog 2 from the track-info fields, and dialog
     * 3 starts the lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                // Each section (artist, album, year, stream status, description) hides its
                // heading, separator line and text when its field is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the no-title text.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View hdr = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    TextView txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // restoring trackInfoScrollY earlier would be clamped to the old
                                // height.
                                scrollView.post(new Runnable() {

                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3: // Track info load
                // Each showDialog(3) starts a fresh lookup here. The result arrives through
                // onTrackInfoReady or ShowTrackInfoCallback, which replace this dialog with dialog 2.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is fetched only when isNewHtml accepts its uri; otherwise the
                    // dialog opens at once with an empty result.
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoLoadTask liveTask = new TrackInfoLoadTask(
                                    new TrackInfoLookupListener(this, item));
                            metadataTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                            break;
                        }
                        onTrackInfoReady(item, LookupResult.empty());
                    } else {
                        pendingItem = item;
                        final InfoCallback res = new ShowTrackInfoCallback(this, item);
                        // Assets are opened as file descriptors from the playlist's folder; folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3", and a null or empty folder
                        // uses the uri as is.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(res);
                            metadataTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder =
                                        playlist != null ? playlist.folder : null;
                                String trackPath = filename;
                                if (folder != null && !"".
                                        equals(folder)) {
                                    trackPath = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets()
                                        .openFd(trackPath)});
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new FallbackTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other items are looked up by uri in a background task that reports
                            // through ShowTrackInfoCallback.
                            ArtworkLoadTask remoteTask = new ArtworkLoadTask(res);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Nothing to look up: the progress dialog goes and the user is told.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * When the screen returns, an expandable playlist refreshes ads and then is expanded again if
     * the manager's status is EXPANDED, or reloaded with a one-day limit if SAVED; other statuses
     * do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            // Expand or reload the playlist depending on the playlist manager's state.
            PlaylistStatus status = Audio455081_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The scroll position is saved on every pause, so refreshList can restore it when the list is
     * redrawn.
     */
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainInstance = false;
    }

    public void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the menu; share becomes an always-visible action or is removed, and refresh is kept
     * only for playlists going through the manager.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts here.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkedResId = 0;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedResId = R.id.shuffle_mode_off;
                } else {
                    checkedResId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(checkedResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkedResId = 0;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        checkedResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedResId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedResId = R.id.repeat_mode_off;
                }
                item = submenu.findItem(checkedResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play and the transport buttons act through service intents; prev and next go to the service
     * only when it is on this playlist, otherwise they move the local current row and redraw the
     * list.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist first, so play always starts this screen's list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Class activityClass = audioService.getClass();
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, activityClass);
                // Without a playlist the service is told to play index 0.
                intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Class activityClass = audioService.getClass();
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, activityClass);
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Class activityClass = audioService.getClass();
                final Intent intent = new Intent(audioService.getStopAction(), null, this, activityClass);
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentTrackPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null){
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentTrackPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null){
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            Playlist.ShuffleMode new_mode = Playlist.ShuffleMode.SEQUENTIAL;
            String message = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                new_mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(new_mode, message);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles refresh, shuffle and repeat choices, stop and share; items left unhandled are passed
     * to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // The scroll position is saved before refresh, so refreshList returns to it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for the shuffle entries, so the superclass also sees them
                // after the mode is set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a playlist; without one handled stays false.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Class activityClass = audioService.getClass();
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, activityClass);
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                String track = "";
                // Shares the service's now-playing text, with the uri added for remote items; else
                // describes this list's current item; else falls back to the application name.
                if (audioService != null && audioService.hasTrack()) {
                    track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, track);
                    }
                    final AudioItem current_item = audioService.getCurrentItem();
                    if (current_item != null && current_item.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += current_item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultArt));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Finishes a storage-permission request for codes 1 to 3 when the first result is granted,
     * then always clears the pending request, whether granted, denied or unknown.
     */
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen started with code 50; if access is now granted the
     * stored request continues through requestSavePermission, which may still ask for storage
     * permission.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            // Now check again and continue processing the action if appropriate.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {

                // Settings could not be updated.  Don't continue.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means no dark color was found, leaving the controls' background alone; the accent is
     * always passed on to applyTheme.
     */
    protected void onToolbarSwatchReady(int primaryDark, int accent) {
        if (primaryDark != -1) {
            toolbarColor = primaryDark;
            LinearLayout layout = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accent);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /* End of overrides */

    /* PlaylistAdapter listener implementation. */

    public final void onRowClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track index as its item id. The group id selects the action in
     * onContextItemSelected. The ringtone entry appears only on devices with telephony. A
     * downloadable track also gets the cache entries that fit its cache state.
     */
    public final void onRowContextMenu(
            ContextMenu instance, int index)
    {
        // Invalid indexes add no entries, so no menu items appear for them.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        String title = null;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            title = item.title;
            instance.setHeaderTitle(title);
            // The track-info entry is offered only when the row has an item.
            instance.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            instance.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
            instance.add(1, index,
                    0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            instance.add(2, index,
                    0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            instance.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            instance.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
        // Cache entries: delete for saved or downloaded copies, cancel for queued or downloading
        // ones, else download and download-and-play; the same rule applies when the cache service
        // is not bound.
        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            CacheItem c = audioCacheService != null ? audioCacheService.getItem(item.uri) : null;
            if (c != null && (c.saved || c.state == CacheItem.CacheState.DOWNLOADED)) {
                instance.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (c != null && (c.state == CacheItem.CacheState.QUEUED
                    || c.state == CacheItem.CacheState.DOWNLOADING)) {
                instance.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                instance.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                instance.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /* End of PlaylistAdapter listener implementation. */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set by onRowContextMenu and the group id picks the
        // action; an id of -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audio_item = null;
        // Track info stores the item and shows dialog 3, whose onPrepareDialog starts the lookup.
        if (groupId == 6) {

            // Track info.
            if (playlist != null) {
                audio_item = playlist.getItem(itemId);
                if (audio_item != null) {
                    pendingItem = audio_item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries first need the write-settings right, then storage permission; each
            // step keeps the group id as its request code.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestSavePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSavePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSavePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (!showShareOption) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    audio_item = playlist.getItem(itemId);
                    if (audio_item != null) {
                        String listeningTo = describeItem(audio_item);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, defaultArt));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Download-and-play wraps a play intent for this track, plus a load intent for the
            // saved playlist, in immutable PendingIntents fired after the download. IdGenerator
            // gives each its own request code so PendingIntents from other calls are not reused.
            case 11:

                // Download the item and play it when ready.
                if (playlist != null) {
                    audio_item = playlist.getItem(itemId);
                    if (audio_item != null && audio_item.isDownloadable() && !audio_item.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audio_item.title;
                        Intent playIntent = new Intent("com.valvotia.mp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455081_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvotia.mp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio455081_PlaylistManager.createLoadIntent(this,
                                "Audio455081_playlist.json");
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise the download goes
                        // through an intent with autoplay set.
                        if (audioCacheService != null) {
                            audioCacheService.download(audio_item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audio_item.uri);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:

                // Download the item.
                if (playlist != null) {
                    audio_item = playlist.getItem(itemId);
                    if (audio_item != null && audio_item.isDownloadable() && !audio_item.source.isLiveStream()) {
                        // Plain download: an intent starts the cache service when it isn't bound,
                        // otherwise it is called directly.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audio_item.uri);
                            cacheIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadSimple(audio_item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audio_item = playlist.getItem(itemId);
                    if (audio_item != null) {
                        audioCacheService.cancelDownload(audio_item.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Class activityClass = audioService.getClass();
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, activityClass);
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Class activityClass = audioService.getClass();
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, activityClass);
                    startService(stopIntent);
                }
                break;
            }
            case 18: {

                // Reset the playback progress of the item.
                boolean handled = false;
                // Resetting progress seeks the service to 0 when the row is playing, and stores a
                // progress of 0 in the cache either way; a redraw follows only if something was
                // reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:

                // Delete the downloaded item.
                if (playlist != null) {
                    audio_item = playlist.getItem(itemId);
                    if (audio_item != null) {
                        // Deleting goes through an intent to the cache service when it isn't
                        // bound, otherwise through a direct call.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audio_item.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCached(audio_item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
