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

public class Audio455086 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Rows come from a PlaylistAdapter that refreshList creates on first use and afterwards only
     * repoints at a new playlist. onCreate assigns this field before anything reads it, and many
     * handlers rely on that by calling getAdapter() on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveScroll and restoreScroll can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    // The task that loads the track info for the selected item
    MetadataLoader trackInfoTask;

    /**
     * The activity's view of the track list. It is replaced rather than edited when the service
     * already holds an equal list or when the playlist manager broadcasts a loaded or expanded
     * list, so code that keeps it in a local must read the field again afterwards.
     */
    private Playlist playlist;

    /**
     * Cached views, looked up lazily by the setters that use them. onStop clears seekBar and
     * trackTitleView, so the next call looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Root of the track-info dialog layout, set in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState to fill the dialog and measure its scroll.
     */
    private View trackInfoView;

    /**
     * A stream URI held here makes isNewHtml false for it, which onPrepareDialog uses to show an
     * empty result instead of starting a live lookup. It is volatile so a write on one thread is
     * seen by reads on another, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Text for the track-info dialog, filled by showTrackInfo, read by onPrepareDialog, and
     * carried across recreation by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The item whose track info is being fetched. It is set before showDialog(3) and cleared when
     * the result is shown, the asset cannot be opened or the progress dialog is cancelled; null
     * makes onPrepareDialog report that there is nothing to look up.
     */
    AudioItem getTrackInfoFor;
    /**
     * Vertical scroll offset of the description in the track-info dialog; reset to 0 for each new
     * result and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel clear it,
     * and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet looked up; onCreate fills it once from AppUtils, and the share paths pass
     * it to AppUtils.getAppName.
     */
    int appIndex = -1;

    /**
     * Set when the framework asks to retain state across a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Remembers that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need the playlist manager;
     * it gates loading in onCreate, the onRestart reload and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item whose action view is expanded and collapsed to show progress; null
     * before the menu is built or when the menu has no refresh action.
     */
    private MenuItem refreshItem;

    /**
     * All four receivers are registered on this manager in onStart and unregistered in onStop; a
     * null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Starting tints for the controls. applyAccentColor replaces both in onCreate, and mutedColor
     * is the inactive shade used for shuffle and repeat icons when their mode is off.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;

    /**
     * A set-as request in flight across permission dialogs: the request type (1 ringtone, 2
     * notification, 3 alarm) and the row position. -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    // The player mode preference
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * The running cache reconciliation, kept so a new sync or onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast reused by showMessage, so quick successive messages update its text rather than
     * build another.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    // Flag variable that is true when we are already bound to the service
    private boolean serviceBound = false;
    // Flag variable that is true when we are in the process of binding
    private boolean bindRequested = false;

    /**
     * Local reference taken from the service binder; null until the first connection and cleared
     * in onDestroy. Most controls do nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Feature switches for the row context menu; each one both adds its entry in onRowContextMenu
     * and is checked again in onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Set from the bindService result in onStart and again on connection, so onStop unbinds only
     * after a bind call that succeeded.
     */
    private boolean cacheBound;

    /**
     * Next visibility for the current-time label in the blink cycle: true shows it, false hides
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and the lookup error and fallback paths use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at the time onCreate ran.
     */
    private int displayRotation = -1;

    /**
     * Row to start as soon as both the playlist and the service are ready, taken from the
     * AutoPlayTrack intent extra; -1 means none. Whichever of onServiceConnected and refreshList
     * sees both ready first consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first row once ready; consumed the same way as autoPlayTrack, which
     * takes precedence when both are set.
     */
    private boolean playFirstPending;

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles this activity's
     * playlist with the service's, then runs any pending auto-play, so the auto-play must come
     * after the hand-off to play from the right list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Reads the service instance out of the binder's serviceRef; later steps test it for
            // null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();

            // When the service holds this list but is paused, the time label stops blinking so a
            // paused track shows a steady time.
            if ((audioService != null) && isPlayingThisList() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Reconciliation has three outcomes: a service with no list gets this activity's list;
            // a service holding an equal list keeps its own copy and the activity adopts it, so
            // both point at one object; a service playing a different list is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // The service has no playlist yet. Pass the current one
                        audioService.setPlaylist(playlist);
                        // Resets startIndex to 0 and turns auto-play off, the same pair of calls
                        // made at each place this class hands the service a list.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // Make sure that we use the playlist from the audio service
                        playlist = servicePlaylist;

                        // The current playlist is the same, so reset the service's next index
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is repointed too, so the rows show the same object the
                        // service updates.
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }

                    // A requested row wins over the play-first flag, and both are cleared so a
                    // later reconnect does not replay them.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // Icons are applied after the playlist swap, so resolveShuffleMode and
            // resolveRepeatMode read the current list and service when they fall back past the
            // preferences.
            applyShuffleIcon(resolveShuffleMode());
            applyRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It calls switchTo with the shared data file, then
     * mergeAndDelete with this activity's own file, and only then starts a CacheSyncTask, so the
     * sync reads the entries after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio455086_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    // Toggles the visibility of the current time while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips blinkOn, so the label alternates between shown and hidden on
                // each tick of the timer.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second while the service is playing. It reposts
     * itself with a 1000 ms delay only while isPlaying is true, so the loop ends by itself on
     * pause or stop, and updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 from getPosition is shown as 0:00 rather than formatted.
                    if (progress == -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item. With a title, the artist, album and year follow in
     * brackets, joined by commas and skipping blanks, and remote items then get their URI after a
     * space; with no title the URI alone is used. For title Song, no artist, album Live and year
     * 2001 the text is Song (Live, 2001), which is then wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        boolean done = false;

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null && trackYear.length() > 0);

                nowPlayingText = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += trackArtist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlayingText += trackAlbum;
                            if (haveYear) {
                                nowPlayingText += ", " + trackYear;
                            }
                        } else {
                            if (haveYear) {
                                nowPlayingText += trackYear;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                // Remote items carry their URI after the bracketed details, so the shared text
                // points at the stream.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }

                done = true;
            }

            // A blank title falls back to the bare URI, which also drops the details and the
            // remote suffix.
            if (!done) {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A null item, or one with no title and no URI, still produces the listening_to string
        // with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs a set-as request once WRITE_EXTERNAL_STORAGE is granted. The type and row go into the
     * pending fields first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the row from pendingPosition. With the permission
     * already held it acts at once and clears the pending pair; otherwise it shows a rationale
     * dialog or asks directly.
     */
    private void setAsWithPermission(final int requestType, int listIndex) {
        pendingRequestCode = requestType;
        pendingPosition = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the user confirms in a dialog before the
            // system prompt appears; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio455086.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The request code equals the set-as type, so onRequestPermissionsResult can tell
                // which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets
            // nothing but still clears the pending pair.
            switch (requestType) {
                case 1: {
                    setAsType(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsType(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsType(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }

            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio455086_PlaylistManager to read the saved playlist file. Nothing comes back here:
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver. Callers pass 0 or 86,400,000 ms, which is 24 hours, as the maximum
     * age for the manager to judge the saved copy.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valvotia.mp3.Audio455086.PlaylistManager.action.LOAD", null,
                Audio455086.this, Audio455086_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455086_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows a finished lookup. The task fields are cleared at once, then the UI work is posted to
     * the handler so it runs on the main thread whatever thread calls this. The progress dialog is
     * removed, the dialog fields are filled, and showDialog(2) makes onPrepareDialog copy them
     * into the views, so the fields must be set before that call.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult) {
        trackInfoTask = null;
        getTrackInfoFor = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so it is not restored
                    // after recreation and its prepare step does not start another lookup.
                    removeDialog(3);
                    // No result, or the shared empty result, shows just the item title with the
                    // other fields blank, so onPrepareDialog hides those sections.
                    if (lookupResult == null || lookupResult == LookupResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                    } else {
                        final String n = System.getProperty("line.separator");
                        trackInfoTitle = lookupResult.getSongTitle();
                        // A non-empty song title from the stream goes under the item title after a
                        // blank line, for example Radio One, two line separators, then the current
                        // song; an empty one leaves the item title alone.
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + n + n + lookupResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        // Builds the stream summary as five lines joined by the platform line
                        // separator: online or offline from status, where any nonzero value counts
                        // as online, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(lookupResult.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + n +

                                getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners) + n +

                                getString(R.string.metadata_peak_listeners,
                                        lookupResult.peakListeners) + n +

                                getString(R.string.metadata_max_listeners,
                                        lookupResult.maxListeners) + n +

                                getString(R.string.metadata_bitrate, lookupResult.bitrate);
                    }

                    // The description always comes from the item, and the scroll resets so a new
                    // result opens at the top.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable in the accent colour, while
     * SEQUENTIAL and any other value reset the drawable and use the muted colour.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets shuffle on both the activity's playlist and the service's copy, then updates the icon,
     * saves the mode under PLAYLIST_MODE and shows the optional message. Switching to SHUFFLE
     * reorders the lists; switching back only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service copy is the same object as playlist, as after onServiceConnected,
            // isSameContent holds and it is not shuffled a second time; it is reshuffled only when
            // there is no local list or the contents differ.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.isSameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        applyShuffleIcon(shuffleMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * Sets the repeat button: ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain
     * repeat drawable, both in the accent colour, while OFF and any other value use the plain
     * drawable in the muted colour.
     */
    private void applyRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat is set through the service's setRepeatMode and on the local playlist field, then
     * shown on the icon and saved under REPEAT_MODE, with the optional message last.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        applyRepeatIcon(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showMessage(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so each listener must switch on the button code;
     * dismissal by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String query,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(query)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this list, play otherwise. Both buttons are looked up once and cached.
     */
    private void updatePlayPause(boolean playing) {
        final boolean playIt = playing && isPlayingThisList();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playIt) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playIt) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml)) ? true : false;
    }

    /**
     * Second route into the set-as flow when the app cannot write system settings. It records the
     * pending request, then on OK opens the system screen for this package with request code 50,
     * and onActivityResult checks the permission again and resumes with setAsWithPermission. Any
     * other answer clears the pending pair.
     */
    private void requestWriteSettings(final int requestType, int listIndex) {
        pendingRequestCode = requestType;
        pendingPosition = listIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valvotia.mp3"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Matches the position of the service's playlist with the incoming playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service and a new list. When the service holds a list that is
        // neither this activity's object nor equal to the new one, the service keeps its own list
        // untouched. Otherwise the new list takes the service's current position and playback
        // state and then replaces the service's list.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                if (!activePlaylist.isIdenticalTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it names the item the service
                    // reports as current; otherwise that item is searched in the new list, first
                    // as an item and then by URI. Example: the service plays item X at index 4 of
                    // its list and X sits at index 6 of the new list, so the new list's index
                    // becomes 6.
                    int activeIndex = activePlaylist.getCurrentIndex();
                    if ((activeIndex == -1) ||
                            !AudioItem.areSame(activePlaylist.getItem(activeIndex),
                                    audioService.getCurrentItem())) {
                        // The service may be playing something that is not at the same
                        // position. Look it up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            activeIndex = newPlaylist.indexOf(currentItem);
                            if (activeIndex == -1) {
                                // The item is not in the playlist. Try using just the uri
                                activeIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }

                    // An item that was not found (-1) leaves the new list's own index untouched.
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }

                // Set the status on the new playlist to match the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no list, in which case the new list is handed over
            // as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the colours used by the controls. -1 derives the accent from the toolbar theme's text
     * colour, keeping the previous accent if that theme attribute is missing. The muted colour
     * comes from the accent through the same theme, or equals it without one. All buttons and
     * labels are then tinted, shuffle and repeat in the muted colour until applyShuffleIcon and
     * applyRepeatIcon set them by mode.
     */
    private void applyAccentColor(int accent) {
        if (accent == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        mutedColor = accentColor;
        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for one row after the checks a sound needs: mounted external
     * storage, a playlist, a valid row and a non-live source. A ringtone also needs telephony,
     * while notification and alarm sounds do not. Each failure shows a long Toast, and the
     * service's outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsType(int index, int rtype) {
        // typeLabel accepts only the three sound types and throws on any other rtype.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(rtype)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    typeLabel(rtype)), Toast.LENGTH_LONG)
                            .show();
                } else {
                    if (hasTelephony() || rtype != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", rtype);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the title still reaches
     * onSaveInstanceState.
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

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A template playlist with the fixed key, the current modes and this class name as
     * id is set through setCurrentPlaylist before the start intent is sent. The spinner starts now
     * and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvotia.mp3.Audio455086.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio455086_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455086/playlist_9";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();
        Audio455086_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455086_track_files);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455086_track_titles);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455086_track_descriptions);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455086_track_types);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455086_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and repointing it afterwards,
     * then restores the saved scroll. When both a playlist and the service exist it also consumes
     * any pending auto-play request; without the service the request waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455086));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list. autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method ends here.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Mode preferences live in this named file, while scroll and track position use the activity's
     * own getPreferences file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.valvotia.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. savedRepeatMode falls back to OFF when the key is missing, so the
     * playlist and service values are used only when no preference object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode :
                    ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Same order as resolveRepeatMode: the saved PLAYLIST_MODE, which defaults to SEQUENTIAL, then
     * the playlist, then the service.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode :
                    ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name; the same holds for the shuffle mode below.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode rm = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return rm;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode sm = null;

        SharedPreferences prefs = prefs();
        if (prefs != null) {
             sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return sm;
    }

    /**
     * Scrolls to the row saved under listIndex, or to the top when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, 0 when none is, plus the playlist's playback state
     * name and current index, all in one commit.
     */
    private void saveScroll() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both exist and the service's list isSameAs this one; the controls, the seek
     * bar and the service broadcasts all depend on this check.
     */
    private boolean isPlayingThisList() {
        boolean playingThisList = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThisList = playlist.isSameAs(servicePlaylist);
        }
        return playingThisList;
    }

    /**
     * Before Android M there is no runtime check, so the app counts as able to write settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A device whose phone type is NONE has no telephony; when no TelephonyManager is returned the
     * device is treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm != null) ? (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
    }

    /**
     * Names a RingtoneManager sound type for messages; values other than ringtone, notification
     * and alarm throw IllegalArgumentException.
     */
    private String typeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(res);
    }

    /**
     * Always returns audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, so read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(storageState)) ? true : false;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; before the menu exists
     * the request is remembered in startProgressWhenReady instead.
     */
    private void startRefreshing() {
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the action view and clears the deferred request, so a menu built later does not
     * start the spinner.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total-time label, looking it up once and caching it like the current-time label.
     */
    private void setCacheTotal(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays one row. The playlist's current index moves first, then the row must exist in the
     * adapter and a service must be present. The service gets this activity's list and a play
     * intent with the row index; if not yet bound, the same intent is used to bind so
     * updateControls runs on connection instead.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Audio455086.this, audioService.getClass());
                playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Dropping the cached view makes updateControls take the title from the service.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Brings the controls in line with the service. When it holds this list, the seek bar is
     * enabled and set from position and duration, the title refreshed if allowed, the one-second
     * progress loop started while playing and a seek listener attached. Otherwise everything
     * resets to 0:00 with the no_track title and a blinking time.
     */
    private void updateControls() {
        seekBar = (SeekBar) Audio455086.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisList()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // text was set, or the text is still no_track, so a message set by the ERROR
                    // broadcast stays in place.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0 and 0:00, and a duration of -1 below likewise
                    // shows 0:00.
                    int progress = audioService.getPosition();
                    String timeString = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        // The player may not have prepared the media yet
                        progress = 0;
                        seekBar.setProgress(progress);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    progress = audioService.getDuration();
                    timeString = ((progress != -1) ? TimeFormatter.format(progress) : "0:00");
                    setCacheTotal(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags seek, and only while the
                // service still holds this list; the label follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisList()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                        /* Do nothing */
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    /* Do nothing */
                    }
                });

                updatePlayPause(audioService.isPlaying());

            } else {
                // The playlist does not match the one in our service. This
                // indicates that either there isn't anything playing or that
                // something else is currently playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setCacheTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // Rows are redrawn to reflect the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write
     * the playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.valvotia.mp3.Audio455086.PlaylistManager.action.SAVE", null,
                Audio455086.this, Audio455086_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455086_playlist.json");
        Audio455086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinking needs the cached time label; the label is made visible as the timer starts.
     */
    private void startBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455086_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * If the permission is now held and a request is pending, the set-as flow resumes; if not, the
     * pending pair is dropped. Every code still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                        setAsWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as start intents; previous
     * and next go to the service when it holds this list and otherwise only move the local cursor;
     * shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands the service this list and starts at the playlist's current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
                    // Player type 0 is the same value used when binding in onStart.
                    playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio455086.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio455086.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.prev: {
                if (isPlayingThisList()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Audio455086.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }

            case R.id.next: {
                if (isPlayingThisList()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Audio455086.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Next does the same, advancing with the MANUAL reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }

            // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    final String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
                break;
            }

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:{
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores dialog and
     * title state, reads an auto-play row from the intent, then gets the playlist. If the manager
     * is busy it waits for its broadcast; an expandable list is loaded through the manager; any
     * other list is built from the resource arrays and shown at once. Colours are applied last,
     * once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio455086_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the layout file gives the inflated root instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the buttons
        playButton = (ImageButton) Audio455086.this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) Audio455086.this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppUtils.getAppNameId(this);
        }

        // True when a track-info lookup was in progress before recreation; together with
        // showingTrackInfo it changes the load age passed below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            getTrackInfoFor = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = (getTrackInfoFor != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the requested track, if any
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; refreshList or onServiceConnected consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // Get the playlist
        if (Audio455086_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is already loading or expanding, no new request is made: only a
            // fresh start computes whether the list is expandable, and the spinner starts only for
            // an expansion. The running job's broadcast later fills the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio455086_track_types,
                        R.array.Audio455086_track_files);
                needRefreshAction = playlistExpandable;
            }

            final boolean isLoading = Audio455086_PlaylistManager.isExpanding(this);
            if (isLoading) {
                startRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio455086_track_types,
                    R.array.Audio455086_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is sent while track info is shown or pending, and 86,400,000 ms
                // (24 hours) otherwise; the manager decides what the age means.
                loadPlaylist(showingTrackInfo || haveTrackInfo ? 0L : 86400000L);
            } else {
                // Fixed resource lists need no manager: the playlist is built with the same key,
                // type, modes and id that expandPlaylist uses and shown now.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio455086/playlist_9";
                Playlist.Builder resourceBuilder = builder.withTracks(this,
                        R.array.Audio455086_track_files,
                        R.array.Audio455086_track_titles,
                        R.array.Audio455086_track_descriptions,
                        R.array.Audio455086_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHolder);

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the accent colour from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Builds managed dialogs: 2 is the track-info dialog around the inflated layout kept in
     * trackInfoView, and 3 is an indeterminate progress dialog whose cancel stops the lookup task.
     * Filling the views and starting work happen in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel interrupts the task and removes the dialog only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            getTrackInfoFor = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-shown action, and keeps the refresh item
     * only when needRefreshAction is set. A spinner requested earlier starts here, now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get the refresh action item so we can easily turn on and off the
        // progress indicator.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into the same holder again when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHolder);
    }

    /**
     * Cancels any running lookup and stops blinking; clearing audioService makes later callbacks
     * skip the service through their null checks.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        getTrackInfoFor = null;

        blinkTimer.stop();

        audioService = null;
        super.onDestroy();
    }

    /**
     * Stop, refresh, go-to-track, share and explicit repeat choices are handled here; shuffle
     * choices are applied but still passed to the superclass, as is anything unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio455086.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll is saved first so restoreScroll returns to this row once the expanded
                // list arrives.
                saveScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }

            // Share prefers the service's now-playing text whenever it has a track, even from
            // another list, adding the URI for remote items; otherwise it describes this list's
            // current row; with nothing at all it names the app.
            case R.id.share: {
                String nowPlaying = "";

                // Get info about the track that's currently playing
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        // The no_track placeholder is never shared as a title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currItem = audioService.getCurrentItem();
                    if ((currItem != null) && currItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }

                // Now share the whole deal
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Explicit repeat choices apply only with a playlist; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll and playback position are saved on every pause.
        saveScroll();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section and shows its heading, rule and text only when that field
     * is non-empty; for dialog 3 it starts the lookup for getTrackInfoFor. Both showDialog and the
     * restore of managed dialogs after recreation call this, so a lookup saved in getTrackInfoFor
     * starts again when the activity comes back.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        trackTitleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; ScrollView clamps scrollTo to the current content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                if (getTrackInfoFor != null) {
                    final AudioItem audioItem = getTrackInfoFor;
                    // Live streams use TrackInfoLoadTask on the URI, except a URI equal to
                    // lastBadHtml, which goes straight to an empty result.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            getTrackInfoFor = audioItem;
                            TrackInfoLoadTask liveTask = new TrackInfoLoadTask(new Audio455086_TrackInfoLookupListener(this, audioItem));
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, LookupResult.empty());
                        }
                    } else {
                        getTrackInfoFor = audioItem;
                        final Audio455086_TrackInfoCallback callback = new Audio455086_TrackInfoCallback(this, audioItem);

                        // Assets are opened through the AssetManager, prefixed with the playlist
                        // folder when one is set: folder music and uri a.mp3 open music/a.mp3.
                        // Other items go to ArtworkLoadTask by URI.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task state is cleared and a
                                // fallback runnable is posted instead of a result.
                                e.printStackTrace();

                                trackInfoTask = null;
                                getTrackInfoFor = null;
                                if (handler != null) {
                                    handler.post(new Audio455086_FallbackTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            ArtworkLoadTask artworkTask = new ArtworkLoadTask(callback);
                            trackInfoTask = artworkTask;
                            artworkTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With nothing to look up, lastBadHtml is cleared and the progress dialog is
                    // dismissed, telling the user that no track info could be had.
                    if (handler != null) {
                        lastBadHtml = null;
                        handler.post(new Audio455086_TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes each time the
     * menu is shown; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int shuffleCheckItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleCheck = shuffleMenu.findItem(shuffleCheckItem);
                if (shuffleCheck != null) {
                    shuffleCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatCheckItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatCheckItem = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatCheckItem = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatCheckItem = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                MenuItem repeatCheck = repeatMenu.findItem(repeatCheckItem);
                if (repeatCheck != null) {
                    repeatCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setAsWithPermission. On a grant the sound is set for
     * pendingPosition: codes 1 and 2 pass the values RingtoneManager uses for ringtone and
     * notification, while 3 passes TYPE_ALARM. Denial sets nothing, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsType(pendingPosition, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsType(pendingPosition, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsType(pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back from stopped, an expandable list is refreshed from the manager's status:
     * EXPANDED runs the expansion again and SAVED reloads the file with a 24-hour maximum age;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio455086_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions are ignored; any other row is played.
     */
    @Override
    public void onRowClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back; the track-info entry appears only
     * when the row has an item.
     */
    @Override
    public void onRowContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony, matching the check in setAsType.
        if (showRingtoneMenu && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // A downloadable track offers the cache action that its cache state allows.
        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
            // Without a bound cache service c is null, so the row offers both download entries.
            CacheItem c = (cacheService != null) ? cacheService.getItem(audioItem.uri) : null;
            if ((c != null) && (c.saved || (c.state == CacheItem.CacheState.DOWNLOADED))) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if ((c != null) && ((c.state == CacheItem.CacheState.QUEUED) || (c.state == CacheItem.CacheState.DOWNLOADING))) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the row position in the item id. An id of -1,
     * or a group not listed, goes to the superclass; listed groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Track info
                case 6: {
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), whose prepare step reads it
                            // to start the lookup.
                            getTrackInfoFor = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Share
                case 4: {
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String rowPlayingText = nowPlayingText(audioItem);
                                if (rowPlayingText.length() == 0) {
                                    rowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appIndex));
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, rowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Set as ringtone
                case 1: {
                    if (showRingtoneMenu) {
                        // Each set-as entry first needs system write-settings access; without it
                        // requestWriteSettings asks for it and resumes the request afterwards.
                        if (canWriteSettings()) {
                            setAsWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }

                // Set as notification sound
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                // Set as alarm sound
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean isPlayingMyPlaylist = (audioService != null)
                                    && playlist.isSameAs(audioService.getPlaylist());
                            // Pause and stop act only when the service holds this list and
                            // isCurrentIndex accepts the row.
                            if (isPlayingMyPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, Audio455086.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Stop
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean isPlayingMyPlaylist = (audioService != null)
                                    && playlist.isSameAs(audioService.getPlaylist());
                            if (isPlayingMyPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, Audio455086.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Restart from the beginning
                case 18: {
                    // Restart: when the row is current in the service, the service seeks to 0 and
                    // the cache's saved progress for the row's URI is reset; otherwise only that
                    // saved progress is reset, if the cache is bound. Rows redraw only when
                    // something changed.
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean isMyPlaylist = (audioService != null)
                                    && playlist.isSameAs(audioService.getPlaylist());
                            final boolean isMutable = isMyPlaylist && playlist.isCurrentIndex(position);

                            boolean didChange = false;
                            if (isMutable) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(position), 0);
                                }
                                didChange = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                                didChange = true;
                            }

                            if (didChange) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Download and play when done
                case 11: {
                    // Download and play: builds a PendingIntent that asks AudioService to play
                    // this row of this playlist, carrying a nested PendingIntent that loads the
                    // playlist file, and passes it to the cache download with autoplay on. With
                    // the cache bound it is called directly; otherwise a DOWNLOAD intent starts
                    // the cache service.
                    if ((playlist != null)) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            Playlist downloadPlaylist = playlist;
                            String title = audioItem.title;
                            PendingIntent pi = null;
                            // Each PendingIntent gets its own request code from IdGenerator;
                            // Android treats PendingIntents whose intents differ only in extras as
                            // one when the request codes match.
                            int requestCode = IdGenerator.next();

                            Intent autoIntent = new Intent("com.valvotia.mp3.audio.action.PLAY", null,
                                    Audio455086.this, AudioService.class);
                            autoIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", position);
                            autoIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                            if (downloadPlaylist != null) {
                                autoIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", downloadPlaylist.id);
                            }
                            autoIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio455086_PlaylistManager.actionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoIntent.putExtra("com.valvotia.mp3.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio455086_PlaylistManager.createLoadIntent(this,
                                    "Audio455086_playlist.json");
                            // FLAG_IMMUTABLE means the intent cannot be filled in or altered when
                            // the PendingIntent is sent.
                            PendingIntent ppi = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                            autoIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT", ppi);

                            pi = PendingIntent.getService(this,
                                    requestCode, autoIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }

                // Download only
                case 12: {
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Without a bound cache service the download is requested by intent
                            // with autoplay off.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancel download
                case 13: {
                    // Cancelling works only through a bound cache service; otherwise nothing
                    // happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Delete cached file
                case 19: {
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion uses the bound service when present and a DELETE intent
                            // otherwise.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the lookup item, lastBadHtml, the dialog fields, the description scroll and the menu
     * and refresh flags under the keys onCreate reads back. The scroll offset is read from the
     * live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getTrackInfoFor != null) {
            outState.putParcelable("GettingTrackInfo", getTrackInfoFor);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read the player mode preference
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service unless already bound or binding
        if (!serviceBound && !bindRequested) {
            // bindRequested stops a second bind while the first is still connecting; both flags
            // are reset in onStop.
            bindRequested = true;
            Context context = this;
            // The START intent with player type 0 is used here only to bind.
            Intent startService = new Intent("com.valvotia.mp3.audio.action.START", null,
                    context, AudioService.class);
            startService.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
            this.bindService(startService, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether the bind call succeeded.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated
        // onStart calls do not register it twice.
        if (audioReceiver == null) {
            // Set up the filter for the broadcast receiver to listen to changes
            // in the service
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

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Set up the filter for the broadcast receiver to listen to changes
            // that originate with the ringtone service
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Set up the filter for the broadcast receiver to listen for broadcasts
            // from the playlist manager
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed now with whatever service reference exists; the connection
        // callback refreshes them again.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already writing or expanding it, cancels
     * the cache sync, unbinds both services, unregisters all receivers, drops cached views and
     * stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is saving or expanding
        if (playlistExpandable && !Audio455086_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            // Unbinding also when only a bind was requested matches the earlier bindService call
            // even if the connection never arrived.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect from the broadcast receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A vibrant colour other than -1 also recolours the control bar; the foreground colour always
     * goes to applyAccentColor, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int foregroundColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            // Change the background color of the music controls to match the toolbar
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries for every row of the playlist on a background thread. For each row
     * with a cache entry it checks that saved and downloaded files still exist and that caching is
     * on, and resets entries whose file is gone; with the service connected it also starts queued
     * auto-downloads and mirrors playback state onto the current row. It returns whether anything
     * changed, so the main thread redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields through it.
         */
        Audio455086 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // The service and playlist are read once at the start, so a swap during the run is
            // seen only by the next sync.
            final AudioService audioService = owner.audioService;
            boolean didChange = false;
            final Playlist thisPlaylist = owner.playlist;
            // Without a playlist or a bound cache the task returns false.
            if ((thisPlaylist != null) && (owner.cacheService != null)) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The audio service is connected. If our current playlist
                    // matches the service's playlist, we'll be able to get some
                    // extra info from the service.
                    final boolean isMyPlaylist = thisPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, current is AudioItem.empty() and
                    // isCurrent compares each row with that.
                    final AudioItem current =
                            isMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = thisPlaylist.size();
                    // isCancelled is checked before each row, so a cancel stops the loop between
                    // rows.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = thisPlaylist.getItem(i);
                        if ((item != null)) {
                            String uri = item.uri;
                            final boolean isCurrent = item.matches(current);

                            // Unpin items whose cached file is missing and re-check
                            // downloaded items against their cached files
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A saved entry stays flagged only while caching is on and its
                                // non-empty file name points at an existing file; otherwise the
                                // flag is cleared.
                                if (cacheItem.saved) {
                                    boolean valid = keepCached &&
                                            (owner.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!valid) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        didChange = true;
                                    }
                                } else {
                                    // An unsaved DOWNLOADED entry is flagged as saved when its
                                    // file checks out and reset to NONE when not; both count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = keepCached && (owner.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (valid) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        didChange = true;
                                    }
                                }

                                // Start queued downloads and stop items that are
                                // no longer the current track
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live row starts
                                // downloading; a PLAYING or STREAMING row that is not the
                                // service's current item becomes STOPPED. Example: row 2 was
                                // PLAYING and the service moved to row 3, so row 2 is set to
                                // STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        owner.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isMyPlaylist || !isCurrent) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }

                            // Mirror the service's state on the current track
                            if (isMyPlaylist && isCurrent) {
                                // The current row mirrors the service: STREAMING or PLAYING while
                                // playing, PAUSED while paused; other service states leave it
                                // unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not connected
                    final int count = thisPlaylist.size();
                    // Without the service only the file checks run; playback states stay as they
                    // are.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = thisPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.saved) {
                                    boolean valid = keepCached && (owner.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!valid) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        didChange = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = keepCached && (owner.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists());
                                        if (valid) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return didChange;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws only when the sync changed something and was not
            // cancelled.
            boolean didChange = ((Boolean) result).booleanValue();
            if (!isCancelled() && didChange) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /** Starts a new CacheSyncTask in place of one still running, so the rows follow the cache and the player. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, since doInBackground reads it straight away.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Registered in onStart for the cache's status-change, downloaded and deleted broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A download or deletion changed a row's cache state, so the list is redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the resolved modes and sync it with the service; NOT_LOADED starts an
     * expansion; an ERROR carrying ERROR_EXPANDING stops the spinner; SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service with
                // the old list; a service without a list counts as holding this one.
                final boolean isMyPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Modes are resolved before the replacement, so the saved preferences, or the old
                // list's modes, carry over to the new object.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                final Playlist refreshedPlaylist = Audio455086_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList, so any pending auto-play compares
                    // against the service's updated list.
                    syncServicePlaylist(playlist);
                    refreshList();

                    applyShuffleIcon(resolveShuffleMode());
                    applyRepeatIcon(resolveRepeatMode());
                    // Only the LOADED path writes the playlist back; the EXPANDED path does not.
                    savePlaylist();

                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    // A paused service on this list keeps the time label steady.
                    if ((audioService != null) && isPlayingThisList() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isMyPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                final Playlist refreshedPlaylist = Audio455086_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    applyShuffleIcon(resolveShuffleMode());
                    applyRepeatIcon(resolveRepeatMode());

                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist was returned.
                stopRefreshing();
            } else if ("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.valvotia.mp3.Audio455086.PlaylistManager.broadcast.ERROR".equals(action)) {
                String reason = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }

                        default: {
                        }
                    }
                }
            }
        }
    }

    // The audio service might be playing something other than our activity's
    // playlist, so events are ignored unless they pertain to the current playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisList()) {
                // The service is playing something, but it isn't the current list
                return;
            }

            // After the per-state updates, STATE_CHANGED redraws the rows and restarts the cache
            // sync so row states follow playback.
            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown one makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing title and the pause button, zeroes the seek
                    // bar and time, and starts the time label blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing runs updateControls again, which restarts the progress loop, and
                    // keeps the time blinking.
                    case Playing: {
                        updateControls();
                        updatePlayPause(true);
                        startBlinking();
                        break;
                    }

                    // Pausing stops the blink timer.
                    case Paused: {
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    }

                    // Stopped finds the seek bar again if onStop cleared it, zeroes the time and
                    // blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPause(false);
                        startBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and label to the SEEK_POSITION extra, 0 if
                // it is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // becomes an empty title unless the current title is no_track, in which case the
                // new text is shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                /* Do nothing */
            } else if ("com.valvotia.mp3.broadcast.ERROR".equals(action)) {
                // ERROR shows the message as the title, and updateControls then leaves it in
                // place.
                String reason = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (reason != null) {
                    setTrackTitle(reason);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither action changes
     * anything in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* Do nothing */
            } else if ("com.valvotia.mp3.SetRingtoneService.ERROR".equals(action)) {
                /* Do nothing */
            }
        }
    }
}
