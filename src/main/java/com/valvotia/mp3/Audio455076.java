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
import android.content.res.Resources;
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
import android.widget.AdapterView;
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
 * Activity that is the click listener for its control buttons and both row listeners for
 * PlaylistAdapter, so the play controls, row taps and row menus all act on the same playlist,
 * audioService and cacheService fields on the main thread.
 */
public class Audio455076 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnRowClickListener,
        PlaylistAdapter.OnRowContextMenuListener
{

    /**
     * Context-menu group id for the track-info entry; onContextItemSelected dispatches on the
     * group id and reads the track index from the item id.
     */
    private static final int INFO_TRACK = 6;
    /**
     * Group id for "set as ringtone"; SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND are
     * also passed as permission request codes and matched again in onRequestPermissionsResult and
     * requestTrackSetPermission.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE_TRACK = 4;
    /**
     * Dialog ids given to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog; they are a separate id space from the menu group ids above.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int SHOW_CACHE_DIALOG = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Uri compared in isNewHtml: a live-stream lookup starts only when the item's uri differs from
     * this value; it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track-info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog so a recreated dialog opens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, set by showTrackInfo and kept in the saved
     * state so onPrepareDialog can refill a dialog the system recreates.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the info
     * views only while it is set, and onCreate asks for a fresh playlist load (max age 0) when it
     * was restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up: set by the INFO_TRACK menu action before the progress
     * dialog opens, read by onPrepareDialog, and cleared when the result is shown or the lookup is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    MetadataLoader pendingTask;

    /*
     *
     *      Member Data
     *
     */

    int sourceId = -1;

    private static boolean defaultEnabled = true;
    /**
     * Shared ParentChecker that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * When set and both a playlist and a service exist, refreshPlaylistView or the service
     * connection plays track 0 and then clears it.
     */
    private boolean refreshPending;
    /**
     * Whether the track resources need expanding, as Playlist.isExpandable reports; it gates
     * loading and saving the JSON playlist file and the refresh on onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * expand the refresh action once refreshMenuItem is found.
     */
    private boolean startProgressPending;
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
     * title must be fetched again, and saved so a recreated activity shows the same line.
     */
    private String statusText;

    /**
     * Player mode read from PodcastPreferences each time the activity starts.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;
    /**
     * Tint for the play, pause, previous and next buttons, the title and the time labels;
     * applyThemeColors replaces it once the theme or toolbar swatch is known.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from accentColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Dark toolbar swatch painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /**
     * Refresh action item whose action view is expanded while an expand is running; null before
     * the menu is built or when the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity's playlist; replaced by each loaded or expanded playlist, or by the service's
     * own instance when both hold the same playlist.
     */
    private Playlist playlist;

    /**
     * The views below are found lazily with findViewById and cached; onStop and playTrack null
     * some of them so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;

    /**
     * A single Toast reused by showToast, so a quick series of messages replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Service instance taken from the binder in boundServiceConnection; it stays set after a
     * disconnect and is only dropped in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected; bindRequested is set as soon as bindService is called,
     * which stops onStart binding twice and makes onStop unbind even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means "not registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Bound cache service holding download and playback state per track uri; null until
     * cacheServiceConnection runs.
     */
    private AudioCacheService cacheService;

    /**
     * Result of bindService for the cache service, cleared on disconnect and in onStop.
     */
    private boolean cacheBound;

    // list of things that we can set as ringtone, etc. from the track list menu
    private boolean ringtoneEnabled = true;
    /**
     * Like ringtoneEnabled, these flags decide which entries onRowContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar share action is shown as an icon or removed from the options
     * menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once by refreshPlaylistView or the service connection.
     */
    private int autoPlayTrack = -1;
    /**
     * Current phase of the paused-time blink; each blink tick applies it and flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Latest cache reconciliation task; startCacheSync cancels it before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Main-thread handler created with the activity, used to post dialog work from metadata
     * callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Pending set-as-sound request carried through the rationale dialog, the system permission
     * prompt and the write-settings screen; -1 in both means none, and every exit path of that
     * flow resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /*
     *
     *      Internal Functions
     *
     */

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text: the title, then "(artist, album, year)" with only the non-empty
        // parts, then the uri for remote items; with no title the uri alone is used. For example
        // title "Song", artist "A", album "B", no year gives "Song (A, B)". Whatever the branch,
        // including a null item, the text is passed through the listening_to format string.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items also carry their uri, separated from the title by one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            } else {
                // Without a title the uri stands in; with neither, the format receives an empty
                // string.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the pending action, then either runs setTrackAsSound at once when
     * WRITE_EXTERNAL_STORAGE is already granted, or asks for it; the system's answer comes back to
     * onRequestPermissionsResult with trackMenuAction as the request code and the index taken from
     * permissionItemIndex.
     */
    private void requestTrackSetPermission(int trackMenuAction, int trackIndex) {

        permissionRequestCode = trackMenuAction;
        permissionItemIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission
                (Audio455076.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is made only after the user accepts
            // the explanation dialog; declining or cancelling it drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio455076.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog passes this same listener to both buttons,
                                // so the button id decides between requesting and giving up.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio455076.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system prompt is shown directly, using the menu action
                // as request code.
                ActivityCompat.requestPermissions(
                        Audio455076.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        trackMenuAction);
            }
        } else {
            // call the permission granted callback directly
            switch (trackMenuAction) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission was already held, so no callback will follow and the pending request is
            // cleared here.
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks Audio455076_PlaylistManager to load the saved playlist file if it is not older than
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.valvotia.mp3.Audio455076.PlaylistManager.action.LOAD",
                null,
                Audio455076.this,
                Audio455076_PlaylistManager.class);
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.FILENAME",
                "Audio455076_playlist.json");
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * Turns a metadata result into the track-info dialog: clears the pending lookup, then on the
     * main thread removes the progress dialog, fills the trackInfo fields and shows the info
     * dialog. The work is posted to uiHandler so the dialog calls run on the main thread whichever
     * thread delivers the callback.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio455076.this.removeDialog(SHOW_CACHE_DIALOG);

                    String shoutcast = "";
                    String lineSeparator = System.getProperty("line.separator");

                    // A null or empty result shows only the item's title, and the
                    // stream-statistics text stays empty so onPrepareDialog hides that section.
                    if ((result == null) || (result == LookupResult.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        // A non-empty song title is added under the item title after a blank line;
                        // for example "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        String description = result.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        int statusId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusId) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are reset to empty here, so those sections of the
                    // dialog stay hidden for freshly loaded info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; a non-zero offset only comes from
                    // the saved instance state.
                    trackInfoScrollY = 0;

                    Audio455076.this.showingTrackInfo = true;

                    // showDialog builds the dialog through onCreateDialog the first time and
                    // refills its views through onPrepareDialog every time.
                    Audio455076.this.showDialog(SHOW_TRACK_INFO_DIALOG);

                    Audio455076.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; every other mode
     * resets the shuffle icon and tints it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist, to the service's playlist, to the indicator and
     * to the preferences, then shows the message if one is given. Switching to SHUFFLE reorders
     * the activity playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when isSameContent does not match the
                // activity's playlist, so a playlist the activity has just shuffled is not
                // shuffled a second time.
                boolean matches = (playlist != null) && servicePlaylist.isSameContent(playlist);
                if (matches == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which loadShuffleMode reads back, so the stored
                // value wins over the playlist's own mode later.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive color; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both tinted with the accent color after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                // Any other mode resets the icon and returns before the shared tint at the end.
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, updates the indicator,
     * stores it under REPEAT_MODE for loadRepeatMode, then shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener test,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, test)
                .setNegativeButton(android.R.string.cancel, test)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and holds this
     * activity's playlist, play in every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isBusy = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isBusy == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isBusy == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live-stream lookup is started.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = ((html != null) && (html.equals(lastBadHtml) == false));
        return isNew;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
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
     * Asks the user to open the system write-settings screen for this package; that screen is
     * started with request code 50, and onActivityResult for 50 continues with
     * requestTrackSetPermission using the pair recorded here.
     */
    private void requestWriteSettingsPermission(int trackMenuAction, int trackIndex) {

        permissionRequestCode = trackMenuAction;
        permissionItemIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valvotia.mp3"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    // brings the service's playlist in line with a freshly loaded one and hands it to the service
    private void syncServicePlaylist(Playlist loaded) {
        // Hands a freshly loaded playlist to the service. When the service's playlist is neither
        // the identical object nor isSameAs the loaded one, the service keeps its own and nothing
        // is handed over. Otherwise, for a non-identical match, the loaded copy takes the
        // service's current position and playback state before it replaces the service's playlist;
        // with no service playlist the loaded one is handed over as it is.
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service playlist's index is reused only if the item there is the item
                    // the service is actually on; otherwise the current item is looked up in the
                    // loaded list, first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded playlist's
                    // current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            // Each place that hands a playlist to the service also sets startIndex to 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * Finds the total-time label once and caches it; if the layout has no such view the call does
     * nothing.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A themeAccentColor of -1 means "derive it": the text color of the toolbar theme becomes the
     * accent, and if the theme attribute is missing the accent keeps its previous value. The
     * inactive color is then derived from the accent through the same theme, or equals the accent
     * when there is none.
     */
    private void applyThemeColors(int themeAccentColor) {

        if (themeAccentColor == -1) {
            int themeAttributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttributeId != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, themeAttributeId);
                themeAccentColor = ThemeUtils.getTextColor(themeContext);
                accentColor = themeAccentColor;
            }
        } else {
            accentColor = themeAccentColor;
        }

        // Secondary starts equal to accent so it has a value even without a toolbar theme.
        secondaryColor = accentColor;
        int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttribute != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, themeAttribute);
            secondaryColor = ThemeUtils.getInactiveColor(themeContext, accentColor);
        }

        // use play color: colorAccent
        View playView = findViewById(R.id.play);
        // Views are cast to the types the layout is expected to use; a missing view is skipped.
        if (playView != null) {
            ((ImageView) playView).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        View pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            ((ImageView) pauseView).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        View trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            ((TextView) trackTitle).setTextColor(accentColor);
        }

        View currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            ((TextView) currentTime).setTextColor(accentColor);
        }

        View prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            ((ImageView) prevButton).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        View nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            ((ImageView) nextButton).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // use indicators color: the secondary color until active
        View shuffleButton = findViewById(R.id.indicator_shuffle);
        // Indicators get the inactive color here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the accent color when a mode is active.
        if (shuffleButton != null) {
            ((ImageView) shuffleButton).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        View repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            ((ImageView) repeatButton).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a list screen rather than a detail screen for AndromoActivity.
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // AndromoActivity leaves the window color to its default handling for this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared ParentChecker with the "material"
        // key.
        return helper.isReachable(this, "material");
    }

    /*
     *
     *      Internal Functions
     *
     */

    private void setTrackAsSound(int itemIndex, int ringtoneType) {

        // Checks in order that external storage is mounted, a playlist exists, the index gives an
        // item, the item is not a live stream and a ringtone is only set on a phone; the first
        // failing check shows a toast and returns. Otherwise SetRingtoneService is started with
        // the item, the playlist folder and the type, and it answers with the broadcasts
        // SetRingtoneReceiver listens to. getSoundTypeName throws for anything but the three
        // RingtoneManager types.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // verify we have a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get the item and make sure it isn't null
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // verify it isn't a live stream
        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // make sure it's a permissible ringtone operation
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // send the message to update the sound
        Intent msgIntent = new Intent(this, SetRingtoneService.class);
        msgIntent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", item);
        msgIntent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        msgIntent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(msgIntent);
    }

    /**
     * Finds and caches the current-time label the first time it is needed.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }


    /**
     * Marks trackIndex current, hands this playlist to the service with autoplay off and sends the
     * play action with the index. Nothing is sent when the adapter has no item at that index or
     * the service is not connected yet. recyclerView must already be set, since its adapter is
     * read without a null check.
     */
    private void playTrack(int trackIndex) {

        // update the items current index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // attempt to get the selected track from the adapter, verify that it isn't null
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {

                // set the audio service's active playlist and autostart status
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", trackIndex);
                this.startService(playIntent);

                // Clearing the cached title view makes updateSeekBar fetch the title from the
                // service and setTrackTitle look the view up again.
                trackTitleView = null;              // cause it to refresh

                // update if bound, otherwise update when bound
                if (serviceBound) {
                    updateSeekBar();
                } else {

                    // try to bind to the service
                    bindRequested = true;
                    // Binding with the play intent lets boundServiceConnection update the screen
                    // once the service is connected.
                    bindService(playIntent, boundServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

    }

    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    private void setTrackTitle(String title) {

        // The text is remembered even when the view is missing, so it can be saved and compared
        // later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an expand of the playlist from the resource arrays: an empty automatic playlist with
     * the current modes and this class's name as id is set as the manager's current playlist, the
     * EXPAND request carries the array ids and asks for a save afterwards, and the refresh
     * progress is shown. The local playlist shadows the field, which stays unchanged until
     * PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {

        Intent msgIntent = new Intent(
                "com.valvotia.mp3.Audio455076.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio455076_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455076/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Playlist playlist = builder.build();
        Audio455076_PlaylistManager.setCurrentPlaylist(playlist);

        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455076_track_files);
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455076_track_titles);
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455076_track_descriptions);
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455076_track_types);
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.FILENAME",
                "Audio455076_playlist.json");
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(msgIntent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, restores the scroll
     * position, then handles a pending autoplay or refresh. Playback starts only when the service
     * is stopped, or paused on a different playlist; for example a service paused on this same
     * playlist keeps its pause and the requested autoplay track is dropped. Both requests are
     * cleared whether or not playback started.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // set the recycler view adapter
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio455076));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {

            // see if we need to skip to a specific track index
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceMatches = playlist.isSameAs(servicePlaylist);
                // isPlaying here means "allowed to start playback", computed from the service's
                // stopped or paused state.
                boolean isPlaying = audioService.isStopped() || (audioService.isPaused() && (serviceMatches == false));
                if (isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameAsExpanded = playlist.isSameAs(servicePlaylist);
                boolean isPlaying = audioService.isStopped() || (audioService.isPaused() && (sameAsExpanded == false));
                if (isPlaying) {
                    // set the active track to zero and play it
                    playTrack(0);
                }
                refreshPending = false;
            }


        }
    }

    /**
     * Preferences file named after the package plus ".AudioActivity", shared by name with any
     * other code using that name; it holds the shuffle and repeat modes. Scroll position uses
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        String keyName = "com.valvotia.mp3" + ".AudioActivity";
        return Audio455076.this.getSharedPreferences(keyName, MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns a value whenever preferences exist, since a missing key defaults to
     * OFF, so the playlist, service and OFF fallbacks are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored string that is not a constant name makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row stored under "listIndex", or to the first row when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
    }

    /**
     * True whenever the bound service holds a playlist that isSameAs this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as progress when the menu item exists; otherwise the request
     * is kept in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean pendingStart = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingStart = false;
        }

        startProgressPending = pendingStart;
    }

    /**
     * Collapses the progress and also cancels any request waiting for the menu.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Repaints the seek bar and current time, then posts itself again after 1000 ms while the
     * service reports playing, so the loop ends by itself once playback stops. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Always looks the seek bar up again, since onStop clears it. When the service holds this
     * playlist it enables the bar, sets its maximum to the duration, refreshes a stale title,
     * shows position and duration, starts the 1000 ms updater while playing, attaches the drag
     * listener and sets the play/pause buttons. Otherwise it resets everything to "0:00" and the
     * no_track title, stops the blink and redraws the rows.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when the view is not cached, no
                    // text was set, or the placeholder no_track text is shown.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String currentTitle = audioService.getNowPlayingText();
                        setTrackTitle(currentTitle);
                    }

                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTimeText(durationText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; the service seeks only while it plays this
                        // playlist, but the time label follows the thumb in either case.
                        if (fromUser && (audioService != null)) {
                            // determine if we're playing our service's playlist
                            boolean isMyPlaylist = isCurrentPlaylistPlaying();
                            if (isMyPlaylist) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                // recyclerView is dereferenced here, so this path needs onCreate to have run.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager to write
     * it to the JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        Intent msgIntent = new Intent(
                "com.valvotia.mp3.Audio455076.PlaylistManager.action.SAVE",
                null,
                this,
                Audio455076_PlaylistManager.class);
        msgIntent.putExtra(
                "com.valvotia.mp3.PlaylistManager.extra.FILENAME",
                "Audio455076_playlist.json");

        Audio455076_PlaylistManager.setCurrentPlaylist(playlist);

        startService(msgIntent);
    }

    private void startCacheSync() {
        // Reconciles the rows' cache entries with the files and the playback state off the main
        // thread; a run still going is replaced by the new one.
        if (cacheSyncTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the replaced run
            // can no longer redraw the rows.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Stops the blink and forces the label visible, so stopping mid-blink never leaves the time
     * hidden.
     */
    private void resetTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // toggles the current time display while the track is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label according to timeBlinkVisible and then
        // flips it, so successive ticks alternate; the timer is started when playback of this
        // playlist is paused.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /*
     *
     *      BroadcastReceiver Classes
     *
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles AudioService broadcasts; every action is ignored unless the service holds this
         * activity's playlist, so playback of another playlist never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // for the following handlers, ignore updates for tracks that are not in the current playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                int playerType = intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so it must be one of the PlaybackState
                // constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    // Preparing shows the new title from the service, the pause button and a
                    // zeroed time before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused keeps the position and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // A stopped track leaves an empty title, unless the no_track placeholder
                        // is already shown.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows and re-runs the cache sync, so each row's
                // playing, paused or stopped state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; while the service is stopped and
                // a real title is shown, the title is cleared instead of replaced.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.valvotia.mp3.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message leaves it as it is.
                String message = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }

    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED and DELETED
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show their track's cache state, so each change redraws them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; the
     * branches for both leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // success
            } else if ("com.valvotia.mp3.SetRingtoneService.ERROR".equals(action)) {
                // failure
            }
        }
    }

    /**
     * Handles Audio455076_PlaylistManager results. A loaded or expanded playlist replaces the
     * activity's one, receives the stored shuffle and repeat modes, is synced to the service and
     * shown; a missing saved file triggers an expand, and an expand error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // determine whether the audio service's playlist matches the current playlist
                boolean serviceMatches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // save the current shuffle and repeat modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // get the loaded playlist, apply the current repeat and shuffle modes
                Playlist loaded = Audio455076_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh the display, update the current index
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    // A matching service is given the new playlist even where syncServicePlaylist
                    // returned early.
                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // if the current track is paused, make it blink
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist from resources
                expandPlaylist();
            } else if ("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // determine whether the audio service's playlist matches the current playlist
                boolean serviceMatches = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // save the current shuffle and repeat modes
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Same handling as a load, except that the expanded playlist is not saved here
                // (the EXPAND request already asks for a save after expanding), the seek bar is
                // not updated, and the refresh progress is hidden even when no playlist came back.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // get the loaded playlist, apply the current repeat and shuffle modes
                Playlist loaded = Audio455076_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // affects the screen.
                String message = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }

    /*
     *
     *      Internal Classes
     *
     */

    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity the task reads its playlist and services from; it is set by startCacheSync
         * before execute.
         */
        Audio455076 owner;

        /**
         * Walks the playlist off the main thread and makes the cache service's entries agree with
         * the files on disk and with playback: kept or downloaded entries whose file is gone lose
         * their flag or state, queued entries are requested again when auto-download is on, and
         * only the service's current item may be marked playing, streaming or paused. Returns
         * whether any entry changed so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = owner.playlist;
            final AudioService audioService = owner.audioService;
            boolean changed = false;

            if ((playlist != null) && (owner.cacheService != null)) {

                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean myPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // currentItem is the service's item only while the service plays this
                    // playlist; otherwise an empty item is compared against every row instead.
                    AudioItem currentItem = (myPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked before each row, so a replaced run stops at the
                        // next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A kept entry stays kept only when keeping is enabled and its
                                // file still exists at the cache path; otherwise its keep flag is
                                // cleared.
                                if (cacheItem.saved) {
                                    boolean found = false;
                                    if (keepCached && (owner.cacheService != null)) {
                                        String key = cacheItem.fileName;
                                        if ((key != null) && (key.length() > 0)) {
                                            String cachePath = owner.cacheService.getFilePath(key);
                                            File file = new File(cachePath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }

                                    // either keep cached isn't enabled OR the cached file was not found,
                                    //  unset the cache item's keep cached data flag
                                    if (!found) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (keepCached && (owner.cacheService != null)) {
                                        String key = cacheItem.fileName;
                                        if ((key != null) && (key.length() > 0)) {
                                            String cachePath = owner.cacheService.getFilePath(key);
                                            File file = new File(cachePath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }

                                    if (found) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // requeue any queued items
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // Only downloadable, non-live items are requested again.
                                    if (item.isDownloadable() && (item.source.isLiveStream() == false)) {
                                        owner.cacheService.downloadSimple(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((myPlaylist == false) || (isCurrentItem == false)) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it untouched.
                            if (myPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {

                    // Without a bound audio service only the kept and downloaded checks run, and
                    // no row is marked playing or stopped.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (keepCached && (owner.cacheService != null)) {
                                        String key = cacheItem.fileName;
                                        if ((key != null) && (key.length() > 0)) {
                                            String cachePath = owner.cacheService.getFilePath(key);
                                            File file = new File(cachePath);
                                            if (file.exists()) {
                                                // The file is present, so the entry stays kept and
                                                // the rest of this row is skipped.
                                                continue;
                                            }
                                        }
                                    }

                                    // either keep cached isn't enabled OR the cached file was not found,
                                    //  unset the cache item's keep cached data flag
                                    owner.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = false;
                                    if (keepCached && (owner.cacheService != null)) {
                                        String key = cacheItem.fileName;
                                        if ((key != null) && (key.length() > 0)) {
                                            String cachePath = owner.cacheService.getFilePath(key);
                                            File file = new File(cachePath);
                                            if (file.exists()) {
                                                found = true;
                                            }
                                        }
                                    }

                                    if (found) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                            }
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // The boolean is boxed and arrives in onPostExecute as a Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The rows are redrawn only when this run was not cancelled, something changed and the
         * list still exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (((isCancelled() == false)) && (changed.booleanValue()) && (owner.recyclerView != null)) {

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     *
     *      Event and Service Handlers
     *
     */


    @Override
    public void onBackPressed() {
        // Back navigation is left entirely to the base activity.
        super.onBackPressed();
    }

    /**
     * Builds the options menu: share is shown as a toolbar icon when enabled and removed
     * otherwise, and the refresh item is kept only when needRefreshAction is set, in which case a
     * progress request made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the views looked up below exist.
        super.onCreate(savedInstanceState);

        // Local broadcasts carry every service result this screen listens to.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455076_activity_title);     //override

        // the following block supports music controls embedded in the view
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub only when the layout has one.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicStub.inflate();
            if (musicControlsView == null) {
                musicStub.setVisibility(View.GONE);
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

        // set the listeners for the remaining button controls
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // get a handle to the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // to keep the playlist from resizing, set a fixed size always
        recyclerView.setHasFixedSize(true);

        // specify the layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager; its reference is kept for saving and restoring the
        // scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Filled once, so a value already set is kept.
        if (sourceId == -1) {
            sourceId = AppUtils.getAppNameId(this);
        }

        // Set when a pending track-info item is restored; it makes the playlist load below ignore
        // any cached file age (max age 0).
        boolean ownerDefault = false;

        // determine if the activity is being restored from a previous state
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored, using the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                ownerDefault = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check whether a track should be played automatically
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the playlist manager is not already working, an expandable playlist is loaded from
        // its saved file (with the refresh action enabled), and any other playlist is built
        // straight from the four resource arrays and shown. If the manager is busy, its result
        // will arrive through the receivers registered in onStart; on a fresh start only the flags
        // are set, and a running expand shows the refresh progress.
        if (Audio455076_PlaylistManager.isLoading(this) == false) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio455076_track_types,
                    R.array.Audio455076_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; with 0 while track info is being shown or looked up.
                loadPlaylist(((showingTrackInfo || ownerDefault)) ? 0L : 86400000L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio455076/playlist_0";
                Playlist.Builder tracksBuilder = builder.withTracks(this,
                        R.array.Audio455076_track_files,
                        R.array.Audio455076_track_titles,
                        R.array.Audio455076_track_descriptions,
                        R.array.Audio455076_track_types);
                // Playlists built here are automatic, use the stored modes and take this class's
                // name as id, like expanded ones.
                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio455076_track_types,
                        R.array.Audio455076_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }

            if (Audio455076_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        super.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service (START action) unless already bound or requested, registers the four
     * local receivers that are not yet registered, binds the cache service, and updates the seek
     * bar. Binding completes asynchronously, so boundServiceConnection and cacheServiceConnection
     * redo the screen updates once the services arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlayerMode(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.valvotia.mp3.audio.action.START",
                    null,
                    Audio455076.this,
                    AudioService.class);
            // Player type 0 is also sent by the play actions in onClick and the download-and-play
            // menu.
            playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
            bindService(playIntent, boundServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // setup the intent filters for the receivers

        final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;

        // setup and register the intent receiver for the audio service broadcasts
        if (audioReceiver == null) {
            // Each receiver is registered only if it is not already registered; onStop unregisters
            // them all and nulls them.
            IntentFilter audioFilter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.valvotia.mp3.broadcast.ERROR");
            audioFilter.addCategory(CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // register the intent filter for the ringtone service messages
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio455076.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // register the intent receiver for the playlist manager actions
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.valvotia.mp3.Audio455076.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(CATEGORY_DEFAULT);
            playlistReceiver = new Audio455076.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // the cache service's state changes redraw the rows
        if (cacheReceiver == null) {
            // Cache broadcasts only redraw the rows; see AudioCacheServiceReceiver.
            IntentFilter cacheFilter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // bind to the cache service, which holds the rows' download states
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, and that result is kept
            // so onStop does not unbind something never bound.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // fire the progress updater
        updateSeekBar();
    }

    /**
     * For the three set-as-sound codes a grant runs setTrackAsSound for the recorded row; a denial
     * or a cancelled request, whose result arrays are empty, does nothing. Other codes go to the
     * base class. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
            case SET_NOTIFICATION_SOUND:
            case SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // the requested permission has been granted

                    switch (requestCode) {
                        case SET_RINGTONE:
                            setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case SET_NOTIFICATION_SOUND:
                            setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case SET_ALARM_SOUND:
                            setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen: if writing is now allowed and a
     * request is pending, the flow continues with the storage permission; otherwise the pending
     * request is dropped. The result code is not consulted, only the current permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
                        requestTrackSetPermission(permissionRequestCode, permissionItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only an expandable playlist is refreshed on return: when the manager's stored status is
     * EXPANDED the playlist is expanded again from resources, when it is SAVED it is loaded if the
     * file is at most one day (86400000 ms) old, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // determine whether the activity should initiate an expand or a refresh from save

            PlaylistStatus status = Audio455076_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // initiate a refresh from resources
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // initiate a load, only used if the saved file is not older than maxMillis
                long maxMillis = 86400000L;
                loadPlaylist(maxMillis);
            }
        }
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause so restoreScrollPosition finds it on the
        // next refresh.
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * On connect: takes the service from the binder, updates the seek bar, starts the blink for a
     * paused track of this playlist, and reconciles playlists. A non-empty service playlist that
     * isSameAs this one replaces the activity's playlist and the adapter's; an empty or missing
     * one is replaced by the activity's. Then a pending autoplay track or refresh starts playback
     * and the indicators are redrawn.
     */
    private ServiceConnection boundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // set the current playlist to service's version of it
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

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

                // Unlike refreshPlaylistView, playback here starts without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // set the active track to zero and play it
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // On connect the service is switched to the shared "audio_cache.dat" store and
        // mergeAndDelete is called with this screen's own "Audio455076_cache.dat" before the first
        // cache sync, so the sync reads the resulting entries.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio455076_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters every receiver and hides the refresh progress; onStart
     * undoes each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (Audio455076_PlaylistManager.isSaving(this) == false)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but has not yet connected.
            unbindService(boundServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // unregister the broadcast receivers
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // null out the views to force a refresh
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Cancels a running metadata lookup, drops the service reference and stops the blink timer
     * before the base class is destroyed.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Dispatches the music-control buttons by view id; ids without a case are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            switch (v.getId()) {
                // Play hands this playlist to the service and starts its play action at the
                // playlist's current index, or at 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", currentTrack);
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        String eventName = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // While the service plays this playlist the service moves to the previous track;
                // otherwise only the activity playlist's current row moves and the rows are
                // redrawn, without starting playback.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Same rule as previous: the service advances when it plays this playlist,
                // otherwise the playlist advances with reason MANUAL and nothing plays.
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle has two states, toggled from the current stored mode, each with its
                    // own toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
                    // step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRowClick(int trackIndex) {
        // Negative indexes, such as a position no longer in the list, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_TRACK, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Download entries follow the track's cache state; their groups are the ones
            // onContextItemSelected serves.
            if ((item != null) && item.isDownloadable() && !item.source.isLiveStream()) {
                // With no bound cache service the state reads as NONE, so the download entries are
                // offered. Kept or downloaded tracks offer delete (group 19), queued or
                // downloading ones offer cancel (13), and all others offer download-and-play (11)
                // and download (12).
                CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : null;
                CacheItem.CacheState state = (cacheItem != null) ? cacheItem.state : CacheItem.CacheState.NONE;
                if (((cacheItem != null) && cacheItem.saved) || (state == CacheItem.CacheState.DOWNLOADED)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final String SENDER_VIA_TEXT = Intent.EXTRA_TEXT;

        int trackIndex = item.getItemId();
        if (trackIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case SET_RINGTONE:
                // Each set-as-sound entry goes through the write-settings screen first when that
                // permission is missing; otherwise it goes straight to the storage-permission
                // step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestTrackSetPermission(SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestTrackSetPermission(SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestTrackSetPermission(SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case SHARE_TRACK:
                if (shareEnabled) {
                    Intent emailIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            // An empty share text falls back to "listening to" the app name.
                            String shareMessage = (nowPlayingText.length() == 0)
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, sourceId))
                                    : nowPlayingText;
                            emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(SENDER_VIA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (emailIntent != null) {
                        startActivity(emailIntent);
                    }
                }
                break;
            // Download-and-play: builds an AudioService PLAY intent for this row, with the
            // playlist id, the manager prefix, the title and a PendingIntent that reloads the
            // playlist file, wraps it in a PendingIntent and gives that to the cache service to
            // fire once the file is ready. The bound service is used when present, otherwise the
            // same data goes in a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                // download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.source.isLiveStream() == false)) {

                        // Each PendingIntent gets a new request code from IdGenerator, so later
                        // requests do not overwrite earlier ones that are still waiting.
                        int requestCode = IdGenerator.next();

                        Playlist msgPlaylist = playlist;
                        String msgTrackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.valvotia.mp3.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);

                        if (msgPlaylist != null) {
                            playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", msgPlaylist.id);
                        }

                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455076_PlaylistManager.getPrefix());

                        if ((msgTrackTitle != null) && (msgTrackTitle.isEmpty() == false)) {
                            playIntent.putExtra("com.valvotia.mp3.extra.TITLE", msgTrackTitle);
                        }

                        Intent playlistLoadIntent = Audio455076_PlaylistManager.createLoadIntent(this,
                                "Audio455076_playlist.json");
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        // Immutable, so the receiver can fire the intent but not change its
                        // extras.
                        PendingIntent resultPending = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (resultPending != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, resultPending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.valvotia.mp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", resultPending);
                                this.startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.source.isLiveStream() == false)) {
                        // Without a bound cache service the download is requested through a
                        // DOWNLOAD intent with autoplay off.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.valvotia.mp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        } else {
                            cacheService.downloadSimple(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel the download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Both groups play the row's track like a row click.
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and restart act only on the row that is the current index of the
                    // same playlist the service holds.
                    boolean selectable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            }
            case 17: {
                // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean selectable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(msgIntent);
                    }
                }
                break;
            }
            case 18: {
                // restart from the beginning
                boolean restartCache = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean selectable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (selectable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Restarting the playing row seeks to the start and resets the stored
                        // progress; any other row only has its stored progress reset, and only
                        // when the cache service is bound.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            cacheService.setProgress2(uri, 0);
                        }

                        restartCache = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        cacheService.setProgress2(uri, 0);
                        restartCache = true;
                    }

                    if (restartCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion is requested through a DELETE
                        // intent.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.valvotia.mp3.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case INFO_TRACK:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // The item is recorded before the progress dialog opens, because
                        // onPrepareDialog starts the lookup from pendingItem.
                        pendingItem = currentItem;
                        showDialog(SHOW_CACHE_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores what onCreate restores under the same keys; the info dialog's scroll offset is read
     * live only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // similar for the item being queried for track information
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean success = true;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModes = shuffleItem.getSubMenu();
            if (shuffleModes != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModes.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModes = repeatItem.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatModes.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return success && super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the overflow menu. Repeat entries need a playlist and are otherwise passed on; the
     * shuffle entries change the mode but still report unhandled, so the base class also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the new list can return to it.
                saveScrollPosition();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text comes from the service when it has a track: its now-playing text
                // inside the listening_to format unless that text is the placeholder, then a space
                // and the uri for a remote item. Without a service track the playlist's current
                // item is used, and with neither the app name.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if ((songTitle != null) && (songTitle.length() > 0) && (songTitle.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareMessage = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, sourceId)) : nowPlayingText;

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(emailIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // The base class is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        // Layout used by the base activity for this screen.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, final int accentColor) {

        if (darkColor != -1) {
            toolbarSwatchColor = darkColor;

            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                ((LinearLayout) musicControls).setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again into the same layout used in onCreate.
        super. onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title is the activity's title string, as set on the toolbar.
        return this.getString(R.string.Audio455076_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater infoInflater = LayoutInflater.from(Audio455076.this);
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

                dialog = (Dialog) new android.support.v7.app.AlertDialog.Builder(Audio455076.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Audio455076.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio455076.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case SHOW_CACHE_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Audio455076.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing, not just dismissing, makes onCreateDialog run again next
                            // time.
                            Audio455076.this.removeDialog(SHOW_CACHE_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView dialogTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (dialogTitle != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    dialogTitle.setText(titleText);
                }

                // Artist, album, year, stream statistics and description each have a heading, a
                // separator and a text that are shown or hidden together.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out; it
                        // is scheduled only when the description section is shown.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == SHOW_CACHE_DIALOG) {
            // A live stream with a uri that isNewHtml accepts is looked up by TrackInfoLoadTask,
            // whose result reaches showTrackInfo; otherwise an empty result is shown at once.
            // Files use AssetMetadataTask for bundled assets and ArtworkLoadTask for others, and
            // both callbacks ignore the TrackInfo and show the dialog with an empty lookup result.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String currentHtml = item.uri;
                    boolean enterDialog = isNewHtml(currentHtml);
                    if (enterDialog) {
                        pendingItem = item;

                        TrackInfoLoadTask.LookupListener callbacks = new TrackInfoLoadTask.LookupListener() {

                            @Override
                            public void onLookupError(String trackUri, int code) {
                                // The task follows a failure with the empty result, shown below.
                            }

                            @Override
                            public void onLookupResult(LookupResult result) {
                                Audio455076.this.showTrackInfo(item, result);
                            }
                        };

                        // The task is kept in pendingTask so the progress dialog's cancel or
                        // onDestroy can cancel it.
                        TrackInfoLoadTask task = new TrackInfoLoadTask(callbacks);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {
                    pendingItem = item;

                    InfoCallback callbacks = new InfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio455076.this.showTrackInfo(item, LookupResult.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callbacks);
                        pendingTask = task;

                        try {
                            String moduleName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Assets inside a playlist folder are opened by folder and uri, e.g.
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if ((folderName != null) && !"".equals(folderName)) {
                                moduleName = folderName + "/" + moduleName;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(moduleName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio455076.this.removeDialog(SHOW_CACHE_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        ArtworkLoadTask task = new ArtworkLoadTask(callbacks);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});

                    }
                }
            } else {
                // With no pending item, for example after a recreation once the lookup has
                // finished, the progress dialog is closed on the next main-thread turn.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio455076.this.removeDialog(SHOW_CACHE_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        // This screen always shows its toolbar.
        return true;
    }
}
