/*
 * Shows one audio playlist as a scrollable list with a transport bar, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or requested from Audio455078_PlaylistManager, whose
 * broadcasts deliver the loaded or expanded playlist; the activity then hands it to the player and
 * rebuilds the list. Player and cache broadcasts flow back into the seek bar, title, play and
 * pause buttons and list rows, and a background pass reconciles each row's cache record with the
 * player. onStart binds both services and registers the four receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so any work that needs a service waits for its
 * connection callback. Setting a ringtone, notification or alarm sound runs through a pending
 * requestCode and requestArg pair that survives the write-settings screen and the storage
 * permission prompt.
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
 * Acts as the click listener for the transport buttons and as the row click and row context menu
 * listener that PlaylistAdapter is given, so button presses, row taps and row long-presses all
 * arrive in handlers of this class.
 */
public class Audio455078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
{
    /**
     * Lowercased by eventName into "audio_event" and returned unchanged as the analytics activity
     * type.
     */
    private static final String ACTIVITY_TYPE = "Audio";
    private static final String SHARE_INTENT_TYPE = "text/plain";

    /**
     * Public so whoever starts this activity can name a track; onCreate reads it with a default of
     * -1, and a value of 0 or more is played once both the playlist and the player service are
     * ready, whichever of the two arrives last.
     */
    public static final String INTENT_EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    /**
     * Extra keys put on intents sent to AudioService: the index of the track to play, and a player
     * type that this class sets to 0 wherever it sets it.
     */
    private static final String BUNDLE_EXTRA_TRACK_INDEX = "com.valvotia.mp3.extra.TRACK_INDEX";
    private static final String BUNDLE_EXTRA_PLAYER_TYPE = "com.valvotia.mp3.extra.PLAYER_TYPE";

    /**
     * Managed dialog ids passed to showDialog: DIALOG_PROGRESS is shown first, and preparing it
     * starts the metadata lookup whose result later replaces it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Context menu group ids
    private static final int FIRST_RINGTONE_MENU_ITEM_ID = 1;
    /**
     * Each value is a distinct group id; onRowContextMenu adds every entry with the track index as
     * its item id, so onContextItemSelected reads the action from the group and the track from the
     * item.
     */
    private static final int FIRST_NOTIFICATION_MENU_ITEM_ID = 2;
    private static final int FIRST_ALARM_MENU_ITEM_ID = 3;
    private static final int FIRST_SHARE_MENU_ITEM_ID = 4;
    private static final int FIRST_TRACKINFO_MENU_ITEM_ID = 6;
    private static final int FIRST_CACHEANDPLAY_MENU_ITEM_ID = 11;
    private static final int FIRST_CACHE_MENU_ITEM_ID = 12;
    private static final int FIRST_CANCELCACHE_MENU_ITEM_ID = 13;
    private static final int FIRST_PLAY_MENU_ITEM_ID = 14;
    private static final int FIRST_PLAYCACHED_MENU_ITEM_ID = 15;
    private static final int FIRST_PAUSE_MENU_ITEM_ID = 16;
    private static final int FIRST_STOP_MENU_ITEM_ID = 17;
    private static final int FIRST_RESTART_MENU_ITEM_ID = 18;
    private static final int FIRST_DELETECACHE_MENU_ITEM_ID = 19;

