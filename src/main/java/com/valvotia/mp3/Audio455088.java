/*
 * Shows the tracks of one playlist in a RecyclerView, with play, pause, previous, next, seek,
 * shuffle and repeat controls above them. Playback runs in a bound AudioService, download and
 * cache state comes from a bound AudioCacheService, and results return as local broadcasts to
 * inner receivers, so most UI updates run inside those receivers. The playlist is built at once
 * from resource arrays, or is loaded and expanded by Audio455088_PlaylistManager, which hands its
 * result back through a static current playlist plus a broadcast. onStart binds both services and
 * registers the receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters, so each pair must stay in step. Setting a ringtone, notification or alarm sound
 * passes through the WRITE_SETTINGS screen and the storage permission, with the request parked in
 * two pending fields between the asynchronous callbacks.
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
 * Displays a scrollable list of tracks with controls to select, play, pause and stop them.
 */
public class Audio455088 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    /**
     * Name of the SharedPreferences file that getPreferencesForState opens for the saved shuffle
     * and repeat modes. It is a named file, unlike the scroll index, which goes to the activity's
     * own getPreferences store.
     */
    private static final String STATE_PREFERENCES = "com.valvotia.mp3.AudioActivity";
    /**
     * Key of the list scroll position that saveListScroll writes and restoreListScroll reads in
     * the getPreferences store.
     */
    private static final String STATE_SCROLL_INDEX = "listIndex";
    /**
     * Both mode keys store an enum's name(); the loaders turn it back with valueOf, which throws
     * for a string that names no constant.
     */
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * When the cache service connects it is switched to AUDIO_CACHE_FILE, and then the records in
     * CACHE_CACHE_FILE are merged into it and that file is deleted.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_CACHE_FILE = "Audio455088_cache.dat";
    /**
     * Playlist file name that the playlist manager saves to, loads from and saves again after
     * expanding; it also goes into the load PendingIntent built for download-and-play.
     */
    private static final String PLAYLIST_FILE = "Audio455088_playlist.json";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the codes 1 to 3 that requestRingtonePermission uses for runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean enabledByDefault = true;
    /**
     * Static helper that isParentReachable queries to decide whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker sPlaylistHelper = new AndromoActivity.ParentChecker();
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog and onPrepareDialog fills it on
     * every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A value of -1 means not yet looked up. onCreate fills it from AppUtils.getAppNameId, and it
     * is used to get the app name for the fallback share text.
     */
    int listenerIconId = -1;

    // Intent keys
    static final String AUDIO_FOLDER = "com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Extra keys of the intent that setRingtoneFromItem sends to SetRingtoneService: the
     * parcelable item, the playlist folder and the RingtoneManager type.
     */
    private static final String AUDIO_ITEM = "com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_TYPE = "com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Set when the playback service connects and cleared in onDestroy. Most code checks it for
     * null, because broadcasts and clicks can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound;
    /**
     * Connection to the playback service. On connect it refreshes the controls, reconciles this
     * activity's playlist with the service's playlist, and then runs any pending auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwraps the service from the binder's reference; the result can be null, which is
            // why later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that position and duration can be read, the seek bar, times, title and
            // play/pause buttons are brought up to date.
            updateSeekBarAndTimes();
            // If the service is paused on this playlist, the current time starts blinking so the
            // paused state stays visible after the activity reconnects.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation happens only when both sides exist. If the service already holds a
            // non-empty playlist that isSameAs this one, the service's instance is adopted so both
            // share the current index and state. If the service holds none, this playlist is
            // handed over without auto play. If it plays a different playlist, that playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance, rather than pushing this one, keeps the
                    // track the service is on selected in the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the playlist the service is already using
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service gets this playlist with auto play off, so binding never starts
                    // playback by itself; only the pending auto play below does.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent's AutoPlayTrack extra wins over the
                // generic pending flag, which starts at track 0. Both are cleared so the auto play
                // happens only once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn last, because adopting or handing over a playlist may have
            // changed which modes apply.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;

    /**
     * Flags that gate the context menu entries and the share action; they are also checked again
     * when a context item is selected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the progress action once the menu is built. It is saved across
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh action. It is true when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when the cache service connects. Callers fall back to starting the service with an
     * intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection to the cache service. On connect it selects the cache file, merges the older file
     * into it, and then starts a CacheSyncTask so the rows show current download states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // switchTo must come before mergeAndDelete, so the older records are merged into
            // AUDIO_CACHE_FILE rather than into whatever file was active before.
            audioCacheService.switchTo(AUDIO_CACHE_FILE);
            audioCacheService.mergeAndDelete(CACHE_CACHE_FILE);
            // The sync runs after the merge, so it checks the merged records.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    /**
     * Ringtone request parked while a permission dialog or the settings screen is open, because
     * the answer comes back in a later callback. A value of -1 means nothing is pending, and every
     * final outcome, granted or refused, resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * The receivers are registered on this manager in onStart and unregistered in onStop; a null
     * receiver field means it is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One toast reused by showToast, so rapid mode taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Flipped on each blink tick; while it is false the next tick hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved in onSaveInstanceState and re-applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Track info text set by showTrackInfo or restored from the saved state, and read by
     * onPrepareDialog; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTitleText. It is compared against the no_track string to decide
     * whether a new title may overwrite it, and it is saved so the title survives recreation.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * accentColorOff is the full colour for the active controls; applyThemeColors replaces it from
     * the theme or the toolbar swatch.
     */
    private int accentColorOff = 0xdfffffff; // Light colors default
    /**
     * accentColor is the dimmed colour that applyThemeColors derives from accentColorOff; the
     * shuffle and repeat indicators use it when their mode is off.
     */
    private int accentColor = accentColorOff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Item whose information is being fetched. It is non-null while the progress dialog is
     * waiting, and it is saved as a parcelable so a recreated activity can resume the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current background reconciliation. startCacheSync cancels it before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataLoader trackInfoTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Handler created on the thread that constructs the activity, the main thread, so runnables
     * posted from lookup callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Playlist shown by the list. It is replaced when the playlist manager broadcasts a load or
     * expansion, and it may be the very instance the service plays after the connection adopts it.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the
     * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Generic request to play track 0 once the playlist and the service are both ready;
     * autoPlayTrackIndex takes priority over it.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded at creation.
     */
    private int lastDisplayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed by
     * the service connection or by refreshPlaylistAdapter, whichever gets there first with both a
     * playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Stream URI whose information lookup last failed; isNewBadHtml compares against it. It is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The timer runs this runnable repeatedly to alternate the current time between visible and
     * hidden while playback is paused. Starting from blinkVisible false, the first tick hides the
     * text and the next shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so until some time text
            // has been set there is nothing to blink.
            if (currentTimeView == null) {
                return;
            }
            // The value set here is overwritten by the branch below; the branch alone decides the
            // visibility.
            int visibility = View.VISIBLE;
            if (blinkVisible) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.INVISIBLE;
            }
            currentTimeView.setVisibility(visibility);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Moves the seek bar and the current time once a second. It reposts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop and is restarted by
     * updateSeekBarAndTimes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The activity can be unbound or stopped between posts; onStop nulls seekBar, which
            // ends the loop.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentMs = audioService.getPosition();
            // A position of -1 means the service has none; the bar gets -1, which the SeekBar
            // clamps to its minimum, and the text shows 0:00. For 65000 ms the time text comes
            // from TimeFormatter.format(65000).
            if (currentMs != -1) {
                seekBar.setProgress(currentMs);
                setCurrentTimeText(TimeFormatter.format(currentMs));
            } else {
                seekBar.setProgress(currentMs);
                setCurrentTimeText("0:00");
            }
            // No repost when not playing, so a paused track does not keep a runnable cycling every
            // second.
            if (audioService.isPlaying()) { // Playing
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only for a non-null URI that differs from the last failed one; a null URI gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text for an item. With title "Song", album "A", year "1999" and artist
     * value "X" the inner text is "Song (A, 1999, X)"; a remote item then gets " " plus its URI
     * appended. Without a title the URI alone is used, and the result is always passed through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            final String title = item.title;
            // The parenthesised details are added only when the title is non-empty; an untitled
            // item falls to the URI branch.
            if (title != null && title.length() > 0) {
                result = title;
                // Append the extra item details in parentheses
                final String album = item.album;
                final String year = item.year;
                final String bitrate = item.artist;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                final boolean hasBitrate = bitrate != null && bitrate.length() > 0;

                // Each present detail follows the first one with ", ". With only a year "1999" and
                // the artist value "X" the suffix is " (1999, X)"; with none of the three no
                // parentheses are added.
                if (hasAlbum || hasYear || hasBitrate) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                        if (hasBitrate) {
                            result += ", " + bitrate;
                        }
                    } else if (hasYear) {
                        result += year;
                        if (hasBitrate) {
                            result += ", " + bitrate;
                        }
                    } else if (hasBitrate) {
                        result += bitrate;
                    }
                    result += ")";
                }

                // Remote items carry their URI so the shared text contains a playable link.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // With no title the URI stands in, and stays empty when the URI is null or empty.
                final String name = item.uri;
                if (name != null && name.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The inner text goes into the listening_to string resource as its format argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a sound: it needs the storage permission. The request code given to
     * Android is the ringtone type 1, 2 or 3, so onRequestPermissionsResult knows which sound to
     * set. With the permission already granted it maps 1, 2 and 3 to the RingtoneManager ringtone,
     * notification and alarm types and sets it straight away.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        // Check if the permission has been granted...
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // If the permission hasn't been granted then should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Android asks for a rationale after an earlier refusal; the dialog's OK button
                // then makes the actual request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests the permission with the pending type as request
                                    // code. The Cancel button shares this listener through
                                    // showPermissionDialog, so it lands in the clearing branch
                                    // below.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the missing permission...
                                        ActivityCompat.requestPermissions(Audio455088.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or an outside tap also drops the pending
                            // request, so no stale index is used later.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission...
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Have the necessary permissions so just set the ringtone...
            switch (ringtoneType) {
                // The type codes 1, 2 and 3 are the same as the context menu groups and the
                // permission request codes.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path, because no callback will come back for it.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Returns true when there is no TelephonyManager, or when the device reports any phone type
     * other than PHONE_TYPE_NONE. It gates the ringtone menu entry and the ringtone case of
     * setRingtoneFromItem.
     */
    private boolean isPhoneIdle() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On API 23 and later the app needs an explicit grant to modify system settings; earlier
     * versions have no runtime check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * First step of setting a sound when system settings are not yet writable. It parks the
     * request, explains through a dialog, and on OK opens the system screen for this package;
     * onActivityResult then continues with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        // The same listener serves OK and Cancel and tells them apart by the button id.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result comes back through onActivityResult()
                                final Intent permissionIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI takes the settings screen straight to this app's
                                // entry.
                                permissionIntent.setData(
                                        Uri.parse("package:com.valvotia.mp3"));
                                startActivityForResult(permissionIntent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the control colours. A newColor of -1 means take the text colour of the toolbar theme;
     * any other value is used as given. The dimmed accentColor is then derived from that colour,
     * so each call recomputes both colours.
     */
    private void applyThemeColors(final int newColor) {
        // When the toolbar theme attribute resolves to 0, accentColorOff keeps its previous value,
        // which on the first call is the light default.
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColorOff = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            accentColorOff = newColor;
        }
        // accentColor starts equal to accentColorOff and is dimmed only when the toolbar theme
        // resolves.
        accentColor = accentColorOff;
        // The theme is resolved again to derive the inactive shade from the colour chosen above.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId),
                    accentColorOff);
        }

        // Update the controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Each view is null-checked, because the controls come from a ViewStub that may not have
        // inflated.
        if (imageView != null) {
            imageView.setColorFilter(accentColorOff, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColorOff, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColorOff);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColorOff);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColorOff, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColorOff, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the dimmed colour as a base; updateShuffleIndicator and
        // updateRepeatIndicator recolour them to match the mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColorOff);
        }
    }

    /**
     * Final step of setting a sound, after both permissions. Storage must be mounted, the playlist
     * and index valid, and the item not a live stream; a ringtone also requires isPhoneIdle. It
     * then hands item, folder and type to SetRingtoneService, which reports back through
     * broadcasts that SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
        // ringtoneTypeName throws for anything but the three RingtoneManager types; every caller
        // here passes one of those.
        if (!isExternalStorageMounted()) {
            final String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Without a playlist, or with an index outside it, the user gets an error toast instead of
        // a service call.
        if (playlist != null) {
            AudioItem item = null;
            // The index is checked before getItem, because it can come from a parked request made
            // before the playlist was replaced.
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                // A live stream has no fixed file to copy, so it is refused with a toast naming
                // the sound type.
                if (item.source.isLiveStream()) {
                    final String name = ringtoneTypeName(ringtoneType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, name),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only the ringtone type is blocked here; notification and alarm sounds go
                    // through whatever isPhoneIdle returns.
                    if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder travels with the item, so the service can resolve relative asset
                    // paths the way the track info lookup does.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(AUDIO_ITEM, item);
                    intent.putExtra(AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(RINGTONE_TYPE, ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * MEDIA_MOUNTED means the shared storage is present and writable, which writing a sound file
     * needs.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts.
     */
    private String ringtoneTypeName(final int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            // Any other value throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    /**
     * Row tap plays the tapped track through playTrackAt.
     */
    @Override
    public void onRowClick(int index) {
        // A negative index such as RecyclerView.NO_POSITION, which is -1, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row index and its group id
     * selects the action in onContextItemSelected, so the group numbers in both methods must stay
     * the same.
     */
    @Override
    public void onRowContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // A null item still gets the ringtone, notification, alarm and share entries, under a
        // generic header, but no track info entry.
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs isPhoneIdle, the same check that setRingtoneFromItem makes
        // before setting a ringtone.
        if (showRingtoneMenu && isPhoneIdle()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Download entries, by the track's cache state; the groups match onContextItemSelected.
        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            // Without a bound cache service the state reads as NONE, so the two download entries
            // are offered.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : null;
            CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
            // A saved copy or a DOWNLOADED state offers delete; QUEUED or DOWNLOADING offers
            // cancel; any other state offers download-and-play and download-only.
            if ((cacheItem != null && cacheItem.saved) || state == CacheItem.CacheState.DOWNLOADED) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455088_activity_title);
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
     * Class names of the parent activities, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker, with the key "material", whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return sPlaylistHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fills the track info fields and shows the info dialog. It can be called from lookup
     * callbacks, so the task state is cleared at once and the view work is posted to the
     * main-thread handler. The progress dialog is removed first so its next show builds a fresh
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final LookupResult info) {
        // The lookup is finished, so nothing remains to cancel or to restore after recreation.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The handler field is final and set at construction, so this guard does not return in
        // practice.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast = "";
                String line = System.getProperty("line.separator");
                // LookupResult.empty() is compared by reference, so only that shared empty
                // instance counts as no stream data here.
                if (info != null && info != LookupResult.empty()) {
                    trackInfoTitle = item.title;
                    // A stream's current song goes two line separators below the item title; with
                    // title "Station" and song "Tune" the text is "Station", a blank line, then
                    // "Tune".
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + line + line + info.getSongTitle();
                    }
                    // A non-zero status reads as online, and zero as offline.
                    String statusLine =
                            getString(info.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                    String listeners =
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners);
                    String peakListeners =
                            getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                    // The stream block is five lines: status, current and unique listeners, peak,
                    // maximum and bitrate.
                    shoutcast = statusLine + line + listeners + line + peakListeners + line +
                            maxListeners + line + bitrate;
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are set empty, so onPrepareDialog collapses those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New content opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Recolours the shuffle button for a mode. SEQUENTIAL, and any mode without its own case
     * through the default label, resets the shuffle icon with the dimmed colour; SHUFFLE keeps the
     * current drawable and uses the full colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        // The default label sits before SEQUENTIAL and falls through into it, so an unmatched mode
        // is drawn as sequential.
        switch (mode) {
            default:
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            // Only the colour changes for SHUFFLE; the drawable set by the sequential case stays.
            case SHUFFLE:
                color = accentColorOff;
                break;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, saves the mode name in the state preferences, and shows an optional toast; a null
     * or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may play a different instance, or a different playlist, so it is updated
        // separately from this one.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when this activity has no playlist, or
            // when their content differs. A service playlist with the same content as the one just
            // shuffled is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    currentPlaylist.shuffle();
                } else if (!currentPlaylist.isSameContent(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is saved by name; getShuffleModeOrDefault reads it back before any playlist
        // value.
        SharedPreferences prefs = getPreferencesForState();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Recolours and re-icons the repeat button. OFF uses the plain repeat icon, dimmed; ONE_TRACK
     * uses the repeat-one icon in full colour; ALL_TRACKS uses the plain icon in full colour. The
     * colour filter set after the switch decides the final colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        // The default label falls through into OFF, so an unmatched mode is drawn as off.
        switch (mode) {
            default:
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            // The repeat-one icon is the only visual difference between one track and all tracks
            // apart from the colour.
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColorOff;
                break;
            // This filter is replaced by the final setColorFilter after the switch.
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColorOff;
                break;
        }
        // One filter call sets the colour chosen by the branch above.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service first, so playback follows it at once, then to this
     * playlist. It redraws the indicator, saves the mode name and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode even when it plays another playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The name is saved so getRepeatModeOrDefault restores it on the next launch.
        SharedPreferences prefs = getPreferencesForState();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators are redrawn from getShuffleModeOrDefault and getRepeatModeOrDefault, so they
     * follow the saved preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * parked, the flow moves on to the storage permission step; if not, the parked request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // canWriteSettings is checked again, because resultCode does not say whether
                // access was granted on that screen.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    // The user came back without granting, so the index is not kept for a later
                    // unrelated result.
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // Every result, including other request codes, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is handled by the superclass only.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop go to the service as
     * started-service intents. Previous and next drive the service only when it plays this
     * playlist, and otherwise move the list selection locally. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int funcId = v.getId();
        if (funcId == R.id.play) {
            // Without a bound service Play does nothing, because the play action name comes from
            // the service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Playback starts from the playlist's current index, or 0 when there is no
                // playlist.
                final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                // The intent targets the service's own class with its play action, so it goes to
                // the instance that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
                intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (funcId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (funcId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (funcId == R.id.prev) {
            // When the service plays this playlist, previous goes to the service so the audio
            // moves too.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                // Nothing is playing from this list, so only the selection moves and the rows are
                // redrawn.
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
        } else if (funcId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
        } else if (funcId == R.id.indicator_shuffle) {
            // The toggle is based on the saved mode, the same value the indicator shows.
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (funcId == R.id.indicator_repeat) {
            // Each tap moves one step through the cycle; the toast names the new mode.
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
     * Runs the action chosen from a row's long-press menu. The item id carries the row index and
     * the group id the action. Every handled group returns true, even when it did nothing because
     * a playlist or service was missing; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Check the selected menu item
        int index = menuItem.getItemId();
        // An item id of -1 means the entry did not come from a playlist row.
        if (index == -1) {
            // Not passed in from the list so do default processing
            return super.onContextItemSelected(menuItem);
        }
        // The group numbers must match those that onRowContextMenu adds.
        final int menuItemGroup = menuItem.getGroupId();
        switch (menuItemGroup) {
            case 1:
                // Ringtone
                if (!showRingtoneMenu) {
                    break;
                }
                // Settings access is checked before the storage permission. Requests made before
                // API 23 skip straight to the storage step, because canWriteSettings returns true
                // there.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                // Notification Sound
                if (!showNotificationMenu) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                // Alarm Sound
                if (!showAlarmMenu) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                // Share
                if (!showShareMenu) {
                    break;
                }
                // Share stays null on any error, so startActivity runs only with a built intent.
                Intent share = null;
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The share text comes from buildNowPlayingText, the same builder the
                        // options-menu share uses for a playlist item.
                        String text = buildNowPlayingText(item);
                        // The fallback names the app instead of the track.
                        if (text.length() == 0) {
                            final String name = AppUtils.getAppName(this, listenerIconId);
                            text = getString(R.string.listening_to, name);
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null) {
                    startActivity(share);
                }
                break;
            // The lookup itself starts in onPrepareDialog, which runs when showDialog shows the
            // progress dialog. So pendingTrackInfoItem must be set before showDialog.
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and then play. It builds a PLAY intent for AudioService that carries the
            // track index, the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the playlist from PLAYLIST_FILE. The whole intent is
            // wrapped in a PendingIntent that the cache service fires once the download completes.
            case 11:
            {
                if (playlist == null) {
                    break;
                }
                final AudioItem item = playlist.getItem(index);
                if (item != null &&
                        item.isDownloadable() && !item.source.isLiveStream()) {
                    // A fresh request code from IdGenerator keeps this PendingIntent from being
                    // matched to, and reused as, an earlier one with an equal intent.
                    final int intentId = IdGenerator.next();
                    final Playlist currentPlaylist = playlist;
                    final String itemTitle = item.title;
                    // The target is AudioService itself, not the bound instance's class, so the
                    // intent works even if the activity is gone when it fires.
                    final Intent autoPlayIntent = new Intent("com.valvotia.mp3.audio.action.PLAY", null,
                            Audio455088.this, AudioService.class);
                    autoPlayIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
                    autoPlayIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        autoPlayIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    autoPlayIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio455088_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.valvotia.mp3.extra.TITLE", itemTitle);
                    }
                    // The reload intent lets the service rebuild the playlist from the saved file
                    // when it has none in memory at play time.
                    final Intent loadIntent = Audio455088_PlaylistManager
                            .createLoadIntent(this, PLAYLIST_FILE);
                    // FLAG_IMMUTABLE keeps the extras set here from being changed by whoever sends
                    // the PendingIntent.
                    PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                    autoPlayIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);
                    // A null PendingIntent falls to the error toast below.
                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                            intentId, autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (autoPlayPendingIntent != null) {
                        // A bound cache service takes the call directly; otherwise the same
                        // request goes out as a DOWNLOAD intent, with the PendingIntent carried as
                        // an extra.
                        if (audioCacheService != null) {
                            // Use a PendingIntent for the complete callback
                            audioCacheService.download(item.uri,
                                    false, true, autoPlayPendingIntent);
                        } else {
                            // The application context is used for the intent, so it does not hold
                            // on to this activity.
                            Intent downloadIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD",
                                    null, Audio455088.this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audio455088.this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            break;
            // Download only: the same route as above but without an auto-play callback, and the
            // AUTOPLAY extra is false.
            case 12:
            {
                if (playlist == null) {
                    break;
                }
                final AudioItem item = playlist.getItem(index);
                if (item != null &&
                        item.isDownloadable() && !item.source.isLiveStream()) {
                    Intent intent;
                    // The bound service's downloadSimple is used when available; otherwise the
                    // download goes out as a started-service intent.
                    if (audioCacheService != null) {
                        audioCacheService.downloadSimple(item.uri);
                    } else {
                        // Use detached Service
                        intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null,
                                Audio455088.this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.valvotia.mp3.extra.FROM_URI", item.uri);
                        intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            // Cancel the download.
            case 13:
            {
                // A cancel is sent only through a bound cache service; there is no intent fallback
                // as for download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;
            // Restart the track at the row. If it is the service's current track on this playlist,
            // playback seeks to 0 as well; in both cases the cache service's stored progress for
            // its URI goes back to 0.
            case 18:
            {
                // Restart the track at the index
                boolean updateList = false;
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                // The row counts as current only when the service plays this playlist and the row
                // is its current index.
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                // Auto play is turned off so the seek does not start a different track.
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    updateList = true;
                } else {
                    // For a row that is not playing, only the stored resume position can be reset,
                    // and only through a bound cache service.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        updateList = true;
                    }
                }
                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            // Delete the cached copy of the row's track, through the bound service or a DELETE
            // intent.
            case 19:
            {
                if (playlist == null) {
                    break;
                }
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    Intent intent;
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(item.uri);
                    } else {
                        intent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE", null,
                                Audio455088.this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.valvotia.mp3.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
            // Both group ids play the row like a tap does.
            case 14:
            case 15:
            {
                // Play the track (standard processing)
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, only for the row that is the service's current track on this playlist; any
            // other row is ignored.
            case 16:
            {
                // Pause the track at index
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                // The same current-row test as the restart case.
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Stop, under the same current-row condition as pause.
            case 17:
            {
                // Stop the current track at index
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentPlaylist) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Groups not handled here go to the superclass and return its answer.
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Handled groups report the selection as consumed.
        return true;
    }

    /**
     * Sets up the screen: inflates the controls, wires the buttons and the list, restores the
     * dialog and title state, reads the auto-play index, then gets the playlist. The playlist is
     * built from the arrays at once, or requested from the playlist manager, in which case it
     * arrives later by broadcast. It ends with the volume stream, the content ad, the rotation and
     * the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver registered in onStart uses this manager, so it must exist before onStart
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showInfo = false;

        setToolbarTitle(R.string.Audio455088_activity_title);

        // Inflate the Music Controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id, so later findViewById calls for
            // R.id.music_controls and the control ids resolve.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button listeners
        if (playButton == null) {
            // The button fields are looked up only if not set, then get this activity as click
            // listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list needs the R.id.recycler view; this line and the next assume it exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row contents change but the list's size does not depend on them, which lets RecyclerView
        // skip relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the app name id is needed only for the share fallback.
        if (listenerIconId == -1) {
            listenerIconId = AppUtils.getAppNameId(this);
        }

        // showInfo becomes true when the info dialog was showing or a lookup was pending. It
        // decides below whether the playlist load may use a cached copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = showingTrackInfo;
            // The failed stream URI is restored so a recreated activity does not retry the same
            // lookup.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is applied at once, so the bar does not flash empty until the
            // service connects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The AutoPlayTrack extra carries the track to start once both the playlist and the
        // service are ready.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto play is off at creation; only an explicit AutoPlayTrack index can auto play
        // here.
        autoPlayPending = false;

        // If the manager is not already loading or expanding, the playlist is either requested
        // from it or built at once from the arrays. If it is busy, for example after recreation
        // mid-load, its coming broadcast will deliver the playlist. Only the flags are recomputed
        // on a fresh start, and the spinner shows while it expands.
        if (!Audio455088_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio455088_track_types,
                    R.array.Audio455088_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load gets a max age of 86400000 ms, 24 hours, when no info dialog is
                // involved, and 0 when one is showing or pending.
                final long maxAgeMillis = !showingTrackInfo && !showInfo ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Setup the playlist from the static arrays.
                Playlist.Builder expander = new Playlist.Builder(this);
                // The key, type, modes and id match those loadExpandedPlaylist uses, so playlists
                // from both paths compare alike.
                expander.key = "Audio455088/playlist_11";
                expander = expander.withTracks(this,
                        R.array.Audio455088_track_files,
                        R.array.Audio455088_track_titles,
                        R.array.Audio455088_track_descriptions,
                        R.array.Audio455088_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.id = getClass().getName();
                // A playlist built here is complete, so the adapter can be filled at once.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a recreation the flags come from the saved state; only a fresh launch recomputes
            // them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio455088_track_types,
                        R.array.Audio455088_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while expanding; a plain load ends with a broadcast
            // without it.
            if (Audio455088_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Use volume buttons

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // getDefaultDisplay is called on the WindowManager without a null check on it.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 selects the theme's own colours; onToolbarSwatchReady may later call again with
        // swatch colours.
        applyThemeColors(-1);
    }

    /**
     * Builds a dialog once per id; removeDialog forces a rebuild next time. The content is filled
     * in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The track info dialog keeps a reference to its inflated view, so onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress shown while the track information is fetched.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = (Dialog) progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next show
                        // builds a fresh one and runs onPrepareDialog again. With no task running,
                        // cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Inflates the list options menu, shows share as an always-visible action when enabled, keeps
     * or removes refresh according to needRefreshAction, and starts a deferred refresh spinner. It
     * then delegates to the superclass overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The nested repeat of setShowAsAction re-applies the same flag and adds the share icon.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so showRefreshAction and hideRefreshAction can expand and
        // collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction defer instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final false is passed through to the superclass overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load fills the content ad layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels the metadata task, drops the pending item and the service reference, and stops the
     * blink timer, so no tick touches the views after destruction. The service binding itself is
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Without this, a late callback could still reach the service through this reference.
        audioService = null;

        // The blink timer stops before super.onDestroy.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Handled items set done and return true. The two shuffle items do
     * not set done, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        int id = item.getItemId();
        switch (id) {
            // Going to the current track only tells the user there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            // Menu shuffle changes pass no message, so no toast appears, unlike the indicator
            // button.
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            // The repeat items take effect only when a playlist exists; without one they fall to
            // the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;
            // The stop item is consumed even without a service.
            case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    done = true;
                }
                break;
            // The share text prefers the service's now-playing text when it has a track and the
            // text is not no_track, with a remote item's URI appended. Otherwise it is built from
            // this playlist's current item. When all of these are empty it names the app.
            case R.id.share:
                String text = "";
                // audioService.hasTrack must be true, or the service text is skipped for the
                // playlist route.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }  else if (playlist != null) {
                    // A current index of -1 means no item is selected, so no text is built from
                    // the playlist.
                    if (playlist.getCurrentIndex() != -1) {
                        final AudioItem playlistItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(playlistItem);
                    }
                }
                // The fallback keeps the share text from being empty.
                if (text.length() == 0) {
                    final String name = AppUtils.getAppName(this, listenerIconId);
                    text = getString(R.string.listening_to, name);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                done = true;
                break;
            // The scroll is saved before the expand replaces the adapter contents, so
            // restoreListScroll can put the list back.
            case R.id.refresh:
                saveListScroll();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;
        }
        if (done) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll here means a later onCreate, or a refresh of the adapter, reopens at the
     * same rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        // retainedInstance is cleared here and set again only in
        // onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For track info it copies the stored fields into the
     * view; for the progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fill is skipped when the flag is false or no view has been inflated yet.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    // A missing title shows the track_has_no_title placeholder instead of an empty
                    // heading.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View headingView;
                View lineView;

                // Each section has a heading, a divider line and a text. All three show together
                // when the value is non-empty, and all three go GONE otherwise, so the space
                // collapses.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A null or empty value hides the section, as set by showTrackInfo for artist,
                // album and year.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE); // Collapses
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE); // Collapses
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE); // Collapses
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE); // Collapses
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE); // Collapses
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE); // Collapses
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE); // Collapses
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE); // Collapses
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE); // Collapses
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream block is non-empty only when a stream lookup returned data.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE); // Collapses
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE); // Collapses
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE); // Collapses
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section also restores the saved scroll offset, because the
                // description is the long part of the dialog.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        break;
                    }
                    // Restore the saved scroll position
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE); // Collapses
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE); // Collapses
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE); // Collapses
                    }
                }
                break;
            // Starts the lookup for the pending item. Live streams go to a network lookup, unless
            // their URI is the last one that failed. Assets are opened from the APK, and other
            // items are read by URI. The results come back through showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                // Nothing to fetch, for example after a restore without a pending item. The
                // removal and its toast are posted so they run after showDialog has finished
                // with this dialog.
                if (item == null) {
                    // With nothing pending, the error is posted rather than run now, so its dialog
                    // removal runs after showDialog has finished with this dialog.
                    if (handler != null) {
                        handler.post(new Audio455088_TrackInfoErrorRunnable(this));
                    }
                    break;
                }
                // Gather the information...
                if (item.source.isLiveStream()) {
                    // lastBadHtml holds the last stream URI whose lookup failed for good (-1 or -3).
                    // That URI skips the network request and shows the basic details at once.
                    if (isNewBadHtml(item.uri)) {
                        // pendingTrackInfoItem stays set while the stream task runs, so a
                        // recreation can restart it.
                        pendingTrackInfoItem = item;
                        TrackInfoLoadTask streamTask = new TrackInfoLoadTask(
                                new Audio455088_TrackInfoLookupListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        // Was already a problem, so show the basic information only
                        showTrackInfo(item, LookupResult.empty());
                    }
                    // The stream route is complete here; the file-based routes below are skipped.
                    break;
                }
                // The pending item is stored again before either file task starts.
                pendingTrackInfoItem = item;
                // Both file-based tasks report through the same callback object.
                InfoCallback loadListener = new TrackInfoResultCallback(this, item);
                // Asset tracks are opened as file descriptors inside the APK's assets.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(loadListener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        // A relative asset name is prefixed with the playlist's folder; with
                        // folder "music" and URI "a.mp3" the path is "music/a.mp3". A null or
                        // empty folder leaves the name as it is.
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException for a missing asset, which the catch below
                        // handles.
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        assetTask.execute(new AssetFileDescriptor[] { fd });
                    } catch (IOException e) {
                        // On failure the lookup state is cleared and a no-info message is posted,
                        // so the progress dialog does not stay up.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new NoTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Non-asset items are read from their URI string.
                    ArtworkLoadTask fileTask = new ArtworkLoadTask(loadListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] { item.uri });
                }
                break;
        }
    }

    /**
     * Ticks the submenu items that match the current shuffle and repeat modes, each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // SEQUENTIAL ticks the off item, and any other mode ticks on.
                final int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId;
                // The default label falls through into OFF, as in updateRepeatIndicator.
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage permission request. Codes 1 to 3 are the ringtone types from
     * requestRingtonePermission, and a grant sets that sound for the parked index. An empty grant
     * array, which a cancelled request returns, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending ringtone type. If the request is cancelled, the
        // result arrays are empty.
        switch (requestCode) {
            // A grant uses pendingItemIndex, which was set when the request was made.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On a return from the stopped state, an expandable playlist is brought up to date from the
     * manager's saved status. An expanded status triggers a new expansion, and a saved one a load
     * with a one-day max age. The ad is refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists have a status to reconcile; array-built ones are already
        // complete.
        if (playlistExpandable) {
            AdHelper.refresh();
            // readStatus reports what the manager last did with the playlist file.
            final PlaylistStatus status = Audio455088_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The one-day max age is 86400000 ms, as in onCreate's load.
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate restores. The info dialog's scroll
     * offset is read from the live view, because only the view knows it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup was in flight; onCreate treats its presence
        // as a reason to show info.
        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        // The failed stream URI survives, so the same stream is not looked up again after
        // rotation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read only while the info dialog is showing, because the view is stale
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The fields are saved even when null; onCreate reads null back for them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services, registers the four local receivers, and refreshes the
     * seek bar. onStop undoes each step, so the flags and receiver fields here must agree with it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read once per start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Binding is skipped while connected or while a bind is already pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.valvotia.mp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the binding intent.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound only when not already bound.
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true from the request on, before
            // the connection arrives. onStop therefore unbinds even if the connection never
            // arrived.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // Create the receiver that will process the Broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // The playback receiver takes state, now-playing text, position, track-change and
            // error broadcasts.
            final IntentFilter filter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.ERROR");
            // Each filter adds the default category, matching intents that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create the receiver that will process the Broadcast from the
        // SetRingtoneService...
        if (ringtoneReceiver == null) {
            // The ringtone receiver takes the set and error broadcasts from SetRingtoneService.
            final IntentFilter filter = new IntentFilter(
                    "com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the receiver that will process the Broadcast from the
        // PlaylistManager...
        if (playlistManagerReceiver == null) {
            // The playlist receiver takes the loaded, not-loaded, saved, expanded and error
            // broadcasts.
            final IntentFilter filter = new IntentFilter(
                    "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache receiver takes status changes, finished downloads and deletions; each one
        // redraws the list.
        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Runs before the service connects, so the controls first show the no-track state, and the
        // connection refreshes them again.
        updateSeekBarAndTimes();
    }

    /**
     * Saves a manager-backed playlist, cancels the cache sync, unbinds both services, unregisters
     * all four receivers, forgets the looked-up views and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so the two do not
        // run over each other.
        if (playlistExpandable) {
            // Only start the save service if not already saving the playlist.
            if (!Audio455088_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // A sync left running would write cache states for an activity that is no longer watching.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind services
        if (serviceBound || serviceBindRequested) {
            // Unbinding is needed after a bind request even when no connection arrived, so the
            // pending flag counts as well.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Mirrors onStart; the flag reflects bindService's return value.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Each receiver field is set to null after unregistering, so onStart registers a fresh
            // receiver next time.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The views are forgotten, so the next start looks them up again; a null seekBar also
        // stops the progress loop.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and drops any deferred request to show it.
        hideRefreshAction();
    }

    /**
     * A background colour of -1 means none and leaves the controls' background alone. The body
     * colour goes to applyThemeColors, where -1 also means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgRgb, final int bodyRgb) {
        // The controls layout gets the toolbar colour, so the two read as one bar.
        if (bgRgb != -1) {
            toolbarColor = bgRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyRgb);
    }

    /**
     * Overrides without calling super, so the superclass's handling of the leave hint does not run
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout for the superclass to install.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use, and restores
     * the scroll. It then runs a pending auto play, but only when the service is stopped, or
     * paused on a different playlist, so it never cuts into audio that is playing.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Set the adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as its row click and context menu
            // listener, along with the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio455088));
        } else {
            // Later calls swap the playlist into the existing adapter instead of replacing it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll is restored right after the data changes, so the list lands on the saved row.
        restoreListScroll();
        // Auto play needs both the playlist and the service, so it waits for the second of the two
        // to arrive.
        if (playlist == null || audioService == null) {
            return;
        }
        // The explicit index from the launch intent takes priority over the generic flag.
        if (autoPlayTrackIndex >= 0) {
            boolean serviceStopped = audioService.isStopped();
            boolean currentIsChanged =
                    !playlist.isSameAs(audioService.getPlaylist());
            // The condition plays only when the service is stopped, or when it is paused and its
            // playlist differs.
            if (serviceStopped ||
                    (audioService.isPaused() && currentIsChanged)) {
                playTrackAt(autoPlayTrackIndex);
            }
            // The explicit index is cleared whether or not it played, so it is never used twice.
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            // The same test as for the explicit index, but starting at track 0.
            boolean serviceStopped = audioService.isStopped();
            boolean currentIsChanged =
                    !playlist.isSameAs(audioService.getPlaylist());
            if (serviceStopped ||
                    (audioService.isPaused() && currentIsChanged)) {
                playTrackAt(0);
            }
        } else {
            // With nothing pending, the method ends here.
            return;
        }
        // The generic flag is cleared after either branch.
        autoPlayPending = false;
    }

    /**
     * Scrolls the list to the row saved by saveListScroll, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        int index = 0;
        // The activity's own preference store, not the named state file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        index = prefs.getInt(STATE_SCROLL_INDEX, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's playback state and current
     * index. When no row is fully visible the position is -1, which is saved as 0.
     */
    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }
        // A row cut off at the top is not saved, so restoring shows it whole.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        // The scroll goes to the activity's private store.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(STATE_SCROLL_INDEX, listIndex);
        // The playback state name and current track are saved only when there is a playlist.
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True when the service's playlist isSameAs this one, whether it is playing, paused or
     * stopped. Controls use it to decide whether their actions reach the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reconciles the cache states of this playlist's tracks off the main thread; a run still
     * going is cancelled first, since the newer one reads the newer state.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty, and the
     * path it gives for the name exists on disk.
     */
    private boolean isValidCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Opens the named state file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getPreferencesForState() {
        return getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode name, with OFF as the default when none is stored. null is returned
     * only when the preferences cannot be opened; valueOf throws on an unknown name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPreferencesForState();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString(STATE_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads the shuffle mode in the same way, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPreferencesForState();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString(STATE_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference wins. This playlist's mode, then the service's mode, then OFF are used
     * only when loadSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // A stored default makes the value non-null, so the fallbacks run only when the
        // preferences could not be opened.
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

    /**
     * Same order as the repeat mode: preference, this playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    /**
     * Selects the track and asks the service to play it. The service gets this playlist, auto play
     * off and the position, through a play intent. If not bound, the same intent is used to bind;
     * if bound, the controls refresh at once.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The selection moves even when no service is bound yet.
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so a position outside its list yields no item and
        // no play.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Nothing is sent when the item is missing or no service is bound.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updateSeekBarAndTimes set the title from the service's
            // now-playing text again.
            titleView = null;
            // Binding with the play intent connects this activity to the service the intent just
            // started.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndTimes();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. When the service
     * plays an older instance of the same playlist, the current track is carried over by index, or
     * found again by item or by URI. A service playing some other playlist is left alone. The
     * playback state is copied over before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // With no current playlist on the service, the new one is handed over without any index
        // carry-over.
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            // Callers have already stored newPlaylist in the playlist field, so this tests whether
            // the service holds that very instance; if so, no carry-over is needed.
            if (!current.isIdenticalTo(playlist)) {
                // A service on a playlist that isSameAs fails for keeps its own playlist.
                if (!current.isSameAs(newPlaylist)) {
                    return;
                }
                // Select the current track...
                int currentIndex = current.getCurrentIndex();
                // The service's index is trusted only when the item at that index is the one
                // actually playing. For example, if index 3 holds a different item after
                // reordering, the item is searched for and found at, say, 5.
                if (currentIndex == -1 ||
                        !AudioItem.areSame(current.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                    // Find it in the new playlist
                    AudioItem currentTrack = audioService.getCurrentItem();
                    // The search tries item equality first and falls back to matching the URI.
                    if (currentTrack != null) {
                        currentIndex = newPlaylist.indexOf(currentTrack);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1, or one past the new list's end, leaves the new playlist's
                // selection as it was.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // The new instance takes over the service's playback state, so the list shows the same
            // play or pause state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // The handover happens both when nothing was playing and after a carry-over.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Shows a message with OK and Cancel buttons that share one listener; the listener tells them
     * apart by the button id. The cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener positiveButtonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to save the current playlist to PLAYLIST_FILE. The object goes
     * through the manager's static setter rather than the intent, so it must be set before
     * startService.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.valvotia.mp3.Audio455088.PlaylistManager.action.SAVE",
                null, this, Audio455088_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // Pass the Playlist object to the service through a static variable.
        Audio455088_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE, passing the max age; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.valvotia.mp3.Audio455088.PlaylistManager.action.LOAD",
                null, this, Audio455088_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The age limit travels as a long extra.
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Asks the playlist manager to build the full playlist from the resource arrays and save it
     * afterwards. The service gets an empty template playlist with the same key, type, modes and
     * id, plus the array resource ids. The result arrives as PLAYLIST_EXPANDED, and the spinner
     * shows until then.
     */
    private void loadExpandedPlaylist() {
        final Intent intent = new Intent("com.valvotia.mp3.Audio455088.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio455088_PlaylistManager.class);

        // The template carries only identity and modes; the manager fills in the tracks.
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.key = "Audio455088/playlist_11";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.id = getClass().getName();

        // The template must be set before startService, because the manager reads it from this
        // static slot.
        Audio455088_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455088_track_files);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455088_track_titles);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455088_track_descriptions);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455088_track_types);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner shows at once, or is deferred until the menu exists.
        showRefreshAction();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets
     * startProgressWhenActionReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        final boolean needRefresh;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needRefresh = false;
        } else {
            // The menu is not ready yet, so show the action once it is
            needRefresh = true;
        }
        // The flag is true only while the request is deferred.
        startProgressWhenActionReady = needRefresh;
    }

    /**
     * Collapses the refresh action view and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The timer stays non-null for the activity's life, so this starts the blink.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and leaves the current time visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        // The text is made visible after stopping, because the last tick may have hidden it.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the seek bar back to 0 and the time to 0:00, looking up the bar first if onStop had
     * dropped it.
     */
    private void resetSeekBarForStop() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar, times, title and buttons up to date from the service. When the service
     * plays this playlist with a track, the bar's maximum is the duration; with a duration of
     * 215000 ms, for example, the bar runs 0 to 215000. In any other case the controls are
     * disabled and show the no-track state.
     */
    private void updateSeekBarAndTimes() {
        // The seek bar is looked up again on each call, so it works after onStop has cleared the
        // field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Update seek bar with its min/max values
        if (audioService != null && isCurrentPlaylistPlaying()) {
            // A current playlist without a track still enables the bar but leaves it at 0.
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is set when titleView was cleared, when no title exists yet, or when
                // it is the no_track text, so a title from an error or from a stop is left alone.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int current = audioService.getPosition();
                String currentTime = null;
                // A position of -1 means unknown and shows 0:00.
                if (current != -1) {
                    seekBar.setProgress(current);
                    currentTime = TimeFormatter.format(current);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                final String totalTime;
                setCurrentTimeText(currentTime);
                int total = audioService.getDuration();
                // A duration of -1 also shows 0:00.
                if (total != -1) {
                    totalTime = TimeFormatter.format(total);
                } else {
                    totalTime = "0:00";
                }
                setTotalTimeText(totalTime);
                // The second-by-second updater is started only while playing.
                if (audioService.isPlaying()) { // Playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call; it only reacts to user drags.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                            // Progress set by code, from the updater or the position broadcast,
                            // has fromUser false, so it does not seek.
                            if (!fromUser || audioService == null) {
                                return;
                            }
                            // The service seeks only when it still plays this playlist; the time
                            // text follows the drag either way.
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );
            // The button state follows the service's real play state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // A service on another playlist, or none, leaves this screen in the no-track state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            // Update text fields
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so none stays marked as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise; exactly one is visible. The flag counts as
     * playing only when the service also plays this playlist, so another playlist's playback shows
     * the play button here.
     */
    private void updatePlayPauseButtons(final boolean flag) {
        // Determine whether it is playing
        final boolean initialPlaying =
                flag && isCurrentPlaylistPlaying();
        // Update displays
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (initialPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (initialPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one toast; a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // The toast is created once with empty text and then given each message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the current time text, looking up and caching the view on first use; the blink timer
     * uses the same cached view.
     */
    private void setCurrentTimeText(String currentTime) {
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
     * Stores the text before touching the view, so statusText stays right for comparisons and for
     * the saved state even when the view is missing.
     */
    private void setTitleText(String title) {
        // Other methods compare this stored text against no_track to decide whether to overwrite
        // the title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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
     * Handles the playlist manager's results. A load or an expansion puts the manager's static
     * playlist in place with the saved modes and hands it to the service when the service was on
     * the old one. A missing file triggers an expansion from the arrays, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist is taken over, synced with the service, shown, and then saved back
            // to the file.
            if ("com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is computed before the playlist is replaced, because it compares the
                // service against the old playlist. It is also true when the service has no
                // playlist at all.
                final boolean isCurrent =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes come from the saved preferences, which take priority over whatever the
                // loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // The manager passes its result through the same static slot it reads for saves.
                Playlist loaded = Audio455088_PlaylistManager.getCurrentPlaylist();
                if (loaded == null) {
                    return;
                }
                // The saved modes overwrite the loaded playlist's own modes.
                playlist = loaded;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // syncServicePlaylist runs before refreshing the list, so the carried-over current
                // index is shown.
                syncServicePlaylist(playlist);
                refreshPlaylistAdapter();
                updateModeIndicators();
                // The merged playlist is written back right away, so the file holds the applied
                // modes.
                savePlaylistToFile();
                // A service that was on the old playlist, or had none, switches to the new
                // instance.
                if (isCurrent) {
                    // Set the playlist on the service if was using the same one previously...
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
                updateSeekBarAndTimes();
                if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            } else if ("com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved file to use, the playlist is built again from the resource arrays.
                loadExpandedPlaylist();
            } else if ("com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same takeover as for a load, except that no save follows, because the
                // expansion request asked the manager to save.
                final boolean isCurrent =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // A null result leaves the current playlist in place, and the spinner is still
                // hidden.
                Playlist expanded = Audio455088_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isCurrent) {
                        // Set the playlist on the service if was using the same one previously...
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws for any other
                // string.
                String statusString =
                        intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has a visible effect; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Redraws the list for each cache change, because rows show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show each track's cache state, so every cache change redraws the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the playback service's broadcasts while it plays this playlist. State changes
     * update title, buttons, seek bar and blink, then redraw and resync the cache states. Position
     * changes move the bar. Now-playing text changes update the title, and errors show their
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The test runs before the action is read, so every action, errors included, is
            // ignored for other playlists.
            if (!isCurrentPlaylistPlaying()) {
                // Ignore the broadcasts from an ongoing playlist when this is displaying
                // a different one
                return;
            }
            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds an AudioService.PlaybackState name.
                String stateString = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button ahead of sound, clears any blink, and
                    // starts the bar at 0.
                    case Preparing: {
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and buttons, and clears the title unless it already
                    // reads no_track.
                    case Stopped: {
                        resetSeekBarForStop();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track text is kept, and any other title is blanked.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // Playing runs the full refresh, which also restarts the once-a-second
                    // updater.
                    case Playing:
                        updateSeekBarAndTimes();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused blinks the current time until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show play states, so they are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache states depend on the play state, so they are reconciled again.
                startCacheSync();
            } else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar can be gone after onStop; then the broadcast is dropped.
                if (seekBar == null) {
                    return;
                }
                final int currentSeekPosition =
                        intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                seekBar.setProgress(currentSeekPosition);
                String currentSeekTime = TimeFormatter.format(currentSeekPosition);
                setCurrentTimeText(currentSeekTime);
            } else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title is not no_track, which matches the Stopped handling.
                String text = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                // A null or empty extra gives the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, a late text does not bring back a track title.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (!"com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvotia.mp3.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; an error without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each track of the playlist on a worker thread. It
     * checks that downloaded files still exist, starts queued downloads, and marks the current
     * track as playing, streaming or paused. The list is redrawn afterwards only if something
     * changed. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every step reads the playlist and the services
         * through it.
         */
        Audio455088 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist is read once, so a replacement during the run does not switch lists
            // halfway.
            final Playlist playlist = activity.playlist;
            boolean didUpdate = false;
            // Runs on a worker thread on the playlist the activity held when it started. Without
            // both a playlist and a cache service there is nothing to reconcile, and false means the
            // list is not refreshed.
            if (playlist == null || activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return Boolean.valueOf(didUpdate);
            }

            // Update the cache listing information in the AudioCacheService so that the playlist
            // displays the correct states.
            boolean automaticDowloadsAreEnabled = CacheSettings.isCacheEnabled();
            // Queued tracks are downloaded only when auto download is enabled.
            boolean autoDownloadTracks = CacheSettings.isAutoDownloadEnabled();
            // The service is read once for the run. Without it, only the file checks in the else
            // branch are made.
            final AudioService currentService = activity.audioService;
            if (currentService != null) {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(currentService.getPlaylist());
                // When this playlist is not the one in the service, AudioItem.empty() takes the
                // place of the current track, and the isCurrentPlaylist checks below keep any row
                // from being treated as current.
                AudioItem currentTrack =
                        isCurrentPlaylist ? currentService.getCurrentItem() :
                                AudioItem.empty();
                // The loop stops early once the task is cancelled.
                int playlistCount = playlist.size();
                // Each pass checks isCancelled, so a newer sync replaces this one within one
                // track.
                for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uriString = item.uri;
                    // Against AudioItem.empty() no row matches, so on another playlist no row is
                    // current.
                    boolean isCurrent = item.matches(currentTrack);
                    // Tracks without a cache record skip the file checks but can still be marked
                    // current below.
                    if (activity.audioCacheService.hasItem(uriString)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                        // A saved copy stays flagged only while caching is enabled and its file
                        // exists; otherwise the flag is cleared.
                        if (cacheItem.saved) {
                            // Cached files
                            boolean isValidCachedFile =
                                    automaticDowloadsAreEnabled &&
                                            activity.isValidCachedFile(cacheItem.fileName);
                            if (!isValidCachedFile) {
                                activity.audioCacheService
                                        .setItemFlag(uriString, false);
                                didUpdate = true;
                            }
                        } else {
                            // Check for files that were downloaded but have been removed from the
                            // cached files folder since...
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record that lacks the saved flag is flagged when
                                // its file exists, and reset to NONE when it does not.
                                boolean isValidCachedFile =
                                        automaticDowloadsAreEnabled &&
                                                activity.isValidCachedFile(cacheItem.fileName);
                                if (isValidCachedFile) {
                                    activity.audioCacheService
                                            .setItemFlag(uriString, true);
                                } else {
                                    activity.audioCacheService
                                            .setItemState(uriString, CacheItem.CacheState.NONE);
                                }
                                didUpdate = true;
                            }
                        }
                        // The state read here is the record's state from before this pass's
                        // changes.
                        final CacheItem.CacheState state = cacheItem.state;
                        // Check for queued tracks, and for tracks that are
                        // playing on different playlists...
                        if (autoDownloadTracks && state == CacheItem.CacheState.QUEUED) {
                            // Only downloadable tracks that are not live streams are started.
                            if (item.isDownloadable() && !item.source.isLiveStream()) {
                                activity.audioCacheService.downloadSimple(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark is cleared to STOPPED unless the row is
                            // the service's current track on this playlist, so rows of an earlier
                            // or other playback do not stay marked.
                            if (!isCurrentPlaylist || !isCurrent) {
                                activity.audioCacheService
                                        .setItemState(uriString, CacheItem.CacheState.STOPPED);
                                didUpdate = true;
                            }
                        }
                    }

                    // The current track's state follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (isCurrentPlaylist && isCurrent) {
                        // Update playing/paused tracks for this playlist...
                        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                        // A streaming service marks STREAMING, and otherwise PLAYING.
                        if (currentService.isPlaying()) {
                            if (currentService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (currentService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        } else {
                            // When the service is neither playing nor paused, the record keeps its
                            // state.
                            continue;
                        }
                        activity.audioCacheService
                                .setItemState(uriString, cacheState);
                        didUpdate = true;
                    }
                }
            } else {
                // With no playback service, only the saved-file and downloaded-file checks run.
                int itemCount = playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uriString = item.uri;
                    // Tracks without a cache record have nothing to check.
                    if (!activity.audioCacheService.hasItem(uriString)) {
                        continue;
                    }
                    CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                    if (cacheItem.saved) {
                        // Cached files
                        boolean isValidCachedFile =
                                automaticDowloadsAreEnabled &&
                                        activity.isValidCachedFile(cacheItem.fileName);
                        if (!isValidCachedFile) {
                            activity.audioCacheService
                                    .setItemFlag(uriString, false);
                            didUpdate = true;
                        }
                    } else {
                        // Check for files that were downloaded but have been removed from the
                        // cached files folder since...
                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isValidCachedFile =
                                    automaticDowloadsAreEnabled &&
                                            activity.isValidCachedFile(cacheItem.fileName);
                            if (isValidCachedFile) {
                                activity.audioCacheService
                                        .setItemFlag(uriString, true);
                            } else {
                                activity.audioCacheService
                                        .setItemState(uriString, CacheItem.CacheState.NONE);
                            }
                            didUpdate = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(didUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only if the run changed something and was
         * not cancelled; a cancelled run leaves the redraw to its replacement.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean didUpdate = (Boolean) result;
            // The recycler view is checked, because the activity may have no list by the time the
            // task finishes.
            if (!isCancelled() && didUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
