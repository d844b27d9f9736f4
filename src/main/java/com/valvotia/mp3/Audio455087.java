/*
 * Runs a music player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and shows their local broadcasts in the seek
 * bar, time labels, title and play/pause buttons. The playlist is built straight from resource
 * arrays. When those arrays are expandable, it is requested instead from
 * Audio455087_PlaylistManager with LOAD, EXPAND and SAVE intents, and the manager's result
 * broadcasts replace the playlist field and pass it to the service. onStart binds both services
 * and registers the receivers, and onStop saves, cancels the cache sync and releases them all.
 * Shuffle and repeat modes are kept in shared preferences.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio455087 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; its only use is
     * isParentReachable, which asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch colour from onToolbarSwatchReady, painted as the background of the
     * music_controls bar; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Text most recently given to setTrackTitle, kept even when the title view is missing. It is
     * saved and restored across recreation, and it is compared against the no_track string to
     * decide whether a service title may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once cacheConnection has connected, or when bindService returned true in onStart;
     * onStop only unbinds cacheConnection when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is referenced: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and then read by onPrepareDialog to
     * fill its sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info scroll view. It is saved while the dialog is showing, reset
     * to 0 for each new lookup, and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is non-null only while a lookup is
     * pending, and it is saved as "GettingTrackInfo" so that a recreated activity starts the
     * lookup again.
     */
    AudioItem pendingItem;
    /**
     * Background lookup started by onPrepareDialog(3). It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataLoader pendingTask;
    /**
     * Compared by isNewHtml against a live stream's URI: when they are equal, onPrepareDialog
     * skips the network lookup and posts ShowTrackInfoRunnable directly. It is volatile because it
     * may be written off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the playlist manager (LOAD/EXPAND/SAVE) rather than being
     * built directly from resources; it also gates onStop saving and the onRestart reload.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and the service are available. Both
     * onServiceConnected and refreshAdapter consume it, whichever of them sees both first.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until it is dismissed by OK or cancel. It is saved
     * with the instance state so that the dialog's contents can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameId, and the share actions
     * pass it to AppUtils.getAppName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Context action waiting on a permission (1 ringtone, 2 notification, 3 alarm) together with
     * the row it applies to; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * A single Toast is created lazily and reused, so each new shuffle or repeat message updates
     * the same toast instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyToolbarTheme replaces both tints from the theme or the swatch
     * text colour before the icons depend on them.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either one is set, which also releases a bind that never
     * connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase flag for the paused-time blink; each tick of blinkController flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from lookup callbacks run
     * their dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * played once, by whichever of onServiceConnected or refreshAdapter has both playlist and
     * service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binder and reconciles the service's playlist with this screen's
     * playlist before it honours any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference whose get() can yield null, which is why the code below
            // tests audioService before using it. updatePlaybackUi runs first so that the controls
            // show the service state before the playlist hand-over.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // When the service holds a non-empty playlist that isSameAs this one, the activity
            // adopts the service's object and gives it to the adapter, so the screen and the
            // service share one current index and playback state. A non-empty but different
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, gets the activity's list.
                    // setAutoPlay(false) keeps that hand-over from starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack index takes priority over autoPlayPending. Both are
                // cleared once used, so a later reconnection, for example after onStop and
                // onStart, does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Done last so that the shuffle and repeat icons reflect the modes the service can now
            // report when the preferences give nothing.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binder; the sync task it starts depends on audioCacheService
     * being set here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // switchTo and mergeAndDelete are called before startCacheSync, so the first sync pass
            // reads the cache entries after both calls.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio455087_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Alternates VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the label's layout space,
            // so the controls next to it do not shift while it blinks.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * One-second poll of the service position while playing. updatePlaybackUi starts it, and it
     * stops itself when the service no longer reports playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition reports -1 when there is no position; the label then reads 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling only while isPlaying ends the loop by itself after a pause or stop.
                // Without this check the poll would keep running for as long as the seek bar
                // exists.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item by wrapping a description in the listening_to string. A
     * null item yields that string with an empty argument.
     */
    private String describeItem(AudioItem audioItem) {
        String str2 = "";
        if (audioItem != null) {
            String str3 = audioItem.title;
            if (str3 != null && str3.length() > 0) {
                String str5 = audioItem.artist;
                String str6 = audioItem.album;
                String str7 = audioItem.year;
                boolean z2 = str5 != null && str5.length() > 0;
                boolean z3 = str6 != null && str6.length() > 0;
                boolean z = str7 != null && str7.length() > 0;
                // Adds a parenthesised suffix from whichever of artist, album and year are
                // non-empty, separated by ", ". For example, title "Song" with artist "Ann", no
                // album and year "1999" becomes "Song (Ann, 1999)", album "B" alone gives "Song
                // (B)", and with none of the three the title stays "Song".
                if (z2 || z3 || z) {
                    String str = str3 + " (";
                    if (z2) {
                        String str8 = str + str5;
                        if (z3) {
                            str8 = str8 + ", " + str6;
                        }
                        if (z) {
                            str = str8 + ", " + str7;
                        } else {
                            str = str8;
                        }
                    } else if (!z3) {
                        if (z) {
                            str = str + str7;
                        }
                    } else {
                        str = str + str6;
                        if (z) {
                            str = str + ", " + str7;
                        }
                    }
                    str3 = str + ")";
                }
                // Remote items get a space and their URI appended after the title part. When the
                // title is empty, the URI alone is used, with no suffix and no repeat of the URI.
                if (audioItem.isRemote()) {
                    if (str3.length() > 0) {
                        str3 = str3 + " ";
                    }
                    str2 = str3 + audioItem.uri;
                } else {
                    str2 = str3;
                }
            } else {
                String str4 = audioItem.uri;
                if (str4 != null && str4.length() > 0) {
                    str2 = audioItem.uri;
                }
            }
        }
        return getString(com.valvotia.mp3.R.string.listening_to, str2);
    }

    /**
     * Second stage of the set-as-sound flow. It records the action and row, and then either acts
     * at once if storage permission is held, or asks for it. A denied or cancelled request resets
     * both pending fields to -1.
     */
    private void requestStorageThenSet(int requestCode, int row) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = row;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held. When it
        // is not held, the result arrives later in onRequestPermissionsResult, which reads
        // pendingRequestArg for the row, so the fields must stay set until then.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(com.valvotia.mp3.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is -1 for the positive button and -2 for the negative one. Only OK
                        // goes on to the system permission request, reusing the stored request
                        // code so that onRequestPermissionsResult can map it back.
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio455087.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps menu action codes to the sound types setAsRingtone passes on: 1 becomes 1
        // (ringtone), 2 becomes 2 (notification) and 3 becomes 4 (alarm); the same mapping is
        // repeated in onRequestPermissionsResult.
        switch (requestCode) {
            case 1:
                setAsRingtone(row, 1);
                break;
            case 2:
                setAsRingtone(row, 2);
                break;
            case 3:
                setAsRingtone(row, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.valvotia.mp3.Audio455087.PlaylistManager.action.LOAD", null, this, Audio455087_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455087_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog(2) displays. Artist, album and year are set to empty
     * in both branches, so those sections are hidden for lookups made here.
     */
    private void fillTrackInfo(AudioItem audioItem, LookupResult lookupResult) {
        String info;
        // A result that is the same object as LookupResult.empty() is treated like null: only the
        // item title is used and the stream section is left empty.
        if (lookupResult != null && lookupResult != LookupResult.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the two are joined by a blank line; item "Station" and song "Tune"
            // give "Station", an empty line, then "Tune". The stats block lists online/offline
            // (status != 0 means online), listener counts, peak, maximum and bitrate, one per
            // line.
            this.trackInfoTitle = lookupResult.getSongTitle().length() > 0 ? audioItem.title + separator + separator + lookupResult.getSongTitle() : audioItem.title;
            info = new StringBuilder()
                    .append(getString(lookupResult.status != 0 ? com.valvotia.mp3.R.string.metadata_status_online
                    : com.valvotia.mp3.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.valvotia.mp3.R.string.metadata_current_listeners,
                    Integer.valueOf(lookupResult.currentListeners), Integer.valueOf(lookupResult.uniqueListeners))).append(separator)
                    .append(getString(com.valvotia.mp3.R.string.metadata_peak_listeners, Integer.valueOf(lookupResult.peakListeners)))
                    .append(separator)
                    .append(getString(com.valvotia.mp3.R.string.metadata_max_listeners, Integer.valueOf(lookupResult.maxListeners)))
                    .append(separator)
                    .append(getString(com.valvotia.mp3.R.string.metadata_bitrate, Integer.valueOf(lookupResult.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            info = "";
        }
        this.trackInfoShoutcast = info;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Completion path for a track lookup. Pending state is cleared at once so a state save from
     * now on no longer restarts the lookup, and the dialog swap is posted to the handler so it
     * runs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) dismisses the progress dialog and drops it, so the next
                    // showDialog(3) builds a fresh one; the scroll offset is reset so the new
                    // details open at the top.
                    removeDialog(3);
                    fillTrackInfo(audioItem, lookupResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon with the inactive tint, and SHUFFLE keeps the
     * current drawable with the active tint; any other value falls back to the plain inactive
     * look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(com.valvotia.mp3.R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(com.valvotia.mp3.R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveTint;
                break;
            case SHUFFLE:
                color = this.activeTint;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(com.valvotia.mp3.R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this screen's playlist and the service's playlist, updates the
     * icon, stores it as PLAYLIST_MODE and optionally shows a toast. Only SHUFFLE reorders
     * anything; switching to SEQUENTIAL only changes the mode field.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service playlist may be the same object as this.playlist, since onServiceConnected
        // can adopt it, so its mode is set again here as well.
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when its content differs from this.playlist, so
            // a playlist shared with the service is not shuffled a second time. With no activity
            // playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.isSameContent(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit() writes the preference synchronously, so getShuffleMode reads the new value
        // straight afterwards.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the active tint; unknown values get the
     * inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(com.valvotia.mp3.R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(com.valvotia.mp3.R.drawable.ic_repeat_black_24dp));
                color = this.inactiveTint;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(com.valvotia.mp3.R.drawable.ic_repeat_one_black_24dp));
                color = this.activeTint;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(com.valvotia.mp3.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, com.valvotia.mp3.R.attr.colorPrimary));
                color = this.activeTint;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(com.valvotia.mp3.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service and to this screen's playlist, redraws the icon and stores it
     * as REPEAT_MODE, so getRepeatMode and the options menu agree with what the service uses.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by which (-1 OK, -2
     * Cancel). Dismissal by back or outside touch reaches only the cancel listener, which must
     * clear the pending request itself.
     */
    private void showChoiceDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller says playing and the service is on this playlist;
     * otherwise play is shown. GONE (8) removes the hidden button from layout, so the two share
     * one slot.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean z2 = z && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.valvotia.mp3.R.id.play);
        }
        if (this.playButton != null) {
            if (z2) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.valvotia.mp3.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (z2) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for it exists on disk; CacheSyncTask uses it to check whether cached flags are still
     * backed by files.
     */
    private boolean hasAudioCacheFile(String str) {
        return this.audioCacheService != null && str != null && str.length() > 0 && new File(this.audioCacheService.getFilePath(str)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml, so only a new, non-null live stream URI
     * starts a network lookup.
     */
    private boolean isNewHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * First stage of the set-as-sound flow on devices where the app may not change system
     * settings. OK opens the system write-settings screen for this package with request code 50,
     * and onActivityResult continues into requestStorageThenSet.
     */
    private void requestWriteSettingsThenSet(int requestCode, int row) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = row;
        showChoiceDialog(getString(com.valvotia.mp3.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    case -1:
                        // The result of this activity returns to onActivityResult with request
                        // code 50, which checks canWriteSettings again rather than trusting the
                        // result code.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valvotia.mp3"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the current track position when it is the same playlist.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds this.playlist itself, only the playback state is
                // copied across. A service playlist that is not isSameAs the new one ends the
                // method without any hand-over, so unrelated playback is left alone.
                if (!servicePlaylist.isIdenticalTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Works out which row of the new playlist is playing. The service's own index
                    // is used when its item matches getCurrentItem; otherwise the current item is
                    // searched for in the new list by item and then by URI. For example, service
                    // index 3 whose item has moved to row 5 selects row 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // A null service playlist skips straight to the hand-over, so a new playlist given
                // to an idle service keeps its own current index.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass null when no toast is wanted, as the
     * menu mode changes do.
     */
    private void showToast(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(str);
            this.toast.show();
        }
    }

    /**
     * Sets the control colours. Given -1, the active tint is read from the toolbar_theme text
     * colour, if that theme exists. The inactive tint is then derived from the active one, and
     * shuffle and repeat start in it until their updaters colour them by mode.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, com.valvotia.mp3.R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                this.activeTint = color;
            }
        } else {
            this.activeTint = color;
        }
        // The inactive tint defaults to the active one and is only replaced when the toolbar theme
        // exists, so without that theme every control uses the same colour.
        this.inactiveTint = this.activeTint;
        int themeRes = ThemeUtils.resolveResourceId(this, com.valvotia.mp3.R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeRes), this.activeTint);
        }
        ImageView playView = (ImageView) findViewById(com.valvotia.mp3.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.valvotia.mp3.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.valvotia.mp3.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeTint);
        }
        TextView timeCurrent = (TextView) findViewById(com.valvotia.mp3.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }
        ImageView prevView = (ImageView) findViewById(com.valvotia.mp3.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.valvotia.mp3.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.valvotia.mp3.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.valvotia.mp3.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(com.valvotia.mp3.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }
    }

    /**
     * Starts SetRingtoneService for one row after checks run in this order: storage mounted, a
     * playlist present, a valid row, not a live stream, and, for ringtone type 1 only, a phone
     * radio. Each failure shows its own long toast and stops.
     */
    private void setAsRingtone(int row, int soundType) {
        if (!isExternalStorageWritable()) {
            Toast.makeText(this, getString(com.valvotia.mp3.R.string.unable_to_set_no_external_storage, describeSoundType(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, com.valvotia.mp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = this.playlist.isValidIndex(row) ? this.playlist.getItem(row) : null;
        if (audioItem == null) {
            Toast.makeText(this, com.valvotia.mp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, getString(com.valvotia.mp3.R.string.unable_to_set_live_stream, describeSoundType(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // A device without a phone radio can still set notification and alarm sounds; only type 1
        // (ringtone) is refused here.
        if (!hasPhoneService() && soundType == 1) {
            Toast.makeText(this, com.valvotia.mp3.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTotalTimeText(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(com.valvotia.mp3.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * Makes the service play one row. The playlist is handed over with TRACK_INDEX, and the
     * service is bound first if no connection has arrived. Nothing happens unless the adapter has
     * an item at that index and the service is known.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updatePlaybackUi take the title from the service's
            // now-playing text rather than keeping the old one.
            this.titleView = null;
            // Binding with the same play intent gives onServiceConnected a chance to refresh the
            // UI once the service answers; when already bound, the UI is refreshed straight away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.valvotia.mp3.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound types used here to display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value throws IllegalArgumentException; the callers in this class pass only
     * 1, 2 or 4.
     */
    private String describeSoundType(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = com.valvotia.mp3.R.string.ringtone;
                    break;
                case 2:
                    resId = com.valvotia.mp3.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = com.valvotia.mp3.R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the title view is missing, so it is saved and can be
     * restored once the view exists.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(com.valvotia.mp3.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(str);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The bare playlist installed first carries this screen's key, type, modes and
     * class name as id, and the refresh spinner stays up until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING comes back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvotia.mp3.Audio455087.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio455087_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455087/playlist_10";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Installed before the service is started, so the manager's current playlist already
        // carries this screen's key, id and modes when the EXPAND intent runs.
        Audio455087_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", com.valvotia.mp3.R.array.Audio455087_track_files);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", com.valvotia.mp3.R.array.Audio455087_track_titles);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.valvotia.mp3.R.array.Audio455087_track_descriptions);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.valvotia.mp3.R.array.Audio455087_track_types);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455087_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on the first call and swapping its
     * playlist after that. It then restores the saved scroll position and resolves any pending
     * autoplay request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.valvotia.mp3.R.layout.audio_list_row_audio455087));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Runs after the data is set, so the saved row index is applied to the new contents rather
        // than to the old ones.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Autoplay runs only if the service is stopped, or is paused on another playlist.
            // The requested track is consumed either way.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. This is a named file, separate from the
     * activity-private getPreferences(0) file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.valvotia.mp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode. Because loadRepeatMode falls back to OFF, the playlist and service
     * fallbacks below are only reached when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution for the shuffle mode: the stored preference, with SEQUENTIAL as its default,
     * and then the playlist, the service or SEQUENTIAL only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row index stored by saveListPosition, or to row 0 when none has been stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(0);
        if (sharedPreferences != null) {
            int i = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity-private preferences. It runs on pause and before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when the list is empty, and it is
            // stored as 0 so that restoreListPosition gets a valid position.
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar lazily because onStop clears the field, and then zeroes both the bar
     * and the elapsed label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.valvotia.mp3.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False when the service or the playlist is missing; otherwise the service's playlist must be
     * isSameAs this screen's. Playback UI and broadcasts are only acted on when this is true.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE (0) marks a device without a phone radio; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Only the "mounted" (MEDIA_MOUNTED) state counts as writable; read-only mounts fail.
     */
    private static boolean isExternalStorageWritable() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner. If the menu item does not exist yet,
     * startProgressWhenReady is set instead, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean z;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            z = false;
        } else {
            z = true;
        }
        this.startProgressWhenReady = z;
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the transport controls from the service. When the service plays this playlist with a
     * track, the bar gets the duration as its maximum, the current position and both time labels.
     * In every other case the controls are disabled and reset to "no track".
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(com.valvotia.mp3.R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The seek bar is found again on every call because onStop clears the field and the layout
        // may have changed.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(com.valvotia.mp3.R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second progress poll only while playing; a paused track keeps a
                // static position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags are acted on. The service is asked to seek only while it still plays
            // this playlist, but the elapsed label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // Not this playlist, or no service: the bar is disabled and reset, the blink is stopped,
        // and the rows are redrawn so that none still looks active.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(com.valvotia.mp3.R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.valvotia.mp3.Audio455087.PlaylistManager.action.SAVE", null, this, Audio455087_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455087_playlist.json");
        Audio455087_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored. A valid tap plays that
     * row through playTrack.
     */
    @Override
    public final void onRowClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onRowContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, com.valvotia.mp3.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.valvotia.mp3.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setAsRingtone makes
            // for type 1.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, com.valvotia.mp3.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, com.valvotia.mp3.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, com.valvotia.mp3.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, com.valvotia.mp3.R.string.audio_context_menu_share);
            }
            // A downloadable track offers the cache action that its cache state allows.
            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                CacheItem c = this.audioCacheService != null ? this.audioCacheService.getItem(item.uri) : null;
                if (c != null && (c.saved || c.state == CacheItem.CacheState.DOWNLOADED)) {
                    contextMenu.add(19, position, 0, com.valvotia.mp3.R.string.audio_context_menu_delete_download);
                } else if (c != null && (c.state == CacheItem.CacheState.QUEUED || c.state == CacheItem.CacheState.DOWNLOADING)) {
                    contextMenu.add(13, position, 0, com.valvotia.mp3.R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, position, 0, com.valvotia.mp3.R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, com.valvotia.mp3.R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.valvotia.mp3.R.string.Audio455087_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.valvotia.mp3.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now held and
     * an action is pending, the flow moves on to the storage-permission stage; otherwise the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    requestStorageThenSet(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport bar. Play hands this playlist to the service and plays its current
     * index. Pause and stop send service actions. Previous and next either drive the service or
     * only move the local selection. The shuffle and repeat icons cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == com.valvotia.mp3.R.id.play) {
            // Plays the playlist's current index, or index 0 when there is no playlist. Nothing
            // happens until the service has connected.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.valvotia.mp3.R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == com.valvotia.mp3.R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == com.valvotia.mp3.R.id.prev) {
            // When the service is on another playlist or is absent, previous and next only move
            // this playlist's current index and redraw the rows; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.valvotia.mp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == com.valvotia.mp3.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.valvotia.mp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == com.valvotia.mp3.R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.valvotia.mp3.R.string.audio_shuffle_is_on));
                return;
            }
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.valvotia.mp3.R.string.audio_shuffle_is_off));
        } else if (id == com.valvotia.mp3.R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.valvotia.mp3.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.valvotia.mp3.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(com.valvotia.mp3.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes row context actions: the group id picks the action and the item id is the row index
     * that onRowContextMenu stored.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Item id -1 marks a menu entry not tied to a row; it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the row's item becomes pendingItem and showDialog(3) opens the progress
        // dialog, whose onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each set-as-sound action first needs the write-settings grant and then storage
            // permission. Without the grant, the flow goes through the settings screen and
            // onActivityResult before requestStorageThenSet.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            // Shares the row's describeItem text as plain text. An empty description falls back to
            // listening_to with the app name; a missing playlist or item only shows an error
            // toast.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeItem = describeItem(item);
                            String text = describeItem.length() == 0
                                    ? getString(com.valvotia.mp3.R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : describeItem;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, com.valvotia.mp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.valvotia.mp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play. A PendingIntent that will play this row, carrying its playlist
            // id, manager prefix, title and a nested reload intent, is handed to the cache
            // service, to be used once the download finishes.
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist playlist2 = this.playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.valvotia.mp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX", Audio455087_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvotia.mp3.extra.TITLE", title);
                        }
                        Intent createLoadIntent = Audio455087_PlaylistManager.createLoadIntent(this, "Audio455087_playlist.json");
                        // Each PendingIntent gets its own IdGenerator request code. PendingIntents
                        // that differ only in extras count as the same one, so sharing a code
                        // could reuse another item's play intent.
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), createLoadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes by a DOWNLOAD intent with AUTOPLAY true and the
                            // play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.valvotia.mp3.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of a non-live, downloadable row: a direct call when the cache service
            // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.source.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", item3.uri);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadSimple(item3.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        this.audioCacheService.cancelDownload(item4.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu left open on another row cannot pause unrelated
            // playback.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind. For the row now playing, the service seeks to 0 and the cached progress is
            // reset. For any other row, only the cached progress is reset, which needs the cache
            // service. The rows are redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached download, either directly or by a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", item5.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCached(item5.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every group handled above returns true, even
            // when its conditions stopped it from acting.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen. It inflates the music controls, wires the buttons and the list, and
     * restores saved dialog and refresh state. It then takes the playlist from resources or from
     * the playlist manager, and applies the theme tints.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.valvotia.mp3.R.string.Audio455087_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(com.valvotia.mp3.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.valvotia.mp3.R.layout.music_controls);
            // NO_ID (-1) leaves the inflated layout with the id it declares itself, rather than
            // replacing it. If inflation yields nothing, the stub is hidden with GONE (8).
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.valvotia.mp3.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.valvotia.mp3.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(com.valvotia.mp3.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(com.valvotia.mp3.R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(com.valvotia.mp3.R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(com.valvotia.mp3.R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The buttons and the list are looked up only after the stub is inflated, because they
        // live inside the inflated controls.
        this.recyclerView = (RecyclerView) findViewById(com.valvotia.mp3.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only set while still -1, so the value is computed once per instance.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. A saved pendingItem counts as track info being
        // shown, so the playlist load below asks for a maximum age of 0 rather than the one-day
        // value.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // The autoplay request is read on every creation, including recreation, and the two
        // autoplay consumers reset it after use.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading, the playlist is fetched from its JSON file when
        // the arrays are expandable, and otherwise built directly from the track arrays. A load
        // already in progress will answer through PlaylistManagerReceiver.
        if (!Audio455087_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.valvotia.mp3.R.array.Audio455087_track_types, com.valvotia.mp3.R.array.Audio455087_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age of 86400000 for a normal start; 0 while track-info state is being
                // shown or restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable arrays are turned into a playlist right here with the stored
                // modes. refreshAdapter's autoplay part waits for the service, so
                // onServiceConnected handles that case if the service is not bound yet.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio455087/playlist_10";
                Playlist.Builder resourceBuilder = builder.withTracks(this, com.valvotia.mp3.R.array.Audio455087_track_files,
                        com.valvotia.mp3.R.array.Audio455087_track_titles,
                        com.valvotia.mp3.R.array.Audio455087_track_descriptions,
                        com.valvotia.mp3.R.array.Audio455087_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // During a load already running, the expandable flags are only recomputed on a fresh
            // start; after recreation they come from the bundle. The spinner is shown again if an
            // expansion is under way.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.valvotia.mp3.R.array.Audio455087_track_types, com.valvotia.mp3.R.array.Audio455087_track_files);
            }
            if (Audio455087_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control music volume
        // on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.valvotia.mp3.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives tints from the toolbar theme; onToolbarSwatchReady calls this again with the
        // swatch text colour when it arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info sheet and 3 the indeterminate "getting track
     * info" progress. onPrepareDialog fills and starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.valvotia.mp3.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later state save no
                        // longer records the sheet as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.valvotia.mp3.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item, so
                // showTrackInfo is not reached for it and a state save does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
     * Builds the options menu. Share is shown as an always-visible action (2,
     * SHOW_AS_ACTION_ALWAYS) with the share icon, or removed. The refresh item is kept only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.valvotia.mp3.R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(com.valvotia.mp3.R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
                if (findItem != null) {
                    findItem.setShowAsAction(2);
                    findItem.setIcon(com.valvotia.mp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.valvotia.mp3.R.id.share);
        }
        // The refresh item is remembered so showRefreshAction and hideRefreshAction can expand and
        // collapse it, and a spinner requested before the menu existed is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.valvotia.mp3.R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.valvotia.mp3.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.valvotia.mp3.R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and stops the blink before destruction, so neither calls back
     * into a destroyed activity's views.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkController.stop();
        super.onDestroy();
    }

    /**
     * Options menu actions: refresh, repeat and shuffle modes, stop, and share. Repeat choices
     * need a playlist; without one they fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.valvotia.mp3.R.id.goto_current_track:
                Toast.makeText(this, com.valvotia.mp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.valvotia.mp3.R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.valvotia.mp3.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.valvotia.mp3.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.valvotia.mp3.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text follows the service when it has a track. It uses listening_to with the
            // now-playing text, unless that is empty or reads no_track, and adds a space and the
            // URI for remote items. Without a service track it uses describeItem of the playlist's
            // current row, and otherwise the app-name fallback.
            case com.valvotia.mp3.R.id.share:
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(com.valvotia.mp3.R.string.no_track))) {
                        str = getString(com.valvotia.mp3.R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = describeItem(this.playlist.getCurrentItem());
                }
                String text = str.length() == 0
                        ? getString(com.valvotia.mp3.R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : str;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            case com.valvotia.mp3.R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.valvotia.mp3.R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.valvotia.mp3.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause, so restoreListPosition has a recent value after
     * recreation or a refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills dialog 2 with the stored track fields, or starts the lookup behind dialog 3 when it is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below (artist, album, year, stream stats, description) has a heading, a
            // divider line and a text view that are shown together when the field is non-empty and
            // removed with GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(com.valvotia.mp3.R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(com.valvotia.mp3.R.string.track_has_no_title));
                }
                View findViewById = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(com.valvotia.mp3.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(com.valvotia.mp3.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(0);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(8);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(com.valvotia.mp3.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(0);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(8);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(com.valvotia.mp3.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(0);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(8);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(com.valvotia.mp3.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(0);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out; scrolling right away would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.valvotia.mp3.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(8);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup for pendingItem. A live stream uses TrackInfoLoadTask on its URI,
            // or shows the sheet directly when the URI equals lastBadHtml. Assets are read from an
            // asset file descriptor, and anything else goes to ArtworkLoadTask with its URI.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // Only a new live URI triggers the network lookup; a repeat of lastBadHtml
                    // goes straight to ShowTrackInfoRunnable.
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackInfoLoadTask trackInfoLoadTask = new TrackInfoLoadTask(
                                new Audio455087_TrackInfoLookupListener(this, audioItem));
                        this.pendingTask = trackInfoLoadTask;
                        trackInfoLoadTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoLoadedCallback fileCallback = new TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
                    this.pendingTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder: folder "music" and URI "a.mp3"
                        // open "music/a.mp3", while a null or empty folder opens "a.mp3" as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new ShowTrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }
                ArtworkLoadTask mediaMetadataTask = new ArtworkLoadTask(fileCallback);
                this.pendingTask = mediaMetadataTask;
                mediaMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, removal of the progress dialog is posted so that it happens
            // after showDialog(3) has finished preparing it.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.valvotia.mp3.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.valvotia.mp3.R.id.shuffle_mode_off
                        : com.valvotia.mp3.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.valvotia.mp3.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = com.valvotia.mp3.R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = com.valvotia.mp3.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.valvotia.mp3.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStorageThenSet. A grant (0) sets the pending row
     * as ringtone (1), notification (2) or alarm (4). The pending fields are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * When returning to an expandable playlist, an EXPANDED status starts another expansion and a
     * SAVED status reloads the saved file with a maximum age of 86400000.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio455087_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is saved only while a lookup is
     * running, so a recreated activity restarts it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the sheet is open; otherwise
        // the last stored offset is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.valvotia.mp3.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent and binds AudioCacheService, registers local
     * receivers for player, cache, ringtone and playlist broadcasts, and redraws the controls.
     * onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerMode(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.valvotia.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The bindService result is stored, so a failed bind leaves cacheBound false and
            // onStop does not unbind a connection that never existed.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop nulls them
        // after unregistering, so each start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters
     * every receiver, drops cached views and hides the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save already in progress is not started twice.
        if (this.playlistExpandable && !Audio455087_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding when only bindRequested is set still releases a bind whose connection never
        // arrived; both flags are reset so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so that the next setTrackTitle and updatePlaybackUi look the views up again.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 keeps the current bar background; the text colour always goes on to
     * applyToolbarTheme, where -1 again means using the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.valvotia.mp3.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.valvotia.mp3.R.layout.audio_main);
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
     * Applies playlist manager results. A loaded or expanded playlist replaces this.playlist,
     * keeps the user's stored modes, and is handed to the service. A missing saved playlist starts
     * an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before this.playlist is replaced. The service is re-pointed only when it has
            // no playlist or is still on the old one, and a missing service also blocks it, which
            // keeps audioService non-null in the attach step below.
            boolean attachToService = true;
            if ("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // Modes are read before the swap, so the stored preferences win over whatever
                // modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio455087_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved again with the modes just applied.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved playlist: it is rebuilt from the resource arrays.
            if ("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The expanded playlist is applied like a loaded one, without the save (the expand
            // intent already asked for one), and the refresh spinner is then hidden.
            if ("com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio455087_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only an ERROR broadcast reaches this; an ERROR_EXPANDING status hides the spinner,
            // and other statuses are ignored.
            if (!"com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvotia.mp3.Audio455087.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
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
     * Mirrors player broadcasts in the controls: state changes, position updates, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls do not show that playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Each playback state sets the buttons, blink and title. Afterwards the rows are
            // redrawn and a cache sync is started, so row states follow the player.
            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(com.valvotia.mp3.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            // The broadcast position goes straight to the bar and the elapsed label, with 0 when
            // the extra is missing.
            if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text shows no_track. While stopped with a real title already shown, new text
            // blanks the title rather than showing a stale track.
            if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.valvotia.mp3.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.valvotia.mp3.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts change the title here, to the error message when one is given;
            // TRACK_CHANGED is left as it is.
            if (!"com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvotia.mp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Starts a new CacheSyncTask in place of one still running, so the rows follow the cache and the player.
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // The activity reference is set before execute, because doInBackground reads the playlist
        // and services through it.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reference to the screen whose playlist and services the task reads; set by
         * startCacheSync before the task runs.
         */
        Audio455087 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // isCurrent only matters together with playingThisPlaylist; when the service
                    // is on another playlist, an empty item stands in for the current one.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Only rows the cache service already tracks have their flags and
                            // states reconciled; untracked rows can still be marked as current
                            // further down.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A saved entry loses its flag when caching is off or its file is
                                // gone, so a row never claims a download that cannot be played
                                // from disk.
                                if (cacheItem.saved) {
                                    if (!(keepCached && activity.hasAudioCacheFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.hasAudioCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued, downloadable, non-live item is
                                // sent for download. A PLAYING or STREAMING entry that is no
                                // longer the service's current item becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while it plays, and PAUSED while paused. A stopped service
                            // leaves the row unchanged and does not count as a change.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (keepCached && activity.hasAudioCacheFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.hasAudioCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The redraw runs on the UI thread only when something changed and the task was not
         * cancelled; a cancelled task leaves the redraw to the task that replaced it.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
