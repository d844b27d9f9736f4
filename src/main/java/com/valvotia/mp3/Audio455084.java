/*
 * Drives an audio player screen: it shows a list of tracks and forwards play, pause, seek, skip,
 * shuffle and repeat requests to a bound AudioService. Its rows can also be downloaded to or
 * removed from the AudioCacheService, or set as a ringtone, notification or alarm sound. onCreate
 * either builds the playlist from resource arrays or asks Audio455084_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver installs the result and hands it to the service. onStart
 * binds both services and registers four local broadcast receivers; onStop saves the playlist,
 * unbinds the services and unregisters the receivers. The playlist, audioService and cacheService
 * fields are shared by the connections, receivers, menus and the background CacheSyncTask, and
 * many paths check them for null because either service may not be bound yet.
 */
package com.valvotia.mp3;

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
import android.support.v7.app.AlertDialog;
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
 * Audio player activity. Plays live audio streams, local audio files and cached audio files from a track list.
 */
public class Audio455084 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it, with the argument "material", whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1, meaning unset. onCreate replaces it with the value from AppUtils.getAppNameId,
     * and the share paths pass it to AppUtils.getAppName when there is no track text to share.
     */
    int defaultAccentColor = -1;
    /**
     * Last text given to setTrackTitle. It survives recreation through the saved state, and
     * updatePlaybackUi and the stopped-state handling compare it with the no_track string to
     * decide whether the title needs replacing.
     */
    private String statusText;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private int toolbarColor;
    /**
     * Color for the play, pause and skip buttons and for the time and title texts;
     * applyToolbarTheme overwrites this starting value with the toolbar theme's text color or a
     * swatch color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Field initializers run in order, so this copies activeColor's starting value.
     * applyToolbarTheme later derives it from the toolbar theme and uses it for the shuffle and
     * repeat indicators in their inactive state.
     */
    private int inactiveColor = activeColor;
    private Toast toast = null;
    /**
     * serviceBound is set once playerConnection reports a connection. serviceBinding marks a
     * bindService call still in progress, so onStart does not bind twice, and onStop unbinds
     * whenever either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService for the cache service, so a failed bind leaves it
     * false and the next onStart tries again; the disconnect callback also clears it.
     */
    private boolean cacheBound = false;
    /**
     * Vertical scroll of the description in the track info dialog. It is read from the dialog's
     * scroll view in onSaveInstanceState and reapplied when the dialog is filled again.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True from showTrackInfoDialog until the info dialog is confirmed or cancelled.
     * onPrepareDialog fills the dialog only while it is set, and onCreate loads the playlist with
     * a zero maximum age when it was set before recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog, kept as fields so onSaveInstanceState can store them
     * and a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast; // listener details, one per line
    String trackInfoDescription;

    // Playlist modification menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags gates both its context menu entry and the matching handler in
     * onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Set when Playlist.isExpandable reports that the resource track lists need expanding. Such
     * playlists come from Audio455084_PlaylistManager, are saved to a file on stop and reloaded on
     * restart, and get the Refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Set while the instance is retained for a configuration change, and cleared on every onPause.
     */
    private boolean retainingInstance;

    // Track info loading
    AudioItem pendingTrackItem; // non-null while track info loading is pending
    MetadataLoader metadataTask; // non-null while metadata loader is active
    /**
     * Declared volatile, so a value written on any thread is seen by later reads. isNewBadHtml
     * compares a live stream's URL with it, and onPrepareDialog skips the network lookup for that
     * URL and shows empty stream details instead.
     */
    volatile String lastBadHtml;

    // Refresh action
    private boolean needRefreshAction; // if true, Refresh action should be shown in the Activity menu
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when the Refresh
     * action is removed; the spinner methods use that null to defer or skip the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressPending; // if true, start the Refresh spinner when the menu item is created

    // Services
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. Handlers that need it either call it directly or, when
     * it is null, start AudioCacheService with an intent that carries the request.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is null while unregistered: onStart creates and registers any that are null,
     * and onStop unregisters and clears them, so none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache sync, if any. startCacheSync cancels it before starting another and onStop
     * cancels it, so only the newest sync's result is applied.
     */
    private CacheSyncTask syncTask;

    // Playback controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick; its value decides whether the current-time text is shown or
     * hidden on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, which Android does on the main thread, so
     * runnables posted here, such as the dialog work in showTrackInfoDialog, run on that thread.
     */
    private final Handler handler  = new Handler();
    private boolean autoPlayPending;
    /**
     * Read from the AutoPlayTrack extra in onCreate. Whichever of playerConnection and
     * refreshAdapter first has both the playlist and the service plays this index and resets it to
     * -1.
     */
    private int autoPlayTrackIndex = -1; // track index to be played as soon as service and playlist are available

    // Permissions tracking
    private int permissionRequestType = -1;
    /**
     * permissionRequestType holds 1, 2 or 3 for ringtone, notification or alarm sound, and doubles
     * as the permission request code; permissionTrackIndex holds the row. Both are -1 when no
     * sound setting is pending, and both are reset once the request finishes.
     */
    private int permissionTrackIndex = -1;

    /**
     * The list shown by the adapter. It is handed to the AudioService on play and replaced when
     * the playlist manager delivers a loaded or expanded list.
     */
    private Playlist playlist;

    // Playlist and list display
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; it stays -1 until then.
     */
    private int rotation = -1; // current display orientation

    /**
     * Connection to AudioService. onStart binds with it, and so does playTrackAt when a play
     * request arrives before the service is bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover the case
            // where it yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing right away replaces the no-track state that onStart showed while the
            // service was unbound.
            updatePlaybackUi();
            // A paused session of this playlist starts the current-time blinking, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. When the service already holds a non-empty list that
            // isSameAs this one, the activity adopts the service's object, so both share its
            // current index and state. When the service holds nothing, it gets this list with
            // autoplay off. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter still shows the old object, so it is pointed at the adopted
                        // one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay runs here only when the service and the playlist are both present. The
                // explicit index from the launch intent wins over the pending flag, which plays
                // the first row, and both are cleared so refreshAdapter does not start playback
                // again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn after binding because the fallback modes may come from the
            // playlist or the service.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection; getItem, download and the other cache
            // calls in this class go through this reference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache data file, then hands the activity-specific file name to
            // mergeAndDelete, all before the first sync runs.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio455084_cache.dat");
            // Syncing starts here because CacheSyncTask returns without work while cacheService is
            // null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /** Toggles the visibility of the current time text while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Updates the seek bar and the current time text, and posts itself again one second later while the player
     * is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public final void run() {
            // Self-scheduling update: with no service or seek bar it does nothing, and it posts
            // itself again only while the service reports playing, so a pause or stop ends the
            // chain without an explicit removal.
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives that
                    // value and the text shows 0:00.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onRowClick(int position) {
        // Negative positions are ignored; any other position goes to playTrackAt, which fetches
        // the row from the adapter.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        // Analytics info
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onRowContextMenu(ContextMenu menu, int index) {
        // Group ids carry the action and item ids carry the row index, and onContextItemSelected
        // reads both back. For row 3, for example, Set Ringtone is added as group 1 with item id
        // 3.
        if (playlist == null) {
            return;
        }
        // An out-of-range index adds no items at all.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Track info is offered only for a row that has an item; otherwise the menu gets a generic
        // title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Devices without a phone radio get no ringtone entry; setRingtoneOrSound checks the same
        // condition again.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // A downloadable track offers the cache action that its cache state allows.
        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            // Cache state is looked up by URI, and with no bound cache service or no entry the
            // track counts as not cached. A saved or DOWNLOADED entry offers deletion, QUEUED or
            // DOWNLOADING offers cancelling, and any other state offers both download-and-play and
            // plain download.
            CacheItem c = cacheService != null ? cacheService.getItem(item.uri) : null;
            if (c != null && (c.saved || c.state == CacheItem.CacheState.DOWNLOADED)) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (c != null && (c.state == CacheItem.CacheState.QUEUED || c.state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Builds the "listening to" text of a track. If the track has a title, uses the title followed by the artist,
     * album and year enclosed in parens, if they're non-empty, in that order, separated by commas, and appends the
     * track's URI if it has a shareable one. If the track doesn't have a title, uses the track's URI, if any,
     * otherwise an empty string.
     */
    private String nowPlayingText(AudioItem item) {
        // Worked example: title "T", artist "A", no album and year "Y" give "T (A, Y)"; with only
        // an album "B" the result is "T (B)". A remote item then gets a space and its URI
        // appended. The result always goes through the listening_to format string, even when it is
        // empty.
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) { // a track title
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = item.title + " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = item.title;
                }
                // The URI is appended only on the titled path; an untitled item already shows its
                // URI alone.
                if (item.isRemote()) { // append the uri after the track title
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio455084_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }

    /**
     * Continues setting a sound after returning from the write-settings screen.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If
        // the permission is now granted and a sound setting is still pending, the flow continues
        // with the storage permission step; otherwise the pending request is dropped. Other
        // request codes go straight to the base class.
        switch (requestCode) {
            case 50: // write settings screen
                if (canWriteSettings()) {
                    // Both fields must still be set, because a cancelled dialog or an earlier
                    // outcome resets them to -1.
                    if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                        requestStoragePermissionForSet(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the playback controls.
     */
    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Playback buttons
            case R.id.play:
                // Play hands the activity's playlist to the service first, so the service plays
                // this list even if it held another. It then starts the service with the play
                // action, the playlist's current index (0 without a playlist) and player type 0.
                // Nothing happens while the service is unbound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics info
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Pause and stop are sent as service intents whatever playlist the service is playing.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // If the service is playing this playlist, the skip goes to the service; otherwise
                // only the local selection moves back and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same as previous, with the local move made by advance with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        } // end switch
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Row menus put the row index in the item id; an item with id -1 did not come from
        // onRowContextMenu and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Setting a sound needs two permissions in turn: first the write-settings permission,
            // requested through the system settings screen when absent, then the storage
            // permission. The group number, 1 here, doubles as the permission request code and the
            // sound type.
            case 1: // Set Ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;

            case 2: // Set Notification Sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;

            case 3: // Set Alarm Sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;

            case 4: // Share
                if (shareMenuEnabled) {
                    // Shares one row's text; a missing playlist or item shows an error toast
                    // instead of starting the send intent.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String shareText = nowPlayingText(shareItem);
                            // When the formatted text is empty, the app name takes its place
                            // inside the listening_to text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: //Get Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // The item is stored first because showDialog(3) leads to onPrepareDialog,
                        // which starts the metadata loader for pendingTrackItem.
                        pendingTrackItem = trackItem;
                        showDialog(3); // getting track info
                    }
                }
                break;

            case 11: // Play in Background
                if (playlist != null) {
                    final AudioItem backgroundItem = playlist.getItem(index);
                    // Only downloadable, non-live items are handled; anything else is ignored
                    // without a message.
                    if (backgroundItem != null && backgroundItem.isDownloadable() && !backgroundItem.source.isLiveStream()) {
                        // Android treats PendingIntents with equal intents and request codes as
                        // one and keeps the first one's extras, so each gets a fresh code from
                        // IdGenerator to keep this track's index and playlist extras.
                        final int pendingCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = backgroundItem.title;

                        // Get PendingIntent to start playing when download is complete
                        Intent autoplayIntent = null;
                        PendingIntent autoplayPendingIntent = null;
                        // The autoplay intent carries the track index, player type 0, the playlist
                        // id, the playlist manager's action prefix and, when non-empty, the title.
                        autoplayIntent = new Intent("com.valvotia.mp3.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455084_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.valvotia.mp3.extra.TITLE", title);
                        }

                        // Get PendingIntent to load playlist
                        Intent loadIntent = Audio455084_PlaylistManager.createLoadIntent(this, "Audio455084_playlist.json");
                        autoplayIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE stops whoever fires the PendingIntent from changing its
                        // intent; a null result leads to the error toast instead of a download.
                        autoplayPendingIntent = PendingIntent.getService(this, pendingCode, autoplayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayPendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // URI, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(backgroundItem.uri, false, true, autoplayPendingIntent);
                            } else {
                                Intent intent = null;
                                intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.mp3.extra.FROM_URI", backgroundItem.uri);
                                intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(intent);
                            }

                            // Analytics info
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download to Cache
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
                        // Plain download without autoplay, by direct call when bound or by a
                        // DOWNLOAD intent with AUTOPLAY set to false.
                        if (cacheService != null) {
                            cacheService.downloadSimple(downloadItem.uri);
                        } else {
                            Intent intent = null;
                            intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.mp3.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel Download to Cache
                if (playlist != null) {
                    // Cancelling works only through a bound cache service; with none bound the
                    // selection does nothing.
                    if (cacheService != null) {
                        AudioItem cancelDownloadItem = playlist.getItem(index);
                        if (cancelDownloadItem != null) {
                            cacheService.cancelDownload(cancelDownloadItem.uri);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row through playTrackAt.
            case 14: // Start Streaming (download)
                playTrackAt(index);

                // Analytics info
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15: // Play
                playTrackAt(index);

                // Analytics info
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause acts only when the service holds this playlist and the row is its current
                // track; for any other row the selection is ignored. Autoplay is turned off and
                // startIndex reset before the pause intent is sent.
                if (audioService != null) {
                    boolean playing = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            playing = true; // only pause if the clicked item is playing
                        }
                    }
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                // Same guard as pause: only the current row of the playlist the service holds can
                // be stopped.
                if (audioService != null) {
                    boolean playing = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            playing = true; // only stop if the clicked item is playing
                        }
                    }
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // Seek to Start
                // With the cache service bound, seeking to start always resets the saved progress
                // for the row's URI. It seeks the service to 0 only if the row is the current
                // track of the service's playlist, and the list is redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean playing = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            playing = true; // only seek if the clicked item is playing
                        }
                    }
                    boolean refresh = false;
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete from Cache
                // Deletes the cached copy, by direct call when bound or by a DELETE intent
                // otherwise.
                if (playlist != null) {
                    AudioItem deleteDownloadItem = playlist.getItem(index);
                    if (deleteDownloadItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(deleteDownloadItem.uri);
                        } else {
                            Intent intent = null;
                            intent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvotia.mp3.extra.FROM_URI", deleteDownloadItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class; every handled group returns true, even when a
            // guard skipped the action.
            default: return super.onContextItemSelected(item);
        } // end switch (group)
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after the base onCreate, and this class supplies its audio_main
        // layout through the setContentView override.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455084_activity_title);
        // The stub is replaced by the music_controls layout; setInflatedId(-1), which is
        // View.NO_ID, lets the inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Playback controls
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles their
            // visibility; the other controls only need the click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton targetItem = (ImageButton) findViewById(R.id.prev);
        if (targetItem != null) {
            targetItem.setOnClickListener(this);
        }
        targetItem = (ImageButton) findViewById(R.id.next);
        if (targetItem != null) {
            targetItem.setOnClickListener(this);
        }
        targetItem = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (targetItem != null) {
            targetItem.setOnClickListener(this);
        }
        targetItem = (ImageButton) findViewById(R.id.indicator_repeat);
        if (targetItem != null) {
            targetItem.setOnClickListener(this);
        }

        // Item list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) { // default
            defaultAccentColor = AppUtils.getAppNameId(this);
        }

        // Start gathering information
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState stored. A visible info dialog or a pending track item
        // marks restoringTrackInfo, which later forces a fresh playlist load with a maximum age of
        // 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata load was cut short; onPrepareDialog restarts
            // it when the restored progress dialog is prepared again.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent asks for no particular track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the playlist manager is not already loading, an expandable playlist is requested from
        // it with a one-day maximum age, 1000*60*60*24 = 86,400,000 ms, which drops to 0 while
        // track info is being restored. A non-expandable playlist is built here from the resource
        // arrays and shown at once.
        if (!Audio455084_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455084_track_types, R.array.Audio455084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 1000L * 60 * 60 * 24);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                // The key and the class-name id match those that expandPlaylist uses, so playlists
                // from both paths carry the same identifiers.
                playlistBuilder.key = "Audio455084/playlist_7";
                playlistBuilder = playlistBuilder.withTracks(this, R.array.Audio455084_track_files, R.array.Audio455084_track_titles, R.array.Audio455084_track_descriptions, R.array.Audio455084_track_types);
                playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                // The saved shuffle and repeat modes are applied before build.
                playlistBuilder.shuffleMode = getShuffleModeOrDefault();
                playlistBuilder.repeatMode = getRepeatModeOrDefault();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else { // playlist loading from PlaylistManager
            // A load is already running. Expandability is recomputed only on a fresh start, since
            // after recreation it came from the saved state, and the spinner starts if the manager
            // is expanding. The finished list arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio455084_track_types, R.array.Audio455084_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio455084_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Allow mute or volume controls during playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // If no display is returned, rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme attribute;
        // onToolbarSwatchReady calls it again with the text color once a swatch is known.
        applyToolbarTheme(-1);
    }

    /**
     * Handles dialog creation.
     *
     * @param dialogId Identifies the dialog to create: 2 for the track info, 3 for the track info progress.
     */
    @Override protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        // Dialog 2 wraps a freshly inflated info view kept in trackInfoView, so onPrepareDialog
        // can fill it each time it is shown; confirming or cancelling clears showingTrackInfo.
        // Dialog 3 is an indeterminate progress dialog.
        switch (dialogId) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and removes the
                // dialog, so the next showDialog(3) builds a new one. With no loader running,
                // cancelling changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default: return super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            // The share item, if kept, is forced into the toolbar with its share icon.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. If a spinner was requested
        // before the menu existed, startProgressPending makes it start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called by the base Activity class when a delayed ad load time has been reached; loads the content ad.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override public void onDestroy() {
        // Cancels any metadata loader, clears the pending item and the service reference, and
        // stops the blinker from toggling the time view.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item The menu item that was selected.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text unless it is the no_track
                // string, and adds the URI of a remote current item. Without a service track it
                // uses the playlist's current item, and as a last resort the app name.
                if (audioService != null && audioService.hasTrack()) { // has a track that contains title and/or uri
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAccentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is sent to the service whatever playlist it holds.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        } // end switch (index)

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition scroll back after the list is rebuilt.
        saveListPosition();
        retainingInstance = false;
    }

    @Override protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section below follows the same rule: a non-empty value shows its heading, divider
        // and text, while a null or empty value hides all three with GONE so no blank space
        // remains. A missing title shows the track_has_no_title text instead.
        if (dialogId == 2) { // track info
            // Filled only while showingTrackInfo is set and the view from onCreateDialog exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View lineView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                lineView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                lineView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                lineView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling earlier would have no content height to move within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) { // getting track info
            // Starts the loader that fits the pending item and stores it in metadataTask so
            // cancelling the dialog can stop it. A live stream gets TrackInfoLoadTask on its URL,
            // an asset gets AssetMetadataTask on its file descriptor, and any other local file
            // gets ArtworkLoadTask on its URI.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.source.isLiveStream()) {
                    // A URL equal to lastBadHtml is not fetched again; the dialog opens at once
                    // with empty stream details.
                    if (isNewBadHtml(pendingTrackItem.uri)) {
                        final AudioItem trackItem = pendingTrackItem;
                        pendingTrackItem = trackItem;
                        TrackInfoLoadTask task = new TrackInfoLoadTask(
                                new Audio455084_TrackInfoLookupListener(this, trackItem));
                        metadataTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        showTrackInfoDialog(pendingTrackItem, LookupResult.empty());
                    }
                } else {
                    final AudioItem trackItem = pendingTrackItem;
                    pendingTrackItem = trackItem;
                    TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, trackItem);
                    if (trackItem.isAsset()) { // asset item
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String assetPath = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when one is set:
                            // folder "music" and URI "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else { // non-asset local file
                        ArtworkLoadTask task = new ArtworkLoadTask(callback);
                        metadataTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else { // no call to showTrackInfoDialog will occur, so remove the pending dialog
                // With nothing pending, such as a progress dialog restored after its load had
                // already finished, the dialog is removed and the user told. Posting lets the
                // current showDialog call finish before the removal.
                if (handler != null) {
                    handler.post(new Audio455084_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry that matches the current shuffle mode, and
        // then the one for the repeat mode, is checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int shuffleId = (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatId = R.id.repeat_mode_all; break;
                }
                MenuItem item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a permissions dialog is finished.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed to requestPermissions. A grant sets the
        // sound for the stored row; an empty result array, as from an interrupted request, counts
        // as a denial. The pending fields are cleared whatever the outcome, including for codes
        // handled by the base class.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Expands or reloads an expandable playlist when the activity restarts.
     */
    @Override protected void onRestart() {
        // Only expandable playlists react: an EXPANDED status expands the resource list again, a
        // SAVED status reloads the saved file with the one-day maximum age, and any other status
        // does nothing.
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdHelper.refresh();
        PlaylistStatus status = Audio455084_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000L * 60 * 60 * 24);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Notes that the instance is being retained for a configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves UI state to allow returning to the current state after a device orientation or language change, or if the
     * activity is placed in the background and then destroyed by Android.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so a recreated activity can restart the interrupted metadata
        // load.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override public void onStart() {
        super.onStart();

        // Audio player
        playerType = PodcastPreferences.getPlayerMode(this);
        // Binding is skipped while a bind is already in progress; BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives in playerConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valvotia.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind's return value is kept, so a failed bind is retried on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive AudioService broadcasts
        if (audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach them.
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Shows the not-playing state until playerConnection connects and refreshes again.
        updatePlaybackUi();
    }

    @Override public void onStop() {
        super.onStop();

        // The playlist is written back unless the manager reports that it is saving or expanding
        // at this moment.
        if (playlistExpandable) {
            boolean forExpand = Audio455084_PlaylistManager.isSavingOrExpanding(this);
            if (!forExpand) {
                savePlaylistToFile(); // saves in the background
            }
        }

        // Cancelling means a sync that finishes after stop does not redraw the list.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds if the player is bound or a bind is still pending, then resets both flags.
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
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these references makes the next updatePlaybackUi look them up again and, with
        // trackTitleView null, take a fresh title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar's background as it is; the text color is still
        // applied.
        if (swatchColor != -1) { // default
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Shows a dialog with permission request rationale and action options.
     */
    private void showPermissionDialog(String requestReason,
                                      DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument; a back
        // press or an outside touch goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(requestReason);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isNewBadHtml(String urlString) {
        // True only for a non-null URL that differs from lastBadHtml; a null URL returns false.
        // With lastBadHtml null, for example, any URL counts as new.
        return (urlString != null && !urlString.equals(lastBadHtml));
    }

    private void showToast(String msg) {
        // One Toast is reused, so a new message replaces the shown text instead of queueing behind
        // it; a null or empty message shows nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    void showTrackInfoDialog(final AudioItem trackItem, final LookupResult result) {
        // Clears the loader state at once, then posts the dialog work to the handler, so it runs
        // on the main thread after the current call returns, whichever thread the lookup finished
        // on.
        pendingTrackItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An absent result, or the shared empty result compared by reference, shows
                    // only the item's title and an empty stream section.
                    if (result == null || result == LookupResult.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the item title gains two line separators and the
                        // song: item "R" and song "S" give "R", a blank line, then "S".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast = "";
                        // The stream details become five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service plays this playlist, so playback of another
        // playlist shows the play button here; one of the two buttons is visible at a time.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the color of the playback controls that appear over the toolbar. If swatchColor is -1, the active color is
     * taken from the toolbar theme attribute, if set; otherwise swatchColor is used as the active color. The shuffle and
     * repeat indicators get the inactive color derived from the toolbar theme.
     *
     * @param swatchColor The color to use for the controls, or -1 to use the toolbar theme.
     */
    private void applyToolbarTheme(int swatchColor) {
        // When swatchColor is -1 and the theme attribute is unset, activeColor keeps its previous
        // value. The inactive color is derived from the toolbar theme whenever one is set, based
        // on whichever activeColor was chosen.
        Context toolbarTheme;
        if (swatchColor == -1) { // set toolbar theme now
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeId);
                activeColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Buttons and texts take the active color; the SRC_IN filter recolors the drawable's
        // visible pixels and keeps its shape.
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start in the inactive color; updateShuffleIcon and
        // updateRepeatIcon switch them per mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /** Refreshes the item list and, if relevant, restores list position and/or playback. */
    private void refreshAdapter() {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the saved
        // scroll position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455084));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Pending autoplay starts only when the service is stopped, or paused on another
            // playlist, so a paused session of this playlist is not replaced; the request is
            // cleared either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the activity's
        // own getPreferences file used for the list position.
        return getSharedPreferences("com.valvotia.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // Because getSavedRepeatMode defaults to OFF, the playlist and service fallbacks are
        // reached only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same pattern as the repeat mode, with SEQUENTIAL as the default under the
            // PLAYLIST_MODE key.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // Get the index of the first completely visible item
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, as in an empty list, so 0 is stored instead.
        if (index == -1) { // none visible; assume 0
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                // The playback state name and current index are stored with the scroll position;
                // commit writes synchronously before returning.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** Starts the playlist manager to load the saved list of track items. */
    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds; the callers pass the one-day value of 86,400,000 or 0. The
        // manager's LOADED and NOT_LOADED broadcasts are handled by PlaylistManagerReceiver.
        Intent intent =
                new Intent("com.valvotia.mp3.Audio455084.PlaylistManager.action.LOAD", null, this, Audio455084_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455084_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Returns true if the audio player is currently playing the current playlist. */
    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs rather than identity, so the two lists need not be the same
        // object.
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                playingThis = true;
            }
        }
        return playingThis;
    }

    /**
     * Sets the repeat mode on the audio service and the playlist, updates the repeat indicator and saves the mode.
     * If toastMsg is non-empty, shows the message for a short duration.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The mode goes to the service, the local playlist, the indicator and the preferences, so
        // the next getRepeatModeOrDefault returns it; a null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the shuffle mode on the playlist and the audio service's playlist, shuffling them when turned on,
     * updates the shuffle indicator and saves the mode. If toastMsg is non-empty, shows the message for a short
     * duration.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // The service's playlist is reshuffled only when it differs in content from the local one,
        // or there is no local one, so a list that the local shuffle already covered is not
        // shuffled a second time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        // Requires the external storage state MEDIA_MOUNTED, which means readable and writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets a sound once the storage permission is granted, asking for it first if needed.
     *
     * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound; also used as the request code.
     */
    private void requestStoragePermissionForSet(int type, final int trackIndex) {
        // Stores the request first, so the later callbacks know which sound and row to set.
        // Without the storage permission it either shows the rationale dialog, whose OK button
        // requests the permission, or requests it directly, and the result continues in
        // onRequestPermissionsResult. With the permission it sets the sound at once and clears the
        // request.
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio455084.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestReason = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read when OK is pressed, so the request code is the
                                // sound type stored above.
                                ActivityCompat.requestPermissions(Audio455084.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(requestReason, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else { // has permission
            switch (type) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings, then opens the write-settings screen; the result continues in
     * onActivityResult.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;
        // The positive button opens the system screen for this package's write-settings permission
        // with request code 50, which onActivityResult recognizes; declining or cancelling clears
        // the stored request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.valvotia.mp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private String getSoundTypeName(int type) {
        int stringId;

        // Maps a RingtoneManager type to its display name for the error toasts; any other type
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private void setRingtoneOrSound(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
        // telephony for a ringtone, and each failure shows a toast and stops. SetRingtoneService
        // does the actual work and receives the item, the playlist folder and the type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem menuItem = null;
                if (playlist.isValidIndex(position)) {
                    menuItem = playlist.getItem(position);
                }
                if (menuItem != null) {
                    if (menuItem.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Sets the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", menuItem);
                    intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // The view is looked up lazily and cached; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the track at index and asks the audio service to play it, binding to the service first if needed.
     */
    private void playTrackAt(int index) {
        // The selection moves first, so the adapter and the play intent agree on the row. Playback
        // starts only if the adapter has an item at the index and the service is bound; otherwise
        // only the selection changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist); // does not test if same playlist is already current.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new track's title.
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent and playerConnection
            // refreshes the UI once connected; otherwise the refresh happens now.
            if (!serviceBound) { // bind and wait to call updatePlaybackUi
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the track title text and remembers it as the status text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void startRefreshSpinner() {
        // Without the menu item the request is remembered in startProgressPending and started
        // later by onCreateOptionsMenu; the spinner is the item's expanded action view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // Also clears a deferred request, so a spinner stopped before the menu existed never
        // starts.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A playlist built
     * without tracks but with the same key, modes and id is first registered as the manager's
     * current one, and the manager is told to save the result to the playlist file. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Create an Intent to start the playlist manager
        Intent intent = new Intent("com.valvotia.mp3.Audio455084.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio455084_PlaylistManager.class);

        // Set up a new playlist
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio455084/playlist_7";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeOrDefault();
        playlistBuilder.repeatMode = getRepeatModeOrDefault();
        playlistBuilder.id = getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();
        Audio455084_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Extras for the playlist manager
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455084_track_files);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455084_track_titles);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455084_track_descriptions);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455084_track_types);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455084_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Registers the current playlist with the manager before starting the SAVE action, since the
     * save intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent =
                new Intent("com.valvotia.mp3.Audio455084.PlaylistManager.action.SAVE", null, this, Audio455084_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455084_playlist.json");
        Audio455084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track where the playlists
     * match. Returns without handing it over if the service plays a different playlist.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to the playlist field before calling, so the identity test
        // compares the service's list with the new one. When they differ but isSameAs holds, the
        // service's current track is located in the new list; when they are not the same playlist
        // at all, the method returns and the service keeps its own list. In every other case the
        // new list takes the service's playback state and is handed over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist origPlaylist = audioService.getPlaylist();
        if (origPlaylist != null) {
            if (!origPlaylist.isIdenticalTo(playlist)) { // different playlist ids
                if (!origPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's index is trusted only if the item at it still equals what the
                // service is playing. Otherwise the current item is searched for in the new list,
                // first as an item, then by URI: a service at index 4 whose playing track sits at
                // index 2 of the new list yields 2, and -1 when nothing matches.
                int audioServiceCurrentTrackIndex = origPlaylist.getCurrentIndex();
                if (audioServiceCurrentTrackIndex == -1
                        || !AudioItem.areSame(origPlaylist.getItem(audioServiceCurrentTrackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    int index = -1;
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    audioServiceCurrentTrackIndex = index;
                }

                // An unmatched -1 leaves the new list's own current index in place.
                if (newPlaylist.isValidIndex(audioServiceCurrentTrackIndex)) {
                    newPlaylist.setCurrentIndex(audioServiceCurrentTrackIndex);
                }
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // startIndex is reset to 0 after the handover, as on every other path in this class that
        // sets the service's playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Shows the shuffle indicator for the given mode: the active color when shuffling, otherwise the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Shuffle keeps whatever image the button has and only takes the active color; sequential
        // and any other mode get the shuffle image in the inactive color.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        int color;
        switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the repeat indicator for the given mode: the repeat-one image for a single track, the active color when
     * repeating, otherwise the inactive color.
     *
     * @param mode The repeat mode to show.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // One track gets the repeat-one image; all tracks and off use the plain repeat image, in
        // the active and inactive color respectively.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        int color;
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the seek bar, times, track title and play/pause buttons from the audio service, and starts the
     * periodic progress update while playing.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again each time, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or plays another playlist, the controls reset to zero
            // times, the play button and the no_track title, blinking stops and the rows are
            // redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) { // not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration. The title is replaced only when no
                // title view is cached, no status is known or the no_track text is showing, so a
                // title already shown, such as an error message, stays.
                if (audioService.hasTrack()) { // has a track - set time and seekbar length
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || // no title to update
                            statusText.equals(getString(R.string.no_track))) { // getting a new title
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows 0:00.
                    int currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int totalDuration = audioService.getDuration();
                    timeString = "0:00";
                    if (totalDuration != -1) {
                        timeString = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(timeString);
                    // Starts the one-second progress chain, which stops itself once the service
                    // stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else { // no track selected yet
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes not made by the user, such as those from progressRunnable, are
                        // ignored so they are not sent back as seeks. A drag seeks the service
                        // only for this playlist, but the time text follows the drag either way.
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void stopBlinking() {
        // Does nothing before the time view has been looked up; otherwise it leaves the text
        // visible after the blinker stops.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts a new CacheSyncTask in place of one still running, so the rows follow the cache and the player. */
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Registered in onStart for the cache service's status change, downloaded and deleted
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // A download or deletion changed a row's cache state, so the list is redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service plays this playlist, so the screen follows
            // only its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts blinking; Playing refreshes the
                    // whole UI and stops blinking; Preparing shows the new title with the pause
                    // button and zero progress; Stopped resets the progress and clears the title
                    // unless it reads no_track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing: // updates the view before it starts playing
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText()); // show new track title
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(new String("0:00"));
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(new String("0:00"));
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                } // end switch (state)

                // After any state change the rows are redrawn, and a new cache sync marks the
                // current row as playing, streaming or paused and any other playing row as
                // stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the time text to the new
                // position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. Once the service has stopped, a new text blanks
                // the title instead, unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valvotia.mp3.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an absent one changes nothing.
                String errorMessage = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // end onReceive()
    } // end class AudioServiceReceiver

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * missing saved list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Test if the audioService is playing the same playlist
                boolean replacePlaylist = (audioService != null);
                if (replacePlaylist && audioService.getPlaylist() != null) {
                    replacePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // The saved modes are applied to the new list, so a reload keeps the user's
                // shuffle and repeat choices.
                repeatMode = getRepeatModeOrDefault();
                shuffleMode = getShuffleModeOrDefault();

                final Playlist newPlaylist = Audio455084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // The freshly loaded list is written back to the playlist file.
                    savePlaylistToFile();

                    // If audioService is playing the same playlist, set the playlist in audioService
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // A paused session of this list starts blinking, as playerConnection does on
                    // connect.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Test if the audioService is playing the same playlist
                boolean replacePlaylist = (audioService != null);
                if (replacePlaylist && audioService.getPlaylist() != null) {
                    replacePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }

                // Same steps as a load, without the save, which expandPlaylist asked the manager
                // to do itself; the spinner stops once the result is in.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                final Playlist newPlaylist = Audio455084_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // If audioService is playing the same playlist, set the playlist in audioService
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner, and other statuses are ignored; the name
                // must be a PlaylistStatus constant, or valueOf throws.
                String statusName = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }// end switch(status)
                }
            }
        } // end onReceive()
    }

    /**
     * Listens for SetRingtoneService's success and error broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valvotia.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state. Returns
     * true if any item changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background work reads this activity's fields
         * through it.
         */
        Audio455084 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and the service are read once, so the loop works on the same objects
            // even if the fields change meanwhile. Without a playlist or a bound cache service
            // there is nothing to sync and false is returned.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist == null || activity.cacheService == null) {
                return false;
            }

            boolean changed = false;
            // With file keeping disabled hasFile stays false, so every saved entry is unflagged
            // and every DOWNLOADED entry is reset to NONE.
            boolean keepFiles = CacheSettings.isCacheEnabled();
            boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
            // Without a player only the cache flags are reconciled: a saved entry whose file is
            // gone is unflagged, and an unflagged DOWNLOADED entry is flagged if its file exists
            // and reset to NONE if it does not.
            if (audioService == null) {
                int count = playlist.size();
                // The loop checks isCancelled on each row, so a superseded sync stops early.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.saved) {
                            boolean hasFile = false;
                            if (keepFiles) {
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    hasFile = file.exists();
                                }
                            }
                            if (!hasFile) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else { // not flagged
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = false;
                                if (keepFiles) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        hasFile = file.exists();
                                    }
                                }
                                if (hasFile) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else { // audio service available
                // With a player, the same file checks run, and then the play states are brought in
                // line with the service.
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // AudioItem.empty() is used when the service plays another playlist, so matches
                // below is never called with null.
                AudioItem currentItem = AudioItem.empty();
                if (isPlayingThisPlaylist) {
                    currentItem = audioService.getCurrentItem();
                }
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    // sameItem marks the row the service is playing; when the service plays
                    // another playlist, each row is compared with the empty item.
                    boolean sameItem = item.matches(currentItem);
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.saved) {
                            boolean hasFile = false;
                            if (keepFiles) {
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filePath);
                                    hasFile = file.exists();
                                }
                            }
                            if (!hasFile) {
                                activity.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else { // not flagged
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = false;
                                if (keepFiles) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        hasFile = file.exists();
                                    }
                                }
                                if (hasFile) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With automatic downloading on, a queued entry for a downloadable,
                        // non-live row starts downloading.
                        if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.source.isLiveStream()) {
                                    activity.cacheService.downloadSimple(item.uri);
                                }
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!isPlayingThisPlaylist || !sameItem) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current row gets STREAMING, PLAYING or PAUSED from the service even if
                    // it had no cache entry; a player that is neither playing nor paused leaves it
                    // unchanged.
                    if (isPlayingThisPlaylist) { // do this even if not in cache
                        if (sameItem) { // currently selected item
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled sync redraws nothing; otherwise the Boolean result redraws the rows only
            // when some state changed.
            if (isCancelled()) {
                return;
            }
            Boolean changed = (Boolean) result;
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
