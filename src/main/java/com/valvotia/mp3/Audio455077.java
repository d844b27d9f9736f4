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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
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

import com.valvotia.mp3.Playlist.AdvanceReason;
import com.valvotia.mp3.Playlist.PlaylistType;
import com.valvotia.mp3.Playlist.RepeatMode;
import com.valvotia.mp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, row taps and row context menus, so
 * onCreate registers this for each button and refreshPlaylistView passes this twice to the
 * PlaylistAdapter.
 */
public class Audio455077 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
    /**
     * Context-menu group ids. Every entry built by onRowContextMenu uses the row index as its item
     * id, so onContextItemSelected switches on the group and reads the track position from the
     * item id. The ringtone, notification and alarm groups also serve as permission request codes,
     * which lets onRequestPermissionsResult tell which sound type the grant was for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog: one shows the gathered track
     * info, the other is the indeterminate progress dialog whose preparation starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Preferences file for the repeat and shuffle modes; the list position and player state go to
     * the activity's own file through getPreferences instead.
     */
    private static final String PREFS_NAME = "com.valvotia.mp3.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * File name handed to the playlist manager for load, expand and save requests, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio455077_playlist.json";
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_CODE_CHANGE_SYSTEM_SETTINGS_PERMISSION = 50;
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to rebuild the track
     * info dialog, the refresh action and the status text.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * flavor string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo or the lookup callbacks, saved
     * across recreation and written into the view by onPrepareDialog. trackInfoScrollY restores
     * the dialog's scroll offset after recreation and is reset to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. While non-null it is saved with the instance state, and
     * onCreate then counts the info dialog as showing and loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    MetadataLoader trackInfoTask;
    /**
     * URI for which live-stream lookups are skipped: when an item's URI equals it, isNewHtml
     * returns false and onPrepareDialog shows only the item title. Declared volatile so a write
     * from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays call for expansion through the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist refresh or service connection starts track 0 and then clears
     * it; a pending auto-play track takes precedence.
     */
    private boolean playlistRefreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change, and cleared in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is built or when the refresh item
     * was removed. While it is null, showRefreshAction records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can show the progress as soon as the item appears; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. Both ways of closing the dialog clear
     * it, and onPrepareDialog leaves the view untouched while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up once in onCreate and used as fallback share text.
     */
    int appId = -1;
    /**
     * Pending sound assignment: permissionRequestCode holds the menu group (and permission request
     * code), permissionRequestType the row position. Both go back to -1 when the assignment
     * finishes, is declined or is cancelled, and -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tints for toolbar icons and text; applyTheme replaces both from the theme or the toolbar
     * colour before they are used.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBound tracks a live connection, serviceBindRequested a bind issued but possibly not
     * yet connected; together they keep onStart from binding twice, and onStop unbinds if either
     * is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the sound, share menu entries and the toolbar share button; all start true here
     * and are only read by the menu code.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    /**
     * Visibility the time label takes on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted work runs on that thread; showTrackInfo
     * and the dialog code post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastDisplayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * both the playlist and the service are ready, in refreshPlaylistView or in the connection
     * callback, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback service connection. On connect it shares or adopts a playlist, restores the pause
     * blink, and runs any pending auto-play or refresh; on disconnect it only clears the bound
     * flag.
     */
    final private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed with the service's current playlist before any handover
            // below.
            updateControls();
            if (audioService != null) {
                // Coming back to a paused track of this playlist restarts the blinking time label.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service without tracks gets this playlist, with auto-play off so nothing
                // starts.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, its object is adopted so
                    // the screen and the service share one current index and playback state, and
                    // the adapter is pointed at it. A different playlist in the service is left
                    // untouched.
                    if (playlist.isSameAs(playlist2)) {
                        playlist = playlist2;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                // Pending auto-play wins over a pending refresh; the refresh flag is cleared in
                // both paths so track 0 is not started as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else {
                    if (playlistRefreshPending) {
                        playTrack(0);
                        playlistRefreshPending = false;
                    }
                }
            }
            // The indicators read the saved preferences first, so they show the stored modes
            // whatever the service's playlist carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection: on connect the service is switched to the shared cache file,
     * mergeAndDelete is called with this screen's own cache file name, and the cache sync starts.
     */
    final private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio455077_cache.dat");
            // CacheSyncTask needs the cache service, so the first sync waits for this connection.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily, so ticks before that do nothing.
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
     * Progress chain: each run moves the seek bar and current time from the service and reposts
     * itself after one second while the service is playing, so it ends by itself once playback
     * stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1, which ProgressBar
                    // clamps to 0, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. A title is followed by any non-empty artist, album and year
     * in parentheses, comma-separated, and remote items append a space and the URI. Example: title
     * Jazz, artist France, empty album, year Blues gives Jazz (France, Blues). Without a title the
     * URI alone is used; with neither, the inner text is empty. The result is always wrapped in
     * the listening_to format string.
     */
    private String getShareText(AudioItem audioItem) {
        String str = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            str = audioItem.title;
            boolean stationHasCountry = false;
            boolean stationHasLocation = false;
            boolean stationHasGenre = false;
            String stationCountry = audioItem.artist;
            String stationLocation = audioItem.album;
            String stationGenre = audioItem.year;
            if ((stationCountry != null) && (stationCountry.length() > 0)) {
                stationHasCountry = true;
            }
            if ((stationLocation != null) && (stationLocation.length() > 0)) {
                stationHasLocation = true;
            }
            if ((stationGenre != null) && (stationGenre.length() > 0)) {
                stationHasGenre = true;
            }
            // Commas are added only before a later present part, so gaps leave no stray
            // separators: artist and year alone give (artist, year), year alone gives (year).
            if (stationHasCountry || stationHasLocation || stationHasGenre) {
                str = str + " (";
                if (stationHasCountry) {
                    str = str + stationCountry;
                    if (stationHasLocation) {
                        str = str + ", " + stationLocation;
                    }
                    if (stationHasGenre) {
                        str = str + ", " + stationGenre;
                    }
                } else if (stationHasLocation) {
                    str = str + stationLocation;
                    if (stationHasGenre) {
                        str = str + ", " + stationGenre;
                    }
                } else if (stationHasGenre) {
                    str = str + stationGenre;
                }
                str = str + ")";
            }
            // Only remote items append their URI; the space is added only when some text precedes
            // it.
            if (audioItem.isRemote()) {
                if (str.length() > 0) {
                    str = str + " ";
                }
                str = str + audioItem.uri;
            }
        } else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            str = audioItem.uri;
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Receives the set-ringtone service's success and error broadcasts; registered in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valvotia.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing maxAgeMillis under the
     * manager's max-age extra. onCreate passes a day, or 0 when the info dialog was open;
     * onRestart passes a day. Results come back to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.valvotia.mp3.Audio455077.PlaylistManager.action.LOAD", null, this,
                Audio455077_PlaylistManager.class);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Shows the rationale, then repeats the storage permission request with permissionRequestCode
     * as request code so onRequestPermissionsResult can tell the sound type. Declining or
     * cancelling drops the pending assignment.
     */
    private void requestPermissionWithRationale() {
        final String message = getString(R.string.file_save_permission_request);
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog routes both OK and Cancel here, so which tells them apart.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audio455077.this, new String[]{permission}, permissionRequestCode);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * First gate of a sound assignment: records the group and position, then offers the system
     * write-settings screen for this package. Its result arrives in onActivityResult under
     * REQUEST_CODE_CHANGE_SYSTEM_SETTINGS_PERMISSION, where the pending fields are used to
     * continue.
     */
    private void requestWriteSettingsPermission(int permType, int position) {
        permissionRequestCode = permType;
        permissionRequestType = position;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI selects this app's package on the settings screen.
                        intent.setData(Uri.parse("package:com.valvotia.mp3"));
                        startActivityForResult(intent,
                                REQUEST_CODE_CHANGE_SYSTEM_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    /**
     * Hands the track at position to SetRingtoneService as a ringtone, notification or alarm
     * sound. It checks, in order, mounted external storage, a playlist and an item at position;
     * each failure shows its own toast. Live streams are refused for any type, and ringtones are
     * refused on devices without phone service. itemType must be one of the three RingtoneManager
     * types, since getSoundTypeName throws on any other.
     */
    private void setItemAsSound(int position, int itemType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range position leaves the item null and shows the selected-item error.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String ringtoneName = getSoundTypeName(itemType);
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast toast = Toast.makeText(Audio455077.this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhoneService() && itemType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(Audio455077.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type as
                        // extras.
                        Intent service = new Intent(Audio455077.this, SetRingtoneService.class);
                        service.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        String folder = playlist.folder;
                        service.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", folder);
                        service.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", itemType);
                        startService(service);
                    }
                } else {
                    Toast toast = Toast.makeText(Audio455077.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(Audio455077.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String ringtoneName = getSoundTypeName(itemType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast toast = Toast.makeText(Audio455077.this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int ringtoneNameId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
                break;
            default:
                String errMsg = "Invalid type: " + String.valueOf(type);
                throw new IllegalArgumentException(errMsg);
        }
        return getString(ringtoneNameId);
    }

    /**
     * Finishes a track lookup. It clears the task and pending item at once, then posts the dialog
     * work to the handler: remove the progress dialog, compose the title and stream details from
     * lookupResult, blank artist, album and year, take the item's description, and show the info
     * dialog. The handler field is final and set at construction, so the post always happens.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String txt = "";
                    // LookupResult.empty() is compared by identity. A failed lookup and a null
                    // result both show only the item's title, with an empty stream section.
                    if ((lookupResult != null) && (lookupResult != LookupResult.empty())) {
                        // A non-empty song title goes two line separators below the item title,
                        // e.g. the station name, a blank line, then the song.
                        String nl = System.getProperty("line.separator");
                        if (lookupResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + lookupResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Status 0 selects the offline text; any other value the online text.
                        txt = getString(lookupResult.status == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        // Builds the stream section as lines: status, current and unique
                        // listeners, peak listeners, max listeners and bitrate, separated by the
                        // platform line separator with none after the last.
                        txt = txt + nl + getString(R.string.metadata_current_listeners,
                                lookupResult.currentListeners, lookupResult.uniqueListeners) + nl;
                        txt += getString(R.string.metadata_peak_listeners,
                                lookupResult.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        lookupResult.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        lookupResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = txt;
                    // Blank artist, album and year make onPrepareDialog hide those sections,
                    // leaving title, stream details and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object. The service list is reshuffled only when isSameContent finds it differs
     * from this playlist, since this playlist was already shuffled above. The indicator, the
     * stored preference and an optional toast follow; a null or empty toastMsg shows nothing.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean sameContent = false;
                if (playlist != null) {
                    sameContent = audioServicePlaylist.isSameContent(playlist);
                }
                if (!sameContent) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; readShuffleModePref turns it back with valueOf.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the toast and
                // any later getShuffleMode call.
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, then the indicator, the stored
     * preference and an optional toast; either target may be missing and is then skipped.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Picks the repeat icon for the mode and tints it with the final setColorFilter call: OFF and
     * unknown modes use the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in
     * normalColor. Does nothing if the layout has no repeat indicator.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int filterColor = normalColor;
            switch (repeatMode) {
                case OFF:
                    Drawable indicator = getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(indicator);
                    filterColor = activeColor;
                    break;

                case ONE_TRACK:
                    indicator = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(indicator);
                    break;

                case ALL_TRACKS:
                    indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(indicator);
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    break;
                default:
                    indicator = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(indicator);
                    filterColor = activeColor;
                    break;
            }

            repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon and tint it activeColor; SHUFFLE keeps the
     * current icon and tints it normalColor. Does nothing if the layout has no shuffle indicator.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor = normalColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable indicator = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(indicator);
                    filterColor = activeColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    indicator = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(indicator);
                    filterColor = activeColor;
                    break;
            }

            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * OK and Cancel share one click listener, which must check the button id; back presses and
     * outside taps reach onCancel instead, so callers reset their state in both.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onConfirm,
                                   final DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onConfirm);
        // OK and Cancel both go to onConfirm.
        builder.setNegativeButton(android.R.string.cancel, onConfirm);
        builder.setOnCancelListener(onCancel);

        builder.create().show();
    }

    /**
     * Shows pause only when playing is true and the service holds this screen's playlist,
     * otherwise play; the two are never visible together. Each button is looked up on first use
     * and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the text of the previous one; null or empty text
     * shows nothing.
     */
    private void showToast(final String txt) {
        if ((txt != null) && (txt.length() > 0)) {
            // Created with empty text and filled below, so the same instance serves every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    /**
     * Chooses the control colours. With -1, normalColor comes from the toolbar theme's text colour
     * if a toolbar theme is set; otherwise the given colour is used. activeColor starts equal to
     * normalColor and becomes the theme's inactive variant when a toolbar theme exists. Play,
     * pause, prev, next, title and time labels get normalColor; the shuffle and repeat indicators
     * get activeColor.
     */
    private void applyTheme(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // A resolved id of 0 means the theme sets no toolbar theme, so normalColor keeps
                // its previous value.
                normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = toolbarForegroundColor;
        }
        // activeColor must follow normalColor here, so a missing toolbar theme leaves both equal.
        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }
        ImageView prevIndicatorImageView = (ImageView) findViewById(R.id.prev);
        if (prevIndicatorImageView != null) {
            prevIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicatorImageView = (ImageView) findViewById(R.id.next);
        if (nextIndicatorImageView != null) {
            nextIndicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }
    }

    /**
     * Looks up the total-time label once and caches it; without that view in the layout the text
     * is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects position in this playlist, then, when the adapter yields an item there and the
     * service is known, gives the playlist to the service with auto-play off and sends a play
     * intent carrying the index. Without a live connection the intent is also used to bind;
     * otherwise the controls are refreshed now. With no service reference nothing is played,
     * though the current index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter; a null adapter or item means no play intent is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Dropping the cached title view makes updateControls take the service's
                // now-playing text instead of keeping the old status text.
                trackTitleView = null;
                // Binding with the play intent and BIND_AUTO_CREATE creates the service if needed
                // and brings the connection callback, which then refreshes the controls.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the activity type and adds a suffix: Audio becomes audio_event.
     */
    private static String getAnalyticsEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for cache status change, downloaded and deleted broadcasts, and
     * unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's cache state, so each change redraws them.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded playlist.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When isIdenticalTo matches the playlist field, which callers have already set to
                // the loaded list, index matching is skipped and only the playback state is
                // copied.
                if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing a playlist that isSameAs does not match keeps its own
                    // list: no state is copied and no playlist is handed over.
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Carries the service's current track into the loaded list. The service's
                    // index is kept if that row still holds the playing item; otherwise the loaded
                    // list is searched by item, then by URI. Example: the service is at index 3
                    // playing X but its row 3 is not X, so X is searched in the loaded list, and
                    // its position there becomes the index.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, which saveListPosition later
                // stores as the player state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this one and
     * is synced to the service; a missing stored copy triggers expansion; an expansion error or
     * finished expansion ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when a service exists and either holds no
                // playlist or holds one that isSameAs the old playlist here.
                boolean playing = audioService != null;
                if (playing && (audioService.getPlaylist() != null)) {
                    playing = audioService.getPlaylist().isSameAs(playlist);
                }
                // Modes are read before the swap and applied to the loaded list, so the stored
                // preferences override whatever the loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through its static holder rather than in the
                // intent.
                Playlist loadedPlaylist = Audio455077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back through the manager; the expanded branch skips
                    // this because the expand request already asked the manager to save.
                    savePlaylist();
                    // Points the service at the new object when it was playing the old list, even
                    // after syncServicePlaylist handed it over.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored copy: rebuild the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null;
                if (playing && (audioService.getPlaylist() != null)) {
                    playing = audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio455077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Negative positions are ignored; any other tapped row is played through playTrack.
     */
    @Override
    public void onRowClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the saved position. With a service known, it runs a pending auto-play track or a
     * pending refresh (track 0). Playback starts only when the service is stopped, or paused on a
     * different playlist, so a paused track of this playlist is not restarted; the pending markers
     * are cleared either way.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio455077);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data so the saved row exists to scroll to.
        restoreListPosition();
        if (playlist != null) {
            if ((audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    // Example: service paused on this playlist → isSame is true and nothing
                    // restarts; paused on another playlist → the auto-play track starts.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else {
                    if (playlistRefreshPending) {
                        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                            playTrack(0);
                        }
                        playlistRefreshPending = false;
                    }
                }
            }
        }
    }

    /**
     * Places a playlist built without tracks, carrying the current modes, in the manager's static
     * holder, then asks the manager to fill it from the track resource arrays and save it to
     * PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvotia.mp3.Audio455077.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio455077_PlaylistManager.class);
        // The application context is used for the intent, while the builder gets the activity.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455077/playlist_1";
        builder.type = PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The activity's class name is the playlist id, as in the non-expandable path of onCreate.
        builder.id = getClass().getName();
        Audio455077_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455077_track_files);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455077_track_titles);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455077_track_descriptions);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455077_track_types);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The stored preference comes first; the fallbacks run only if readShuffleModePref returns
     * null, which happens only when getPrefs returns null. Because the preference read defaults to
     * SEQUENTIAL, a fresh install yields SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored preference, which defaults to OFF, then the
     * playlist, the service, and OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Private preferences shared by every instance of this screen under PREFS_NAME.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if a stored name no longer matches a RepeatMode
     * constant.
     */
    private RepeatMode readRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same parsing as readRepeatModePref, with SEQUENTIAL as the default name.
     */
    private ShuffleMode readShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition in the activity-level preferences, or row 0
     * when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, the playlist's playback state name and its current
     * index in the activity-level preferences. Does nothing before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. a single row taller than the list; 0 is
            // stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        String stateStr = playlist.playbackState.name();
                        editor.putString(PREF_PLAYER_STATE, stateStr);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this screen's; most
     * control updates and all playback broadcasts are ignored otherwise.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455077_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The shared checker decides reachability of the parent screen for the material flavor.
     */
    @Override
    protected boolean isParentReachable() {
        String flavor = "material";
        return parentChecker.isReachable(this, flavor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Candidate parent class names, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        int id = R.array.activity_000_classes;
        return res.getStringArray(id);
    }

    /**
     * Before Android M write-settings access is not a runtime grant, so true is returned; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE; a null TelephonyManager counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only, removed or unmounted storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String extStorage = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();
        return extStorage.equals(state);
    }

    /**
     * Back from the write-settings screen. With the grant in place, a still-pending assignment
     * moves on to the storage permission step; without it the assignment is dropped. Every request
     * code, including this one, is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHANGE_SYSTEM_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Both fields must still hold the request saved before leaving; -1 in either
                    // means it was already cleared.
                    if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                        requestStoragePermissionAndSet(permissionRequestCode,
                                permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second gate of a sound assignment. With storage permission granted, it sets the sound at
     * once and clears the pending request; otherwise it asks for the permission, through the
     * rationale dialog when the platform suggests one, and onRequestPermissionsResult finishes the
     * job. permType doubles as the request code.
     */
    private void requestStoragePermissionAndSet(final int permType,
                                                final int position) {
        this.permissionRequestCode = permType;
        this.permissionRequestType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale path keeps the pending fields so its own request can use them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissionWithRationale();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, permType);
            }
        } else {
            // Groups other than the three sound groups do nothing here.
            switch (permType) {
                case MENU_GROUP_RINGTONE:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared only on the direct path; the permission paths clear it in their own
            // callbacks.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Rebuilds the control strip from the service. If the service is absent or holds another
     * playlist, the strip resets: seek bar disabled at 0, both times 0:00, title no_track, blink
     * stopped, rows redrawn. Otherwise it sets the bar's max and progress, times and title from
     * the service, restarts the progress chain while playing, reinstalls the seek listener and
     * sets the play/pause buttons.
     */
    private void updateControls() {
        // Looked up on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // audioService is checked first so isCurrentPlaylistPlaying is not asked about a
            // missing service.
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service's now-playing text replaces the title only when no title view is
                // cached, no status is kept, or the status is the no_track text, so a message set
                // by an error broadcast stays visible.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int position = audioService.getPosition();
                String currentTimeText = "0:00";
                // -1 means no position: the bar goes to 0 and the label keeps 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTimeText);

                String totalTimeText = "0:00";
                // Duration is read again for the label; -1 keeps 0:00.
                duration = audioService.getDuration();
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTimeText);

                // The one-second progress chain runs only while playing.
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on every call; the listener reads fields, so a fresh one always sees the
            // current service.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    // Programmatic setProgress calls also reach this listener, so fromUser limits
                    // seeking to drags. When another playlist is playing, dragging only moves the
                    // label.
                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A swatch of -1 keeps the controls' background; the foreground colour goes to applyTheme,
     * where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorRgb, int toolbarForegroundRgb) {
        if (swatchColorRgb != -1) {
            toolbarColor = swatchColorRgb;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(toolbarForegroundRgb);
    }

    /**
     * Saves the track-info dialog contents, the pending lookup item, the refresh action flags,
     * expandability and status text so onCreate can rebuild them. The pending item is saved only
     * when a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is kept out of the bundle.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * The request code is the sound's menu group, and permissionRequestType holds the row
     * position. An empty result array, as when the request is interrupted, counts as denied. The
     * pending request is cleared afterwards whatever the outcome, including for codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // Only the first result matters, since one permission is requested at a time.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionRequestType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Builds a row's context menu, each entry carrying the row index as item id. It adds track
     * info when the item exists, the sound entries allowed by their flags (ringtone also needs
     * phone service), share, and download entries. An invalid index or missing playlist leaves the
     * menu empty.
     */
    @Override
    public void onRowContextMenu(ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // The header is the track title when there is an item, or a generic title
                // otherwise.
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                int stringId = R.string.audio_context_menu_title;
                menu.setHeaderTitle(stringId);
            }
            if (showRingtoneMenu) {
                // Ringtone is offered only on devices with phone service, matching the check in
                // setItemAsSound.
                if (hasPhoneService()) {
                    menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries follow the track's cache state.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(audioItem.uri) : null;
                CacheItem.CacheState state = (cacheItem != null) ? cacheItem.state : CacheItem.CacheState.NONE;
                // A saved or downloaded file offers deletion; a queued or running download offers
                // cancelling; anything else offers both download options. Without a cache service
                // the state counts as NONE.
                if (((cacheItem != null) && cacheItem.saved) || (state == CacheItem.CacheState.DOWNLOADED)) {
                    menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete_download);
                } else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                }
            }

        }
    }

    /**
     * Item id -1 marks entries not built from a row; they and unknown groups go to the superclass,
     * everything else returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean handled = true;
        switch (groupId) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    // Storing the item and showing the progress dialog starts the lookup, because
                    // onPrepareDialog launches it from pendingTrackItem.
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_RINGTONE: {
                if (showRingtoneMenu) {
                    // Sound entries pass two gates in order: system write-settings, then storage
                    // permission.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_GROUP_RINGTONE, pos);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, pos);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_GROUP_NOTIFICATION_SOUND, pos);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, pos);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(MENU_GROUP_ALARM_SOUND, pos);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, pos);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String str = getShareText(audioItem);
                            // An empty text falls back to the app name in the listening_to string.
                            if (str.length() == 0) {
                                str = getString(R.string.listening_to,
                                        AppUtils.getAppName(Audio455077.this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, str);
                        } else {
                            Toast toast = Toast.makeText(Audio455077.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio455077.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Download and play: a PLAY intent for the audio service is wrapped in a
                        // PendingIntent and given to the cache service with the download request.
                        // The intent carries the row index, player type 0, playlist id, the
                        // manager prefix, the title when present and a further PendingIntent that
                        // loads PLAYLIST_FILENAME.
                        int reqId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.valvotia.mp3.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455077_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.valvotia.mp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio455077_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own request code from IdGenerator, so it is
                        // not matched with and replaced by another PendingIntent for an equal
                        // intent.
                        intent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, reqId, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            // Without a bound cache service, the same request goes as a DOWNLOAD
                            // intent carrying the autoplay flag and PendingIntent.
                            if (audioCacheService != null) {
                                String uri = audioItem.uri;
                                audioCacheService.download(uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(Audio455077.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        Intent service = null;
                        // A bound cache service takes the download call directly; otherwise a
                        // DOWNLOAD intent without autoplay starts the service.
                        if (audioCacheService == null) {
                            service = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadSimple(audioItem.uri);
                        }
                        if (service != null) {
                            startService(service);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME: {
                playTrack(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and reset act on the service only when the row is the current
                    // track of the playlist the service holds.
                    boolean selectedCurrent = playlist.isSameAs(audioService.getPlaylist());
                    selectedCurrent = selectedCurrent && playlist.isCurrentIndex(pos);
                    if (selectedCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean selectedCurrent = playlist.isSameAs(audioService.getPlaylist());
                    selectedCurrent = selectedCurrent && playlist.isCurrentIndex(pos);
                    if (selectedCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Resetting the current track seeks to 0 and zeroes its stored progress; other rows
            // only have stored progress zeroed, which needs the cache service. Rows are redrawn
            // only when something changed.
            case MENU_GROUP_RESET_POSITION: {
                if ((audioService != null) && (playlist != null)) {
                    boolean rowChanged = false;
                    boolean selectedCurrent = playlist.isSameAs(audioService.getPlaylist());
                    selectedCurrent = selectedCurrent && playlist.isCurrentIndex(pos);
                    if (selectedCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        }
                        rowChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(pos), 0);
                        rowChanged = true;
                    }
                    if (rowChanged) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes to the bound cache service directly, or through a DELETE intent
            // otherwise.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent service = new Intent("com.valvotia.mp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                            startService(service);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Background check of cache records against files and playback. A saved item whose file is
     * gone, or any saved item while the cache is off, loses its saved flag; a DOWNLOADED item
     * becomes saved when its file exists and goes back to NONE otherwise. With a service it also
     * restarts queued downloads when auto-download is on, marks stale PLAYING or STREAMING records
     * STOPPED, and stamps the playing item STREAMING, PLAYING or PAUSED. It returns whether
     * anything changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields through it.
         */
        Audio455077 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Copied once so the whole pass uses one service reference.
            final AudioService audioService = activity.audioService;
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistIsCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When another playlist plays, rows are matched against an empty item, so no
                    // row counts as current.
                    AudioItem currentPlayItem = playlistIsCurrent ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = currentPlaylist.size();
                    // Checked per row so a cancelled task stops early.
                    for (int i = 0; (i < size); i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentPlay = audioItem.matches(currentPlayItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.saved) {
                                    // A disabled cache counts as a missing file, as does an empty
                                    // file name. Example: cache off and item saved → found is
                                    // false → the saved flag is cleared.
                                    boolean found = cacheEnabled;
                                    if (found) {
                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(item.fileName);
                                            found = new File(path).exists();
                                        } else {
                                            found = false;
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cacheEnabled;
                                    if (found) {
                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(item.fileName);
                                            found = new File(path).exists();
                                        } else {
                                            found = false;
                                        }
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items restart only with auto-download on and only for
                                // downloadable, non-live tracks; otherwise a PLAYING or STREAMING
                                // record that is not the service's current track becomes STOPPED.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistIsCurrent || !isCurrentPlay) {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's state comes from the service: playing marks
                            // STREAMING or PLAYING, paused marks PAUSED, and a stopped service
                            // changes nothing.
                            if (playlistIsCurrent) {
                                if (isCurrentPlay) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else {
                                        if (audioService.isPaused()) {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states stay as they
                    // are.
                    int size = currentPlaylist.size();
                    for (int i = 0; (i < size); i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.saved) {
                                    boolean found = cacheEnabled;
                                    if (found) {
                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(item.fileName);
                                            found = new File(path).exists();
                                        } else {
                                            found = false;
                                        }
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = cacheEnabled;
                                    if (found) {
                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(item.fileName);
                                            found = new File(path).exists();
                                        } else {
                                            found = false;
                                        }
                                    }
                                    if (found) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or one with no changes leaves the list as is.
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh CacheSyncTask, replacing one still running, once the cache service connects or
     * the playback state changes.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the old task; it also stops at its next per-row
            // isCancelled check.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The playlist travels through the manager's static holder, set here before the SAVE intent
     * starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.valvotia.mp3.Audio455077.PlaylistManager.action.SAVE",
                null, this, Audio455077_PlaylistManager.class);
        i.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio455077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void stopTimeBlink() {
        // Does nothing before the label is cached; otherwise it stops the timer and forces the
        // label visible, since the blink may have stopped on its hidden phase.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the options menu, pins share to the toolbar when showShareButton is set, and keeps
     * the refresh item only when needRefreshAction is set, replaying a deferred progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned as an always-shown action with its own icon; otherwise it is removed
        // from the menu.
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh item stays, so showRefreshAction knows
        // whether it can act now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the current modes; any shuffle
     * mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                ShuffleMode shuffleMode = getShuffleMode();
                // Only these two submenu entries exist, so any other shuffle mode is shown as on.
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; branches that mark executed return true, the rest fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean executed = false;
        switch (item.getItemId()) {
            // Only a toast is shown for this item.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(Audio455077.this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                executed = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so the expanded list scrolls back to it through
                // restoreListPosition.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                executed = true;
                break;
            }

            // Shuffle entries go through setShuffleMode without a toast, as the checked menu entry
            // already shows the mode.
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                String toastMsg = null;
                setShuffleMode(shuffleMode, toastMsg);
                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                String toastMsg = null;
                setShuffleMode(shuffleMode, toastMsg);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat entries need a playlist; without one they do nothing.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    String toastMsg = null;
                    setRepeatMode(repeatMode, toastMsg);
                    executed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    String toastMsg = null;
                    setRepeatMode(repeatMode, toastMsg);
                    executed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    String toastMsg = null;
                    setRepeatMode(repeatMode, toastMsg);
                    executed = true;
                }
                break;
            }

            // Share text prefers the service's now-playing text, followed by the URI of a remote
            // current item. The no_track text is never shared.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is shared through
                    // getShareText.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = getShareText(audioItem);
                    }
                }
                // An empty result falls back to the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(Audio455077.this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                executed = true;
                break;
            }

            // Stop needs a service; the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                executed = true;
                break;
            }

            default:
                break;
        }
        return executed || super.onOptionsItemSelected(item);
    }

    /**
     * Handles taps on the control strip: play, pause, stop, prev, next, shuffle and repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // getCurrentIndex may return -1 when no track is selected; that value is sent
                    // as the index.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service when it plays this playlist; otherwise they
                // only move this playlist's current index and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio455077.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(Audio455077.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                String toastMsg = null;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastMsg);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the managed dialogs: the track info dialog around a freshly inflated view, kept in
     * trackInfoView for onPrepareDialog and for saving the scroll offset, or a cancellable
     * progress dialog for lookups.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent because the dialog hosts it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup so its result does not
                // open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Runs before each showing. For the info dialog it writes the stored fields into the view,
     * hiding heading, divider and text of each empty section. For the progress dialog it starts
     * the lookup matching pendingTrackItem, or posts an error runnable when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is written while the dialog is not meant to show or before its view
                // exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String msg = "";
                    // An empty or missing title shows the track_has_no_title text.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        msg = getString(R.string.track_has_no_title);
                    } else {
                        msg = trackInfoTitle;
                    }
                    view.setText(msg);
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: null or empty text hides heading, divider
                // and text; otherwise all three show.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoArtist);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoAlbum);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoYear);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoDescription);
                        infoView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only after the description, the last
                        // section, has been filled.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out, when the
                            // full height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are looked up over the network unless their URI equals
                    // lastBadHtml, in which case only the title is shown.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            TrackInfoLoadTask task = new TrackInfoLoadTask(new Audio455077_TrackInfoLookupListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, LookupResult.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        InfoCallback listener = new Audio455077_TrackInfoCallback(this, audioItem);
                        // Asset tracks are opened from the app's assets, prefixed by the playlist
                        // folder when one is set. Example: folder music and URI a.mp3 open
                        // music/a.mp3.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A null or empty folder leaves the URI as the asset path.
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio455077_FallbackTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Other tracks have their metadata read from the URI by
                            // ArtworkLoadTask.
                            ArtworkLoadTask task = new ArtworkLoadTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed and the user told. The removal is posted because this code runs while
                    // that dialog is being shown.
                    if (handler != null) {
                        handler.post(new Audio455077_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so a later restoreListPosition can find it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back on a stopped screen with an expandable playlist: an EXPANDED status re-runs expansion,
     * a SAVED status reloads the stored file with a day as max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's last stored status decides the reload path.
            PlaylistStatus status = Audio455077_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the playback and cache services unless already bound, registers the four local
     * receivers once each, and refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.valvotia.mp3.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                // START intent with player type 0; BIND_AUTO_CREATE creates the service if needed.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service holds the rows' download states.
        if (!cacheServiceBound) {
            // bindService reports whether binding began; that result becomes the bound flag before
            // the connection arrives, so onStop can still unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.mp3.Audio455077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already under way, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views, so onStart can redo
     * all of it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skips a second save while the manager is still saving.
            if (!Audio455077_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a bind was requested and the connection never arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Expands the refresh action view as progress; before the menu exists it sets
     * startProgressWhenReady so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any deferred progress request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets up views and listeners, restores saved state, then obtains a playlist: expandable ones
     * load from file through the manager, others are built from the resource arrays straight away.
     * If the manager is already loading, it only sets flags and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455077_activity_title);

        // Inflates the music controls into the stub; the stub is hidden if inflation returns
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutId = R.layout.music_controls;
            stub.setLayoutResource(layoutId);
            // NO_ID keeps the inflated root's own id, so findViewById(R.id.music_controls) later
            // finds the LinearLayout that onToolbarSwatchReady colours.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }


        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio455077.this);
        playlistView.setLayoutManager(layoutManager);
        // Looked up once; the id is used for fallback share text.
        if (appId == -1) {
            appId = AppUtils.getAppNameId(this);
        }
        // showingInfo is true when the info dialog was showing or a lookup was pending, and forces
        // a load with max age 0.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once playlist and service are ready; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;

        // A load already running in the manager is not started again.
        if (!Audio455077_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455077_track_types, R.array.Audio455077_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // An open info dialog forces a load with max age 0 instead of a day.
                if (showingInfo) {
                    maxAgeMillis = 0;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio455077/playlist_1";
                builder = builder.withTracks(this, R.array.Audio455077_track_files,
                        R.array.Audio455077_track_titles,
                        R.array.Audio455077_track_descriptions,
                        R.array.Audio455077_track_types);
                builder.type = PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a first launch recomputes expandability; a recreated activity keeps the saved
            // values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio455077_track_types, R.array.Audio455077_track_files);

                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets its refresh progress back.
            if (Audio455077_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loaded again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowManager.getDefaultDisplay();
        if (disp != null) {
            lastDisplayRotation = disp.getRotation();
        }

        // -1 selects the toolbar theme's colours until a swatch arrives through
        // onToolbarSwatchReady.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies playback broadcasts to the controls; registered in onStart and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is absent or holds another playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);

                // A missing or unknown state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows pause, stops the blink and resets the bar and time to 0 with
                    // the new title.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets bar and time, shows play and stops the blink; the bar is
                    // looked up again because onStop may have dropped it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared unless it already shows the no_track text.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the whole strip, which also restarts the progress chain.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play and blinks the time label until playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    }

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change re-syncs cache records so rows show the new play state.
                startCacheSync();

            } else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar only when it is cached, though the time label
                // would also update with it.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // Text arriving while stopped is blanked unless the label shows no_track.
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    // Empty or missing text shows the no_track string.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valvotia.mp3.broadcast.ERROR".equals(action)) {
                // Error messages replace the title and become the status text, which
                // updateControls then leaves in place.
                String message = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation and consulted by
     * updateControls and the receiver, then writes it to the cached title label.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Cancels any lookup, drops the pending item and the service reference, and stops the blink
     * timer before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }
}