    /**
     * The three REQUEST_WRITE_SETTINGS_* codes must keep the same values as the matching
     * REQUEST_WRITE_STORAGE_* codes: after the write-settings screen returns, onActivityResult
     * passes the stored settings code straight to requestStorageAndSet, which switches on the
     * storage codes. For example a ringtone request stores 1 and comes back as
     * REQUEST_WRITE_STORAGE_RINGTONE.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;
    /**
     * Request code given to startActivityForResult for the system write-settings screen;
     * onActivityResult acts only on this code and reads the pending action from the requestCode
     * field, not from its parameter.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Keys for state written in onSaveInstanceState and read back in onCreate, so a recreated
     * activity restores the track info dialog, its scroll offset, a lookup that was in progress,
     * the refresh spinner and the title text.
     */
    private static final String BUNDLE_EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_EXTRA_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_EXTRA_STATUS_TEXT = "StatusText";

    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK go to this activity's own
     * preferences through getPreferences, while the repeat and shuffle keys go to the shared file
     * returned by getPrefs; reads must use the same file as the matching writes.
     */
    public static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Modes are stored as the enum constant's name and parsed back with valueOf, so renaming a
     * RepeatMode or ShuffleMode constant makes an old stored value fail to parse.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    public static final String PREF_PLAYER_STATE = "playerState";
    public static final String PREF_CURRENT_TRACK = "currentTrack";

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * The four receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy; most code checks
     * it for null because the connection arrives some time after onStart.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceConnected = false;
    /**
     * True from the bind call in onStart or playTrackAt until onStop, which keeps onStart from
     * binding a second time while a connection is still pending.
     */
    private boolean connectRequested = false;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's result from onStart, so it can be true before cacheService is set;
     * onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    /**
     * The metadata lookup now running for the progress dialog, or null; canceling the dialog or
     * destroying the activity cancels it.
     */
    MetadataLoader infoTask;
    /**
     * Last cache reconciliation pass; startCacheSync cancels it before starting another, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; compared with
     * the no_track string to decide whether the title needs a refresh, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * -1 until onCreate replaces it with AppUtils.getAppNameId; passed to AppUtils.getAppName when
     * share text falls back to the app name.
     */
    int accentColor = -1;
    private int requestCode = -1;               // permission request code, or -1 if none pending
    private int requestArg = -1;                // menu item id to process when permission is granted
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * These flags all start true; the first four decide which sound and share entries
     * onRowContextMenu adds and onContextItemSelected accepts, and shareActionEnabled decides
     * whether the share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Text shown in the track info dialog: filled by setTrackInfo or restored from the saved
     * state, read by onPrepareDialog, and saved again in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up; cleared by its OK button or cancel, and it decides
     * whether onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text, reset to 0 for each new lookup and restored
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set only for playlists that
     * Playlist.isExpandable reports as expandable.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between the playlist manager path and the in-place build in onCreate, and makes
     * onRestart and the save in onStop skip the playlist when false.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the options menu is not built yet or has no refresh
     * item; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the refresh item existed, so onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * One Toast reused by showToast, so a quick series of messages replaces the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Track whose info is being looked up; set before DIALOG_PROGRESS is shown, since
     * onPrepareDialog reads it to start the lookup, and saved so a recreated activity runs the
     * lookup again.
     */
    AudioItem pendingItem;
    /**
     * A live stream uri equal to this value skips the online lookup and shows the dialog without
     * stream data; the field is volatile so a write from another thread is seen by the main
     * thread, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    private boolean retained;
    private boolean autoPlayPending;        // play the first track once the playlist and the service are ready
    private int autoPlayTrack = -1;         // track to auto-play or -1 for none
    /**
     * Control tints, white at alpha 0xDF until applyTheme replaces them: primary for active
     * controls, secondary for inactive shuffle and repeat states.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there, which lets lookup callbacks hand dialog work back to the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    private int toolbarColor;

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick alternates the current-time text between shown and hidden; stopBlink later
            // forces it visible, so a stop after any number of ticks leaves the time readable.
            if (null != currentTimeView)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for one track: the title plus whichever of artist, album and year are
     * present in parentheses, then the uri for a remote item; with no title the uri alone is used,
     * and the result is always formatted into the listening_to string, even when the text part is
     * empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
        {
            // Show artist, album, and year (only those that are present) in parentheses
            // if metadata is present; otherwise show just the title.
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            // Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)";
            // with only an album "Live" it gives "Song (Live)"; with none of the three it stays
            // "Song".
            text = audioItem.title;
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            if(haveArtist || haveAlbum || haveYear)
            {
                text += " (";
                if(haveArtist)
                {
                    text += artist;
                    if(haveAlbum)
                    {
                        text += ", " + album;
                    }
                    if(haveYear)
                    {
                        text += ", " + year;
                    }
                }
                else if(haveAlbum)
                {
                    text += album;
                    if(haveYear)
                    {
                        text += ", " + year;
                    }
                }
                else // only year
                {
                    text += year;
                }

                text += ")";
            }
            // Append URL if stream
            if (audioItem.isRemote())
            {
                // A remote item then reads as the title part, a space, and its uri.
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
        {
            // Without a usable title the uri stands in; with neither, the text part stays empty.
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
    * Call this before attempting to set ringtone, notification, or alarm.
    * If permission is granted the sound will be set; if not, it is requested.
    *
    * @param requestCode must be one of the REQUEST_WRITE_STORAGE_* values
    * @param menuItemId  selected menu item id (track index)
    */
    private void requestStorageAndSet(final int requestCode, final int menuItemId)
    {
        // The pending action is stored before any dialog or prompt, because the outcome arrives
        // later in a callback that only has the request code; the track index comes back from
        // requestArg.
        this.requestCode = requestCode;
        this.requestArg = menuItemId;
        // Three outcomes: already granted runs the action now, a rationale case asks through a
        // dialog first, and otherwise the system prompt is shown at once; the last two finish in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has turned the permission down before without choosing not to be
            // asked again, so an explanation comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // OK asks the system with the stored code; Cancel and any other button
                            // clear the pending pair so a later result cannot act on it.
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK
                                ActivityCompat.requestPermissions(Audio455078.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio455078.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                Audio455078.this.requestCode = -1;
                                Audio455078.this.requestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog with back or a touch outside clears the pending
                        // pair too.
                        Audio455078.this.requestCode = -1;
                        Audio455078.this.requestArg = -1;
                    }
                });
            }
            else
            {
                // No explanation required; request the permission
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // The request code picks the sound type; any other code does nothing but still
                // clears the pending pair below.
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setRingtoneOrAlert(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setRingtoneOrAlert(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setRingtoneOrAlert(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct run so the pending pair does not outlive the action it
            // described.
            this.requestCode = -1;
            this.requestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver, and the second leads
     * to expandPlaylist. maxAge is in milliseconds: onCreate and onRestart pass 86400000, one day,
     * and onCreate passes 0 when it restores a shown or pending track info dialog.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent psIntent = new Intent("com.valvotia.mp3.Audio455078.PlaylistManager.action.LOAD", null,
            this, Audio455078_PlaylistManager.class);
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455078_playlist.json");
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(psIntent);
    }

    /**
     * Fills the dialog fields from the item and an optional stream lookup; artist, album and year
     * are always set to empty, so onPrepareDialog hides those three sections for any item shown
     * through here.
     */
    private void setTrackInfo(AudioItem audioItem, LookupResult result)
    {
        String shoutcast;
        // A result counts only when it is non-null and not the very instance LookupResult.empty()
        // returns, since the comparison is by reference.
        if (null != result && result != LookupResult.empty())
        {
            String lineSep = System.getProperty("line.separator");
            // With a song title from the stream, the dialog title is the item title, a blank line,
            // then the song, e.g. "Radio One", blank line, "Some Song"; otherwise just the item
            // title.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                audioItem.title + lineSep + lineSep + result.getSongTitle() : audioItem.title;
            // Any non-zero status reads as online and 0 as offline; the stream block lists status,
            // current and unique listeners, peak, maximum and bitrate, one per line.
            int status = result.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(status) + lineSep +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a lookup finishes, possibly from a callback class; task state is cleared at
     * once, and the dialog swap is posted to the handler so it runs on the main thread after the
     * current callback returns.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult result)
    {
        infoTask = null;
        pendingItem = null;

        if (null != handler)
        {
            // Order inside the post: drop the progress dialog, fill the fields, reset the scroll,
            // mark the dialog shown, then showDialog, which runs onPrepareDialog with the new
            // fields.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and the primary tint; SEQUENTIAL and any other mode set
     * the shuffle drawable and the dimmer secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int tint = primaryTint;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
            }
            shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, updates
     * the button, stores the mode in the shared preferences, and shows message when it is
     * non-empty. Turning shuffle on reshuffles the activity's list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        Playlist audioPlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled on its own only when there is no activity
                // playlist or its content differs from the activity's, as isSameContent judges;
                // when the content matches it is left as it is.
                if (playlist != null ? !audioPlaylist.isSameContent(playlist) : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable in the secondary tint; ONE_TRACK and
     * ALL_TRACKS end in the primary tint, ONE_TRACK with the repeat-one drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int tint = primaryTint;
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
            }
            repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist when each exists, then updates
     * the button, commits the mode's name to the shared preferences, and toasts message when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on which; dismissing without
     * a button goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Brings the whole transport bar in line with the player. When the service holds this
     * activity's playlist, the seek bar is enabled and, if a track is loaded, gets its duration,
     * position and times, and the title may be refreshed; otherwise everything resets to zero and
     * no_track, blinking stops and the rows are redrawn.
     */
    private void updateControls()
    {
        // Looked up on every call, because onStop drops the cached reference.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            // Both branches turn on the service holding this playlist, not merely existing:
            // isCurrentlyPlaying compares playlists, not playback state.
            if (audioService != null && isCurrentlyPlaying())
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, nothing was
                    // shown, or no_track is shown, so a status or error text set by a broadcast
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    final int pos = audioService.getPosition();
                    // -1 from the service means no known position, and the bar and time then show
                    // zero; the duration below is treated the same way.
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    final int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1)
                    {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);

                    // While playing, progressUpdater is scheduled one second later and keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // A new listener is set on each call; only user drags act, seeking the service
                // only while it holds this playlist and always moving the time label.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && null != audioService)
                        {
                            if (isCurrentlyPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // No service, or the player holds another playlist: the bar is disabled and shows
                // the empty state.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so they reflect that the player no longer holds this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs one second after being posted on the seek bar; it moves the bar and time to the
     * service's position and posts itself again only while the service reports playing, so the
     * chain ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (null != audioService)
            {
                if (null != progressBar)
                {
                    int pos = audioService.getPosition();
                    // -1 means no known position; the time then shows "0:00".
                    if (pos != -1)
                    {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        progressBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * holds this playlist, play in every other case. Buttons are looked up lazily and left alone
     * if missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isCurrentlyPlaying();
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // path the service gives for it exists; the checks short-circuit, so getFilePath is not
        // called with a null or empty name.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewTrackHtml(String html)
    {
        // Any non-null uri that differs from lastBadHtml counts as new, including every non-null
        // uri while lastBadHtml is null; a null uri is never new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Background pass that brings each playlist row's cache record in line with the cache settings
     * and the player. It reads the activity's fields from the worker thread, reports through its
     * Boolean result whether any record changed, and onPostExecute redraws the rows on the main
     * thread when one did. Its activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio455078 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The service and the playlist are read once into locals, so a swap of either on the
            // main thread midway does not change which objects this pass works on.
            final AudioService audioService = activity.audioService;
            boolean changed = false;
            final Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null)
            {
                // Sync AudioCacheService state with state of items in playlist.
                boolean alwaysKeepCache = CacheSettings.isCacheEnabled();
                // alwaysKeepCache decides whether downloaded files are kept as saved items;
                // autoCacheOnPlay decides whether queued items start downloading.
                boolean autoCacheOnPlay = CacheSettings.isAutoDownloadEnabled();
                // With a service the pass also fixes playing and paused marks; without one only
                // the saved and downloaded records are touched.
                if (audioService != null)
                {
                    boolean playerHasPlaylist = list.isSameAs(audioService.getPlaylist());
                    // When the player holds another playlist, currentItem is AudioItem.empty(), so
                    // isCurrent is judged against that empty item and the playback marks below are
                    // skipped for this list.
                    AudioItem currentItem = playerHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each step, so the cancel in startCacheSync or
                    // onStop ends a long pass early.
                    for (int i = 0, count2 = list.size(); i < count2 && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A saved record stays saved only while keep-cache is on and its
                                // file exists; otherwise its flag is cleared. Example: keep-cache
                                // off with the file present still clears the flag.
                                if (cacheItem.saved)
                                {
                                    if (!(alwaysKeepCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(fromUri,false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) // normal
                                {
                                    // A plain downloaded record becomes saved when keep-cache is
                                    // on and the file exists; otherwise it drops to NONE. Either
                                    // way it counts as a change.
                                    if (alwaysKeepCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri,true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri,CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read after the updates above and then drives the
                                // queue and playback checks.
                                CacheItem.CacheState state = cacheItem.state;
                                // If state is 'queued', enqueue it if autocache on play is enabled
                                if (autoCacheOnPlay && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Only downloadable, non-live items start downloading, the
                                    // same rule the context menu uses.
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A playing or streaming mark is kept only for the player's
                                    // current item of this same playlist; any other row is set to
                                    // STOPPED.
                                    if (!playerHasPlaylist || !isCurrent)
                                    {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is then marked STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped player leaves its mark as set
                            // above.
                            if (playerHasPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming()) activity.cacheService.setItemState(
                                        fromUri, CacheItem.CacheState.STREAMING);
                                    else activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Only change state for pinned and downloaded items
                    for (int i = 0, count2 = list.size(); i < count2 && !isCancelled(); i++)
                    {
                        // Same saved and downloaded rules as above, with no playback marks.
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.saved)
                                {
                                    if (!(alwaysKeepCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(fromUri,false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (alwaysKeepCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(fromUri,true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(fromUri,CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; AsyncTask does not call it for a canceled task, and the
            // isCancelled check covers a cancel that lands just before it.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a new cache pass in place of one still running: after the cache service connects and
     * whenever the player state changes.
     */
    private void startCacheSync()
    {
        // An AsyncTask instance can run only once, so each pass is a new task; cancel(true) may
        // interrupt the old worker, whose loop also stops at its next isCancelled check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // no_track checks still see the latest text.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A fresh,
     * track-less playlist carrying the key, type, current shuffle and repeat modes and this class
     * name as id is set as the manager's current playlist first; the EXPAND intent then names the
     * arrays and asks for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent psIntent = new Intent(
            "com.valvotia.mp3.Audio455078.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio455078_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455078/playlist_2";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before the intent is sent; the intent itself carries only resource ids, the file
        // name and the save flag, not the playlist.
        Audio455078_PlaylistManager.setCurrentPlaylist(builder.build());
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455078_track_files);
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455078_track_titles);
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455078_track_descriptions);
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455078_track_types);
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455078_playlist.json");
        psIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(psIntent);

        showRefreshAction();
    }

    /**
     * Gives the list this activity's playlist, scrolls back to the stored position and, once both
     * the playlist and the service exist, applies any auto-play request. The adapter is created
     * once and later only switched to the new playlist.
     */
    private void refreshPlaylistView()
    {
        if (null != recyclerView)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The activity is passed as context and as the row click and row context menu
                // listener.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455078));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore position
            readListPosition();

            // Enforce autoplay track setting, if present
            if (playlist != null && audioService != null)
            {
                // An explicit track wins over the first-track request. Either plays only when the
                // player is stopped, or paused on another playlist; a player busy with this list
                // is left alone. The explicit index is consumed even when nothing plays. Example:
                // autoPlayTrack 3 with the player paused on this same list plays nothing and
                // resets autoPlayTrack to -1.
                boolean playerHasPlaylist;
                if (autoPlayTrack >= 0)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    playerHasPlaylist = playlist.isSameAs(audioPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playerHasPlaylist))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    playerHasPlaylist = playlist.isSameAs(audioPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playerHasPlaylist))
                    {
                        playTrackAt(0);
                    }
                }
                else
                {
                    // No request of either kind, so there is nothing to clear.
                    return;
                }
                // Reached only after a request was handled, whether or not it played.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes position current, then, when the adapter has an item there and the service reference
     * is set, hands the playlist to the service and sends a PLAY intent with the index. Without a
     * service or item only the playlist's index moves. recyclerView must already be set.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audio = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audio != null && audioService != null)
        {
            // setPlaylist comes before the intent, so the index in the intent refers to this
            // activity's list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            serviceIntent.putExtra(BUNDLE_EXTRA_TRACK_INDEX, position);
            startService(serviceIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null; // refresh when connected
            // audioService can outlive a disconnect, so a lost connection is rebuilt here and
            // onServiceConnected then refreshes the controls; with a live connection the controls
            // refresh at once.
            if (!serviceConnected)
            {
                connectRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone; the first failing check shows a long toast and stops.
     * On success SetRingtoneService gets the item, the playlist folder and the type. Example: a
     * notification sound on a device with no phone radio passes, while a ringtone there shows
     * unable_to_set_ringtone_on_wifi.
     */
    private void setRingtoneOrAlert(int menuItemId, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast toast = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)),
                Toast.LENGTH_LONG);
            toast.show();
        }
        else if (playlist != null)
        {
            AudioItem audioItem = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
            if (audioItem != null)
            {
                if (audioItem.source.isLiveStream())
                {
                    Toast toast = Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                        Toast.LENGTH_LONG);
                    toast.show();
                }
                else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG);
            toast.show();
        }
    }


    private static String eventName()
    {
        // Always "audio_event".
        return (ACTIVITY_TYPE.toLowerCase()) + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio455078_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 writing system settings needs no runtime grant, so this reports true; from
        // 23 on it asks Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) :
            true;
    }

    /**
     * Stores the pending request and explains why settings access is needed; OK opens the system
     * write-settings screen, and onActivityResult picks up the stored pair when it returns. Cancel
     * or dismissal clears the pair.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int menuItemId)
    {
        this.requestCode = requestCode;
        this.requestArg = menuItemId;
        // Show explanation to user, then send to settings if they agree
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.valvotia.mp3"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        Audio455078.this.requestCode = -1;
                        Audio455078.this.requestArg = -1;
                        break;
                    }
            }}, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio455078.this.requestCode = -1;
                Audio455078.this.requestArg = -1;
            }
        });
    }

    /**
    * @param item menu item whose id is the playlist track index (track row),
    *             or -1 if track is not available
    */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu item ids are track indexes; -1 means no track and goes straight to the superclass.
        int menuItemId = item.getItemId();
        if (menuItemId != -1)
        {
            // The group id picks the action. onRowContextMenu adds rows under these groups
            // with the track index as the item id.
            int menuGroupId = item.getGroupId();
            switch (menuGroupId)
            {
                case FIRST_RINGTONE_MENU_ITEM_ID:
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings access is needed first. With it the storage step runs
                        // now; without it the settings screen comes first and onActivityResult
                        // continues with the storage step. Example: an API 23 device without the
                        // grant goes to settings, then to the storage prompt, then to
                        // SetRingtoneService.
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(REQUEST_WRITE_STORAGE_RINGTONE, menuItemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_WRITE_SETTINGS_RINGTONE, menuItemId);
                        }
                    }
                    break;
                case FIRST_NOTIFICATION_MENU_ITEM_ID:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, menuItemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_WRITE_SETTINGS_NOTIFICATION, menuItemId);
                        }
                    }
                    break;
                case FIRST_ALARM_MENU_ITEM_ID:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(REQUEST_WRITE_STORAGE_ALARM, menuItemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_WRITE_SETTINGS_ALARM, menuItemId);
                        }
                    }
                    break;
                // Shares the long-pressed track's text, not the playing track's, through
                // ACTION_SEND; a missing playlist or item shows a toast and sends nothing.
                case FIRST_SHARE_MENU_ITEM_ID:
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    String appName = AppUtils.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType(SHARE_INTENT_TYPE);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case FIRST_TRACKINFO_MENU_ITEM_ID:
                    // Show info dialog
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (null != audioItem)
                        {
                            // pendingItem must be set before showDialog, since onPrepareDialog
                            // reads it to choose and start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Download, then play when finished; only for downloadable, non-live items.
                case FIRST_CACHEANDPLAY_MENU_ITEM_ID:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            // A fresh id per PendingIntent keeps the system from handing back an
                            // earlier one with the same intent and code, so each download gets its
                            // own play action.
                            int requestCode = IdGenerator.next();

                            // Create OnFinished intent
                            Playlist playlistClone = playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the playlist manager prefix and a non-empty title.
                            Intent playIntent = new Intent("com.valvotia.mp3.audio.action.PLAY", null,
                                Audio455078.this, AudioService.class);
                            playIntent.putExtra(BUNDLE_EXTRA_TRACK_INDEX, menuItemId);
                            playIntent.putExtra(BUNDLE_EXTRA_PLAYER_TYPE, 0);
                            if (playlistClone != null)
                            {
                                playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", playlistClone.id);
                            }
                            playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455078_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.valvotia.mp3.extra.TITLE", title);
                            }
                            // PendingIntent to load playlist in the service if the service process was killed
                            Intent loadIntent = Audio455078_PlaylistManager.createLoadIntent(this,
                                "Audio455078_playlist.json");
                            // A second PendingIntent lets the service reload the playlist file;
                            // both are immutable, so whoever fires them cannot fill in or change
                            // their intents.
                            playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // Create PendingIntent for OnFinished action
                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the same uri, autoplay flag and
                            // PendingIntent.
                            if (null != autoPlayIntent)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(Audio455078.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case FIRST_CACHE_MENU_ITEM_ID:
                    // Download to the cache without playing
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadSimple(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case FIRST_CANCELCACHE_MENU_ITEM_ID:
                    // Canceling needs the bound service; with none this entry does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (null != audioItem)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both entries play the row the same way, through playTrackAt.
                case FIRST_PLAY_MENU_ITEM_ID:
                case FIRST_PLAYCACHED_MENU_ITEM_ID:
                    playTrackAt(menuItemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, Stop and Restart act only when the service holds this playlist and the
                // row is its current index; on any other row Pause and Stop do nothing.
                case FIRST_PAUSE_MENU_ITEM_ID:
                    // 'Pause' menu item for current track
                    if (null != audioService && null != playlist)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playerHasPlaylist = playlist.isSameAs(audioPlaylist);
                        if (playerHasPlaylist && playlist.isCurrentIndex(menuItemId)) // current item selected?
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case FIRST_STOP_MENU_ITEM_ID:
                    // 'Stop' menu item for current track
                    if (null != audioService && null != playlist)
                    {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playerHasPlaylist = playlist.isSameAs(audioPlaylist);
                        if (playerHasPlaylist && playlist.isCurrentIndex(menuItemId)) // current item selected?
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Restart on the current row seeks to 0 and resets its stored cache progress; on
                // any other row only the cache progress is reset, which needs a bound cache
                // service. Rows are redrawn only when something was reset.
                case FIRST_RESTART_MENU_ITEM_ID:
                    // 'Restart' menu item for current track
                    if (null != audioService && null != playlist)
                    {
                        boolean changed = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playerHasPlaylist = playlist.isSameAs(audioPlaylist);
                        if (playerHasPlaylist && playlist.isCurrentIndex(menuItemId)) // current item selected?
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Reset position
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(menuItemId), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(menuItemId), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case FIRST_DELETECACHE_MENU_ITEM_ID:
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (null != audioItem)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Groups not listed here are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Item id -1 ends here.
        return super.onContextItemSelected(item);
    }

    /**
     * Scrolls to the index that saveListPosition stored in this activity's own preferences, or to
     * 0 when none was stored.
     */
    private void readListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, along with the
     * playlist's playback state name and current index. Nothing is written when the layout manager
     * is not set.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preference first, then the activity's playlist, then the service, then OFF. readRepeatPref
     * returns OFF when nothing is stored, so the later fallbacks run only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (null == repeatMode)
        {
            if (null != playlist)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (null != audioService)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; again the fallbacks run only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (null == shuffleMode)
        {
            if (null != playlist)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return null != prefs ?
            Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
            Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        return null != prefs ?
            Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private SharedPreferences getPrefs()
    {
        // Shared preferences file for repeat and shuffle modes, separate from the per-activity
        // file used for the list position.
        return getSharedPreferences("com.valvotia.mp3.AudioActivity", MODE_PRIVATE);
    }

    private boolean isCurrentlyPlaying()
    {
        // True only when the service holds this activity's playlist, as isSameAs judges, not when
        // audio is playing; the play state comes from audioService.isPlaying.
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Zeroes the bar and current time without touching the total time or the title.
     */
    private void resetProgress()
    {
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopBlink()
    {
        // Stops the timer and forces the time visible, since a tick may have left it hidden.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String current)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTime(String total)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    private void showToast(String message)
    {
        if (null != message && message.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the playlist loaded by this activity to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. Otherwise the new list goes to the
        // service, keeping the service's current track and playback state when the service is on
        // this list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service's list is not the very one the activity holds, it must at least
                // be the same playlist as the new one, as isSameAs judges; a service on another
                // playlist is left untouched, with no setPlaylist at all.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item, then by uri. Example: index 2 holding the playing item carries over as
                    // 2; if the playing item now sits at 5 in the new list, the lookup gives 5; a
                    // missing item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, so the new list
                // carries the player's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after the hand-over, as at the other setPlaylist calls.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService)
        {
            // The binder's serviceRef may yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceConnected = true;

            // Update control buttons enabled state, play/pause button and progress bar
            updateControls();
            // Blink the current time if paused
            if (audioService != null && isCurrentlyPlaying())
            {
                // A paused player starts the current-time blink, as the Paused broadcast does.
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if(blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A player with no list or an empty one takes this activity's list without
                // playing.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    // Player has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both hold the same playlist, the activity adopts the service's
                    // instance, so index and state changes the service makes show in the list; a
                    // player on a different playlist keeps it.
                    if (playlist.isSameAs(audioPlaylist)) // same playlist
                    {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // An auto-play request that waited for the service is carried out now, without the
                // stopped-or-paused check that refreshPlaylistView applies when the playlist
                // arrives after the service.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last, after the playlist may have been replaced.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy or
            // the next connection.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // After the cache service connects, switchTo is given the shared data file and
            // mergeAndDelete this activity's own file, in that order, before the first sync pass
            // starts.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio455078_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing the flag means onStop will not unbind after a disconnect, and the next
            // onStart binds again.
            cacheBound = false;
        }
    };

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int accent)
    {
        // A palette of -1 keeps the controls' background; any other value colors the music control
        // bar. The accent goes to applyTheme either way.
        if (palette != -1)
        {
            toolbarColor = palette;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accent);
    }

    /**
     * With accent -1 the primary tint is the text color of the toolbar theme, when one is set;
     * otherwise it is the accent. The secondary tint starts equal and is replaced by the theme's
     * inactive version of the primary. Play, pause, prev, next, title and both times take the
     * primary tint, and shuffle and repeat the secondary.
     */
    private void applyTheme(int accent)
    {
        if (accent == -1)
        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        }
        else
        {
            primaryTint = accent;
        }
        secondaryTint = primaryTint;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), primaryTint);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (null != tv)
        {
            tv.setTextColor(primaryTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (null != tv)
        {
            tv.setTextColor(primaryTint);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // The next updateShuffleIndicator or updateRepeatIndicator call may give these the primary
        // tint again for active modes.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (null != tv)
        {
            tv.setTextColor(primaryTint);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate filled.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order: controls, listeners and list first, then saved state, then the launch
        // intent, then the playlist by one of three paths below; binding the services waits for
        // onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455078_activity_title);

        // The controls are inflated from a ViewStub; NO_ID keeps the id from the music_controls
        // layout on the inflated view, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (null == inflatedView)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the view is used at once.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set from the saved state to tell whether a track info dialog was open or pending; either
        // one makes the playlist load with a max age of 0.
        boolean prevShowingTrackInfo = false;
        boolean prevGettingTrackInfo = false;

        if(accentColor == -1)
        {
            accentColor = AppUtils.getAppNameId(this);
        }

        if (null != savedInstanceState)
        {
            prevShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = prevShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_EXTRA_LAST_BAD_7_HTML);

            // A saved pending item means the activity was recreated mid-lookup; keeping it makes a
            // re-shown progress dialog start the lookup again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_EXTRA_GETTING_TRACK_INFO);
            if (pendingItem != null) prevGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, before any service connection.
            statusText = savedInstanceState.getString(BUNDLE_EXTRA_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXTRA_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives -1, meaning no track to auto-play.
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Playing the first track by itself is off on every creation.
        autoPlayPending = false;

        // Is the playlist manager loading or expanding?
        if (Audio455078_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The manager is already busy: the expandable flag is worked out only on a fresh
            // start, since after recreation it comes from the saved state; the spinner shows only
            // while expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                    R.array.Audio455078_track_types, R.array.Audio455078_track_files);
            }
            if (Audio455078_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // Manager idle: an expandable playlist is loaded through the manager, and any other is
            // built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455078_track_types, R.array.Audio455078_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to one day old, 86400000 ms; a
                // restored dialog asks with max age 0.
                long maxAge = !showingTrackInfo && !prevGettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // When isExpandable reports false, the playlist is built in place and shown at
                // once, with no manager round trip and no refresh action.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio455078/playlist_2";
                // The arrays give files, titles, descriptions and track types; shuffle and repeat
                // modes come from the stored preferences first, since no playlist or service
                // exists yet.
                Playlist.Builder resourceBuilder = builder.withTracks(this, R.array.Audio455078_track_files,
                    R.array.Audio455078_track_titles, R.array.Audio455078_track_descriptions,
                    R.array.Audio455078_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The rows show now; any auto-play waits for onServiceConnected, since the service
                // is not bound yet.
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
            displayRotation = display.getRotation();
        }

        // Initial tints come from the toolbar theme; onToolbarSwatchReady may apply an accent
        // later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs are created here once per id and kept, with onPrepareDialog run before
        // each show; removeDialog makes the next show build a new one.
        switch(id)
        {
            // Track info dialog
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Closing by OK or by cancel both clear the shown flag, so
                                        // onSaveInstanceState stops recording the dialog's scroll
                                        // offset.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling while a lookup runs stops it, clears the pending item and drops this
                // dialog so the next lookup gets a fresh one; with no lookup running the dialog
                // just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section shows its heading, rule and text only when its string is non-empty,
                // and hides all three otherwise; the title always shows, falling back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView)
                    {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView)
                            {
                                // The stored offset is applied in a post, so the scroll happens
                                // after the dialog's text is laid out.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog starts the lookup for pendingItem: a stream lookup for
            // live streams, asset metadata for assets, and artwork lookup for other items. Each
            // task reports back through a listener or callback built with this activity and the
            // item.
            case DIALOG_PROGRESS:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // A live stream whose uri matched lastBadHtml skips the lookup and goes
                    // straight to the dialog with no stream data.
                    if (item.source.isLiveStream())
                    {
                        // Live stream: look up the stream metadata unless it returned bad html last time
                        if (isNewTrackHtml(item.uri))
                        {
                            pendingItem = item;
                            TrackInfoLoadTask task = new TrackInfoLoadTask(new Audio455078_TrackInfoLookupListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        InfoCallback callback = new Audio455078_TrackInfoCallback(this, item);

                        // An asset is opened from the playlist's folder when it has one. Example:
                        // folder "songs" and uri "a.mp3" open "songs/a.mp3"; an empty or missing
                        // folder opens "a.mp3".
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            infoTask = task;
                            try
                            {
                                String fname = item.uri;
                                String pfolder = playlist != null ? playlist.folder : null;
                                if (pfolder != null && !"".equals(pfolder))
                                {
                                    fname = pfolder + "/" + fname;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fname)});
                            }
                            catch(IOException e2)
                            {
                                // An asset that cannot be opened ends the lookup here and posts a
                                // fallback runnable for the item.
                                e2.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (null != handler)
                                {
                                    handler.post(new Audio455078_FallbackTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Other items go to ArtworkLoadTask with their uri.
                            ArtworkLoadTask task = new ArtworkLoadTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No item: nothing can be looked up, so the dialog is removed, and the user told,
                    // on a later pass of the UI loop, not while it is being prepared.
                    if (null != handler)
                    {
                        handler.post(new Audio455078_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu
     * opens, using the same preference-first order as getShuffleMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = null;
        SubMenu submenu = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(resId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = 0;
                switch(mode)
                {
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = submenu.findItem(resId);
                if (submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is promoted to an action with its icon; with it off the
        // item is removed.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and stored only when needRefreshAction is set; a spinner asked
        // for earlier starts now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items it handles return true; shuffle choices leave itemClicked false and so return the
     * superclass's answer, as do repeat choices when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemClicked = false;
        switch (item.getItemId())
        {
            // Shows the no_current_track toast whatever the state.
            case R.id.goto_current_track:
                itemClicked = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop sends a STOP intent only when a service reference exists.
            case R.id.stop:
                itemClicked = true;
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Audio455078.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemClicked = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemClicked = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemClicked = true;
                }
                break;
            // Share prefers the track the player has loaded: its now-playing text in listening_to,
            // then its uri for a remote item. Without a loaded track it uses the playlist's
            // current item, and with no text at all it shares listening_to with the app name.
            case R.id.share:
                String text = "";
                if (null != audioService && audioService.hasTrack())
                {
                    // Use playing track rather than selected track.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.isRemote())
                    {
                        if (text.length() > 0) text += " ";
                        text += currItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    String appName = AppUtils.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(SHARE_INTENT_TYPE);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                itemClicked = true;
                break;
            // Saves the scroll position first, then asks the manager to rebuild the playlist from
            // resources.
            case R.id.refresh:
                itemClicked = true;
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        if (itemClicked)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();

            // Play and pause use the service whatever list it holds; prev and next go through the
            // service only when it holds this playlist, and otherwise just move the list's
            // selection.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 with no playlist. Without a service the click does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra(BUNDLE_EXTRA_TRACK_INDEX, trackIndex);
                    serviceIntent.putExtra(BUNDLE_EXTRA_PLAYER_TYPE, 0);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isCurrentlyPlaying())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    // With the player on another list, prev only moves this list's current index
                    // and redraws; nothing plays.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentlyPlaying())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
                {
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
    }

    // Context menu called if user (long) clicks a row
    @Override
    public final void onRowContextMenu(ContextMenu menu, int menuItemId)
    {
        // An invalid index adds nothing. Track info, ringtone, notification, alarm and share are
        // offered here, and ringtone also needs telephony; a downloadable track also gets the
        // cache entries that fit its cache state.
        if (playlist != null && playlist.isValidIndex(menuItemId))
        {
            // The header uses the track title; a null item gets a generic header and no track info
            // entry.
            AudioItem item = playlist.getItem(menuItemId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(FIRST_TRACKINFO_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as hasTelephony reports.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(FIRST_RINGTONE_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(FIRST_NOTIFICATION_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(FIRST_ALARM_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(FIRST_SHARE_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.source.isLiveStream())
            {
                // Cache entries follow the record: saved or downloaded offers delete, queued or
                // downloading offers cancel, and anything else, including no bound cache service,
                // offers download-and-play and download.
                CacheItem c = cacheService != null ? cacheService.getItem(item.uri) : null;
                if (c != null && (c.saved || c.state == CacheItem.CacheState.DOWNLOADED))
                {
                    menu.add(FIRST_DELETECACHE_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                else if (c != null && (c.state == CacheItem.CacheState.QUEUED || c.state == CacheItem.CacheState.DOWNLOADING))
                {
                    menu.add(FIRST_CANCELCACHE_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(FIRST_CACHEANDPLAY_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(FIRST_CACHE_MENU_ITEM_ID, menuItemId, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // Called if user clicks anywhere on a row
    @Override
    public final void onRowClick(int menuItemId)
    {
        // Negative indexes are ignored; any other index plays that row.
        if (menuItemId < 0)
        {
            return;
        }
        playTrackAt(menuItemId);
        eventName();
        getActivityTitleForAnalytics();
    }

    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only media does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. EXPANDED status expands again,
        // SAVED reloads with a one-day max age, and any other status leaves the playlist as it is.
        if (!playlistExpandable) return;

        AdHelper.refresh();

        PlaylistStatus status = Audio455078_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // After the settings screen, granted access continues with the storage step using
                // the stored pair; refusal clears it. Example: stored code 2 and track 4 call
                // requestStorageAndSet(2, 4), which sets a notification sound.
                if (canWriteSettings())
                {
                    if (this.requestCode != -1 && this.requestArg != -1)
                    {
                        requestStorageAndSet(this.requestCode, this.requestArg);
                    }
                }
                else
                {
                    this.requestCode = -1;
                    this.requestArg = -1;
                }
                break;
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults can be empty when the request is interrupted, which counts as denied here. The
     * track index comes from requestArg, stored when the request started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrAlert(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrAlert(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrAlert(requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes the superclass handles.
        this.requestCode = -1;
        this.requestArg = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);

        // If not already bound to the audio player service, bind and let it
        // start if necessary.
        if (!serviceConnected && !connectRequested)
        {
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the bind.
            connectRequested = true;
            Intent intent = new Intent("com.valvotia.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra(BUNDLE_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService's result is kept, so a failed bind leaves cacheBound false and the next
            // start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register event receivers
        if (audioServiceReceiver == null)
        {
            // The player reports state, now-playing text, position, track change and errors as
            // local broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvotia.mp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (cacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Controls are brought up to date with whatever service reference is held; the connection
        // callback refreshes them again.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio455078_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, and resets both flags so onStart binds again.
        if (connectRequested)
        {
            // Unbinding follows every bind request, even one whose connection never arrived; both
            // flags reset so onStart binds again.
            unbindService(playerConnection);
            serviceConnected = false;
            connectRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after a restart.
        titleView = null;
        progressBar = null;
        // The spinner is collapsed and its pending start cleared, so a menu rebuilt later does not
        // restart it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is canceled and the service reference dropped; the blink timer is
        // stopped last before the superclass.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is stored on every pause, so it survives leaving by any route.
        saveListPosition();
        retained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The pending item is saved only while a lookup is pending, so onCreate's null check tells
        // the two cases apart.
        if (pendingItem != null)
        {
            state.putParcelable(BUNDLE_EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(BUNDLE_EXTRA_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(BUNDLE_EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (null != sv)
                {
                    trackInfoScrollY = sv.getScrollY();
                    state.putInt(BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        state.putString(BUNDLE_EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(BUNDLE_EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(BUNDLE_EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(BUNDLE_EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Spinner and refresh state are saved so onCreateOptionsMenu can restore them after
        // recreation.
        state.putBoolean(BUNDLE_EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(BUNDLE_EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(BUNDLE_EXTRA_IS_EXPANDABLE, playlistExpandable);
        state.putString(BUNDLE_EXTRA_STATUS_TEXT, statusText);
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.valvotia.mp3.Audio455078.PlaylistManager.action.SAVE", null,
            this, Audio455078_PlaylistManager.class);
        serviceIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455078_playlist.json");
        // Hands the current playlist to the manager through its static setter, then sends SAVE
        // with the file name; the PLAYLIST_SAVED reply needs no action.
        Audio455078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
    * Show the loading progress indicator.
    */
    private void showRefreshAction()
    {
        // If the refresh menu item is available, show progress; otherwise wait
        // till it is before starting progress
        boolean waitForReady = true;
        // Example: called from onCreate before the options menu exists, refreshItem is null, so
        // the flag is set and onCreateOptionsMenu starts the spinner later.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            waitForReady = false;
        }
        startProgressWhenReady = waitForReady;
    }

    /**
    * Hide the loading progress indicator.
    */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting a spinner that is no
        // longer wanted.
        startProgressWhenReady = false;
    }

    /**
    * Receives the playlist manager's broadcasts and makes a loaded or expanded
    * playlist the current playlist.
    */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each action is handled on its own: a loaded or expanded playlist becomes the current
            // one, not-loaded starts an expand, saved needs nothing, and an expand error stops the
            // spinner.
            String action = intent.getAction();

            if ("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Determine if the service should change playlists
                boolean shouldChange = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Preserve repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // shouldChange is worked out before the playlist is replaced: it is true when a
                // service exists and holds no list or the same list as the activity's old one.
                // Example: no service gives false, and a service on another playlist gives false.
                // Repeat and shuffle modes are read now so they carry over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist curr = Audio455078_PlaylistManager.getCurrentPlaylist();
                if (curr != null)
                {
                    playlist = curr;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list goes to the service, the rows are rebuilt, the indicators
                    // refreshed, and the loaded playlist saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was on the old list, it gets the new one here too, after
                    // syncServicePlaylist.
                    if (shouldChange)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Controls are refreshed, and a paused player starts the blink.
                    updateControls();
                    if (audioService != null && isCurrentlyPlaying())
                    {
                        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist wasn't loaded, so expand it from the resources.
                expandPlaylist();
            }
            else if ("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Determine if the service should change playlists
                boolean shouldChange = !(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Preserve repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same steps as a load, except that no save is sent, since the expand request
                // asked the manager for SAVE_AFTER_EXPANDING, and the spinner is hidden
                // afterwards.
                Playlist curr = Audio455078_PlaylistManager.getCurrentPlaylist();
                if (curr != null)
                {
                    playlist = curr;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldChange)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager had no playlist to give.
                hideRefreshAction();
            }
            else if ("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.valvotia.mp3.Audio455078.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.valvotia.mp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list does not move these controls.
            if (!isCurrentlyPlaying())
            {
                return;
            }

            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra(BUNDLE_EXTRA_PLAYER_TYPE, 0);
                // valueOf throws NullPointerException for a missing state and
                // IllegalArgumentException for an unknown one.
                switch (AudioService.PlaybackState.valueOf(newState))
                {
                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // progress.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (null != progressBar)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the progress, shows play, stops blinking and blanks the
                    // title, unless the title already shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes all controls, which also starts the progress updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change starts a new cache pass and redraws the rows.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != progressBar)
                {
                    // A missing position counts as 0.
                    int position = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While stopped with a real title shown,
                // incoming text blanks the title instead.
                if (text != null && text.length() != 0)
                {
                    // Stopped: clear the previous status
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    // Last or no track:
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.valvotia.mp3.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it.
                String errorMessage = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Redraws the rows whenever the cache service reports a state change, a finished download or a
     * deleted file, so their cache marks follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
