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
 * Audio player activity showing a playlist with playback controls.
 */
public class Audio455082 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * activity can be reached, passing this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    // -------------------------------------------------------------------------------------------

    int accentColor = -1;

    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady; it is only
     * replaced when the swatch given there is not -1.
     */
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked, and it is saved and restored across recreation.
     */
    private String statusText;

    // -------------------------------------------------------------------------------------------

    private AudioService audioService;
    /**
     * The four receivers are created and registered in onStart and unregistered and set back to
     * null in onStop, so a null field means the receiver is not registered and onStart may
     * register it again.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Takes bindService's return value in onStart and is set again on connection; onStop only
     * calls unbindService for the cache connection when this is true, and clears it afterwards.
     */
    private boolean cacheBound;
    /**
     * Set from the binder when the cache connection is made. Many paths check it for null and then
     * fall back to starting AudioCacheService with an explicit intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate before onStart runs; every receiver registers through it, so only
     * broadcasts sent within this app through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds at most one cache pass: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private Audio455082.CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, id 2. onCreateDialog inflates it, onPrepareDialog
     * fills its sections, and onSaveInstanceState reads the scroll offset of its scroll view while
     * the dialog is shown.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate with 0 as default, reapplied by a posted scroll in onPrepareDialog, and reset to 0
     * whenever new info arrives.
     */
    int infoScrollY;
    /**
     * The info fields hold what the track info dialog shows; onPrepareDialog hides the heading,
     * divider and text of each section whose field is null or empty. All of them survive
     * recreation through the saved state bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info lookup is under way or about to start. Context menu group 6 sets it before
     * showing the busy dialog, and it is cleared when the lookup finishes, fails or is cancelled.
     * When it is non-null at save time it is stored, and onCreate treats the info as being
     * restored.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup, if any; onDestroy and the busy dialog's cancel handler call
     * cancel(true) on it and drop the reference.
     */
    MetadataLoader trackInfoTask;

    /**
     * Compared by isNewHtml with a live stream's URI; a match skips the network lookup and shows
     * the info dialog with an empty result. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource track list must be expanded by the
     * playlist manager. Then onStop saves the playlist and onRestart reloads or re-expands it; the
     * flag is also saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection plays track 0;
     * refreshPlaylistView only does so if the service is stopped, or paused on a different list.
     * onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction is set; expanding its action view
     * serves as the busy indicator while the playlist is being expanded, and collapsing it ends
     * that.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while the menu item did not exist yet;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, onPrepareDialog only fills the views while it is set, and it is saved so the dialog can
     * be restored.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After the service connects it can become the very same object
     * as the service's playlist, when isSameAs matches, so changes to one are then seen by both.
     */
    private Playlist playlist;

    // UI:
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily on first use. titleView and seekBar are set to null in
     * onStop, and titleView also in playTrack, so they are found again afterwards.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons decides which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records which system sound a pending permission flow is for, 1 ringtone, 2 notification and
     * 3 alarm as the switch in setSoundWithPermission maps them, or -1 for none. pendingType holds
     * the track index passed in as track.
     */
    private int requestCode = -1;
    private int pendingType = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text. applyThemeColors replaces it from the toolbar swatch
     * foreground or the toolbar theme, and inactiveColor is derived from it there.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // State:
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind a second time while the connection is still
     * pending; onStop unbinds when either this or serviceBound is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate which entries onRowContextMenu adds and whether onContextItemSelected runs
     * the matching action; they start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item and pins it to the toolbar, or
     * removes it.
     */
    private boolean shareMenuEnabled = true;

    // Used for blink timer:
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs on
     * the UI thread; onTrackInfoLoaded and the asset fallback rely on that for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none.
     * Whichever of refreshPlaylistView and the service connection handles it first consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    // -------------------------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item) {

        // Starts empty, so a null item still yields the listening_to string, only with an empty
        // track name.
        String trackName = "";

        if (item != null) {

            // An untitled item shows only its URI, or nothing when the URI is empty too, and no
            // remote suffix is added in this branch.
            if (item.title == null || item.title.length() <= 0) {

                if (item.uri != null && item.uri.length() > 0)
                    trackName = item.uri;

            } else {

                trackName = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Adds a parenthesised list of the present fields in album, artist, year order,
                // separated by commas. Example: title "Song", empty album, artist "Band", year
                // "1999" gives "Song (Band, 1999)"; with none of the three present the title stays
                // bare.
                if (hasAlbum || hasArtist || hasYear) {

                    trackName += " (";

                    if (hasAlbum) {

                        trackName += album;

                        if (hasArtist)
                            trackName += ", " + artist;

                        if (hasYear)
                            trackName += ", " + year;

                    } else if (hasArtist) {

                        trackName += artist;

                        if (hasYear)
                            trackName += ", " + year;

                    } else if (hasYear) {

                        trackName += year;
                    }

                    trackName += ")";
                }


                // For a remote item the URI follows after one space, so "Song (Band)" becomes
                // "Song (Band) " followed by the URI.
                if (item.isRemote()) {

                    if (trackName.length() > 0)
                        trackName += " ";

                    trackName += item.uri;
                }
            }
        }

        // The built name is formatted into the listening_to resource string, which is what the
        // share actions send.
        return getString(R.string.listening_to, trackName);
    }

    // -------------------------------------------------------------------------------------------

    private void setSoundWithPermission(int requestCode, int track) {
        // The request is stored before any dialog because the answer arrives later, in
        // onRequestPermissionsResult or a dialog callback, which read these fields to know which
        // sound and track to set.
        this.requestCode = requestCode;
        pendingType = track;
        // Writing to external storage must be granted before SetRingtoneService is started by
        // startSetSound; without it the request goes through the platform permission system first.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains first
            // and only its OK button triggers the real permission request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show dialog asking for permission:

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                // Any choice other than OK, including the negative button, clears
                                // the pending request, so a later grant cannot run an old one.
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio455082.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio455082.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio455082.this.requestCode = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio455082.this.requestCode = -1;
                                pendingType = -1;
                            }
                        });
            } else {
                // Don't need to show a dialog, so just ask for permission:
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted, do the work now:
            switch (requestCode) {
                // Permission is already present, so the request code is mapped to its
                // RingtoneManager type and the sound is set at once; codes other than 1 to 3 do
                // nothing.
                case 1:
                    startSetSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSound(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clears the pending state after the immediate run, so onActivityResult cannot run the
            // same request a second time.
            this.requestCode = -1;
            pendingType = -1;
        }
    }

    // -------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist file; the answer comes
        // back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to
        // PlaylistManagerReceiver.
        Intent i = new Intent("com.valvotia.mp3.Audio455082.PlaylistManager.action.LOAD", null, this,
                Audio455082_PlaylistManager.class);
        i.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455082_playlist.json");
        // The maximum age is passed through unchanged; callers in this class pass 0 or 86400000
        // ms, which is 24 hours.
        i.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    // -------------------------------------------------------------------------------------------

    void onTrackInfoLoaded(final AudioItem item, final LookupResult info) {
        // The lookup is over, so the task and pending item are cleared first; a later
        // onSaveInstanceState then no longer stores the item as a lookup in progress.
        trackInfoTask = null;
        pendingItem = null;

        // Switch to UI thread:

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Get rid of busy dialog:
                    removeDialog(DLG_TRACK_INFO_BUSY);

                    String shoutcast = "";

                    // An empty result, which is also what is passed when the lookup is skipped,
                    // leaves only the item title and an empty block, which hides that section in
                    // the dialog.
                    if (info != null && info != LookupResult.empty()) {

                        String newLine = System.getProperty("line.separator");
                        infoTitle = item.title;

                        // A song title from the result goes two line separators below the item
                        // title.
                        if (info.getSongTitle().length() > 0)
                            infoTitle += newLine + newLine + info.getSongTitle();

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate; every line but
                        // the last ends with a separator.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                    } else
                        infoTitle = item.title;


                    infoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections for this kind of result.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // Fresh info always starts scrolled to the top.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog id 2 is the track info dialog built in onCreateDialog;
                    // showingTrackInfo is set first because onPrepareDialog only fills the views
                    // while it is true.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // -------------------------------------------------------------------------------------------

    private String typeLabel(int type) {
        // Maps a RingtoneManager type to its label for toast messages. Any value other than alarm,
        // ringtone or notification throws IllegalArgumentException, so callers must pass one of
        // those three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    // -------------------------------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {

        // Always update shuffle mode in local playlist.
        // If needed, also shuffle tracks in local playlist.
        // Do the same with the audio service playlist.
        // Also write to preferences unconditionally.

        if (playlist != null) {

            playlist.shuffleMode = mode;

            // Choosing shuffle reorders the local playlist right away; choosing sequential only
            // changes the mode and leaves the current order as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }


        // The service may hold its own playlist object, so it is updated separately.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {

            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // The service list is shuffled on its own only when there is no local playlist or
                // isSameContent reports that it differs from the local one; otherwise it keeps the
                // order it has.
                if (playlist == null || !audioPlaylist.isSameContent(playlist))
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                // Stored as the enum constant's name under PLAYLIST_MODE; loadShufflePref parses
                // it back with valueOf, which throws for a name that is no longer a constant, so
                // renaming a constant affects saved values.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning, so the mode is stored before the
                // toast appears.
                editor.commit();
            }
        }

        // Only button toggles pass text; menu selections pass null and show no toast.
        if (text != null && text.length() > 0)
            showToast(text);
    }

    // -------------------------------------------------------------------------------------------

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            // Shuffle only changes the tint, while sequential also resets the drawable; an
            // unexpected mode falls through the default label into the sequential look.
            switch (mode) {

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF both use the plain
            // repeat icon and differ only in tint, active against inactive.
            switch (mode) {

                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second setColorFilter replaces the one above, so ALL_TRACKS ends up
                    // tinted with activeColor in SRC_IN mode.
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // An unexpected mode falls through to the OFF look.
                default:
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {

        // Always update repeat mode in local playlist.
        // Do the same with the audio service.
        // Also write to preferences unconditionally.

        if (audioService != null)
            audioService.setRepeatMode(mode);

        // The local playlist takes the mode directly, while the service is told through its own
        // setter above; when both hold the same object it receives the value twice.
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                // Stored as the enum name under REPEAT_MODE in the same preferences;
                // loadRepeatPref reads it back with OFF as the default.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    // -------------------------------------------------------------------------------------------

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the choice argument; back or
        // an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // -------------------------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only while playing and while the service plays this activity's playlist; in
        // every other case play shows, even when another list is playing in the service.
        int isAudio = playing && isServicePlaylistCurrent() ? 1 : 0;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {

            if (isAudio == 0)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {

            if (isAudio != 0)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // -------------------------------------------------------------------------------------------

    private boolean isNewHtml(String html) {
        // True for any non-null string that differs from lastBadHtml; while lastBadHtml is null
        // every non-null string counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    // -------------------------------------------------------------------------------------------

    private boolean hasCachedFile(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise asks the
        // cache service for the full path and checks that the file exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // -------------------------------------------------------------------------------------------

    private void requestSettingsPermission(int requestCode, int track) {
        // Saves the request like setSoundWithPermission does, because the flow only continues in
        // onActivityResult after the system settings screen closes.
        this.requestCode = requestCode;
        pendingType = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen that grants this package write access
                                // to system settings; its result returns to onActivityResult under
                                // request code 50.
                                Intent requestIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.valvotia.mp3"));
                                startActivityForResult(requestIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio455082.this.requestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio455082.this.requestCode = -1;
                        pendingType = -1;
                    }
                });
    }

    // -------------------------------------------------------------------------------------------

    private void syncServicePlaylist(Playlist newPlaylist) {

        // Hands newPlaylist to the service, first carrying over the track the service is on and
        // its playback state when the service plays the same list under another object.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // The track index is only carried over when isIdenticalTo reports that the service
                // list differs from the local playlist field.
                if (!servicePlaylist.isIdenticalTo(playlist)) {

                    // A service list that isSameAs does not match is left alone: the method
                    // returns before setPlaylist, so whatever the service is playing keeps
                    // playing.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the track that the service is playing selected in the new playlist:
                    int i = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item there is the item it
                    // reports as current. Otherwise the current item is looked up in the new list
                    // by item and then by URI; for example a track at index 3 in the service but
                    // at 5 in the new list ends as index 5.
                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem itemInService = audioService.getCurrentItem();
                        if (itemInService != null) {
                            i = newPlaylist.indexOf(itemInService);
                            if (i == -1)
                                i = newPlaylist.indexOfUri(itemInService.uri);
                        } else
                            i = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }

                // Copies the service's playback state into the new list whenever the service has a
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Every hand-over of a playlist to the service in this class also resets startIndex
            // to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // -------------------------------------------------------------------------------------------

    private void showToast(String text) {

        // Empty or null text shows nothing. The toast is created once with empty text and then
        // only gets new text and is shown again.
        if (text != null && text.length() > 0) {

            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private void setTotalTime(String time) {

        // Looked up once and cached; before the controls exist this does nothing.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    // -------------------------------------------------------------------------------------------

    private void applyThemeColors(int swatch) {

        // A swatch of -1 means there is no foreground from the swatch, so the text colour of the
        // toolbar theme is used; without a toolbar theme either, activeColor keeps its previous
        // value.
        int toolbarForeground = swatch;
        if (toolbarForeground == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {

                // Use the toolbar theme's primary color.
                toolbarForeground = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
                activeColor = toolbarForeground;
            }
        } else
            activeColor = toolbarForeground;

        // The inactive colour starts equal to the active one and is only dimmed by
        // ThemeUtils.getInactiveColor when a toolbar theme is found.
        inactiveColor = activeColor;

        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, id), activeColor);
        }

        // Play, pause, previous, next and both time texts and the title use activeColor; shuffle
        // and repeat get inactiveColor here until their update methods retint them for the current
        // mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(activeColor);

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(activeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(activeColor);
    }

    // -------------------------------------------------------------------------------------------

    private void startSetSound(int track, int type) {

        // Checks in order: storage mounted, playlist present, valid index, not a live stream and,
        // for ringtones only, a phone radio. Each failure shows a long toast and nothing is set.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                // An out-of-range index gives null and the could-not-get-selected-item toast
                // instead of an exception.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if (item != null) {

                    if (item.source.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeLabel(type)), Toast.LENGTH_LONG).show();

                    } else {

                        // Only ringtones need telephony; notification and alarm sounds may be set
                        // on a device without a phone radio.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {

                            // The work runs in SetRingtoneService, which gets the item, the
                            // playlist folder and the type; its results come back as RINGTONE_SET
                            // or ERROR broadcasts to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }

                } else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    // -------------------------------------------------------------------------------------------

    private void setCurrentTime(String time) {

        // Looked up once and cached; before the controls exist this does nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    // -------------------------------------------------------------------------------------------

    private void playTrack(int position) {

        // Set the playlist's current index in the activity's local playlist:
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is read from the adapter at the same position; with no adapter, a null item or
        // no bound service the call changes nothing beyond the local index set above.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

        if (item != null && audioService != null) {

            // The local playlist becomes the service's list before the play intent is sent, so the
            // TRACK_INDEX extra refers to a position in this list.
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            // Autoplay is switched off because an explicit track is being started.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", position);

            startService(intent);

            // titleView is dropped so the next setTrackTitle looks the view up again, and updateUi
            // then treats the title as not yet shown and applies the service's now-playing text.
            titleView = null;

            // Without a bound service the same play intent is also used to bind, and updateUi runs
            // later from onServiceConnected; with a bound service the UI is updated right away.
            if (!serviceBound) {

                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else
                updateUi();
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. With access now granted, a stored request
        // resumes through setSoundWithPermission, which may still need storage permission; without
        // it the pending request is dropped.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                // If we have pending stuff, do that now:
                if (this.requestCode != -1 && pendingType != -1)
                    setSoundWithPermission(this.requestCode, pendingType);
            } else {
                this.requestCode = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // -------------------------------------------------------------------------------------------

    private static String analyticsEventName() {
        // Lowercases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // -------------------------------------------------------------------------------------------

    private void setTrackTitle(String title) {

        // statusText is updated even when the view cannot be found, so later comparisons and the
        // saved state see the latest text.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    // -------------------------------------------------------------------------------------------

    private void expandPlaylist() {

        // Asks the playlist manager to build the list from the track resource arrays and save it
        // afterwards; PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.valvotia.mp3.Audio455082.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio455082_PlaylistManager.class);

        // A blank automatic playlist with the stored modes is registered as the manager's current
        // playlist before the service is started; its key and id equal those used when onCreate
        // builds the list directly.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455082/playlist_5";

        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio455082_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455082_track_files);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455082_track_titles);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455082_track_descriptions);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455082_track_types);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455082_playlist.json");
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress in the refresh item now, or defers it until the options menu has been
        // created.
        showRefreshItem();
    }

    // -------------------------------------------------------------------------------------------

    private void startCacheSync() {

        // Starts a new cache pass in place of one still running: after the cache service connects
        // and whenever the playback state changes.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);

        // The activity reference is set before execute because doInBackground reads the playlist
        // and both services through it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // -------------------------------------------------------------------------------------------

    private void refreshPlaylistView() {

        if (recyclerView != null) {

            // The adapter is created only once; later calls swap the playlist inside the existing
            // adapter.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455082);
                recyclerView.setAdapter(adapter);

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // The scroll position comes from the activity's own preferences, written by
            // saveScrollPosition in onPause or before a refresh.
            restoreScrollPosition();

            if (playlist != null && audioService != null) {

                // A track requested by the launching intent plays only when the service is
                // stopped, or paused on a different playlist, so playback already running for this
                // list is not restarted; the request is consumed either way.
                if (autoPlayTrack >= 0) {

                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean sameAsPlaylist = playlist.isSameAs(audioPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;

                } else {

                    // Without a pending autoplay the method stops here and leaves the pending flag
                    // as it is.
                    if (!autoPlayPending)
                        return;

                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean sameAsPlaylist = playlist.isSameAs(audioPlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaylist))
                        playTrack(0);
                }

                // Reached after either autoplay branch, so a handled autoplay is never repeated by
                // a later refresh.
                autoPlayPending = false;
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Cache state changes, finished downloads and deleted files redraw the list, so the
            // rows follow the cache.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    // ----------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist, so the
         * progress, title and state of another list never show here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isServicePlaylistCurrent())
                return;

            if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
                intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state string, so each STATE_CHANGED
                // broadcast must carry a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing refreshes the whole UI, which also schedules the once-a-second
                    // progress updater, and stops the time display from blinking.
                    case Playing: {

                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused leaves the position as it is and blinks the time display.
                    case Paused: {

                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Preparing shows the service's now-playing text and resets progress to zero
                    // before playback starts.
                    case Preparing: {

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {

                        // seekBar may have been set to null in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop, except when it already reads no_track or
                        // is null.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    default:
                        break;
                }

                // Every state change starts a fresh cache pass so row states follow playback, then
                // redraws the list at once.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {

                // Set seekbar if it's not null
                if (seekBar != null) {
                    // The bar only moves when it has been found; the same position, formatted by
                    // TimeFormatter, becomes the current time text.
                    int position = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked, unless the title already reads no_track or is null.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);

                else {

                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))

                        // Prevent setting when stopped
                        text = "";
                }

                setTrackTitle(text);

            } else if ("com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.valvotia.mp3.broadcast.ERROR".equals(action)) {

                // An error message replaces the track title; a broadcast without one leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Installs loaded and expanded playlists, starts an expansion when no saved list could be
         * loaded, and hides the refresh progress when expanding fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If the audio service has no playlist, or its playlist matches ours,
                // it gets the newly loaded playlist below.
                boolean sameAsPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes come from preferences rather than from the loaded list, so the user's
                // last choice wins over what was saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio455082_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {

                    // The manager's current playlist object itself becomes the local playlist.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field already holds the new list here, so the isIdenticalTo check inside
                    // syncServicePlaylist compares the service list with the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Right after loading, the list is saved again through the manager with the
                    // modes now applied.
                    savePlaylist();

                    // sameAsPlaylist was computed against the previous local list, before the
                    // field changed; when it held, the service gets the new list even if
                    // syncServicePlaylist returned early.
                    if (sameAsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateUi();

                    // A service paused on this list blinks again, since updateUi has just rebuilt
                    // the controls.
                    if (audioService != null && isServicePlaylistCurrent()) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }

            } else if ("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            else if ("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same install steps as for a load, but without saving here, without updateUi
                // and without the blink check; the expand request asked the manager to save after
                // expanding.
                boolean sameAsPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio455082_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {

                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden whether or not a playlist came back.
                hideRefreshItem();

            } else if ("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // Only ERROR_EXPANDING has a visible effect; valueOf requires the status to
                    // name a PlaylistStatus constant and throws otherwise.
                    switch (PlaylistStatus.valueOf(status)) {

                        case ERROR_EXPANDING:

                            // If expanding, hide the refresh action:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valvotia.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private Playlist.RepeatMode loadRepeatPref() {

        SharedPreferences prefs = getPrefs();

        // Null only when no preferences object is returned; a missing key yields OFF, and a stored
        // name that is not a constant makes valueOf throw.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    // -------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode loadShufflePref() {

        SharedPreferences prefs = getPrefs();

        // Same pattern as the repeat preference, with SEQUENTIAL as the default when the key is
        // missing.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    // -------------------------------------------------------------------------------------------

    private void restoreScrollPosition() {
        // Uses getPreferences, the file private to this activity, unlike the modes, which live in
        // the file named by ORG_STATE_NAME.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to index 0, the top of the list.
            int index = prefs.getInt(STATE_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    // -------------------------------------------------------------------------------------------

    private void saveScrollPosition() {

        if (layoutManager != null) {

            // -1, meaning no row is fully visible, for example with an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, index);
                    // The playlist's playback state and current index are stored alongside the
                    // scroll index whenever a playlist exists.
                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick flips the time display between visible and invisible; without a time view it
        // does nothing and the phase stays where it was.
        @Override
        public void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // -------------------------------------------------------------------------------------------

    private void updateUi() {

        // seekBar is looked up afresh on each call; when it cannot be found nothing is updated at
        // all, including title and buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Only a bound service playing this activity's playlist drives the controls; otherwise
            // they all reset to the idle state.
            if (audioService != null && isServicePlaylistCurrent()) {

                // Update UI
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is applied only when the title view has been dropped,
                    // or the title is null or reads no_track, so a text set by a broadcast or an
                    // error message is not overwritten.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track)))

                        setTrackTitle(audioService.getNowPlayingText());

                    // -1 from getPosition or getDuration is shown as 0:00.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // While playing, progressUpdater runs one second later and reschedules itself
                    // for as long as the service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else
                    seekBar.setProgress(0);

                // The listener is replaced on each update. Only user drags seek, and only when the
                // service still plays this list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {

                            if (audioService != null) {

                                if (isServicePlaylistCurrent())
                                    audioService.seekTo(progress);

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set button states
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle state: bar disabled at zero, play button shown, both times at 0:00, title
                // no_track and no blinking.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so they show the idle state as well.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // No need for this pre-M
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    // -------------------------------------------------------------------------------------------

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return manager == null || manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    // -------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // The manager saves its current playlist, so the local list is registered as current
        // before the save service starts.
        Intent saveIntent = new Intent("com.valvotia.mp3.Audio455082.PlaylistManager.action.SAVE",
                null, this, Audio455082_PlaylistManager.class);
        saveIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455082_playlist.json");
        Audio455082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // -------------------------------------------------------------------------------------------

    private boolean isServicePlaylistCurrent() {
        // True if local playlist matches the one in the audio service.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // -------------------------------------------------------------------------------------------

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted read-write state counts; MEDIA_MOUNTED_READ_ONLY returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // -------------------------------------------------------------------------------------------

    private void showRefreshItem() {

        // With the menu item present the action view is expanded now; otherwise the request is
        // remembered and replayed in onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    // -------------------------------------------------------------------------------------------

    private void hideRefreshItem() {

        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        // Also drops any deferred request, so a later menu creation does not show progress again.
        progressWhenReady = false;
    }

    // -------------------------------------------------------------------------------------------

    private void startBlinking() {

        // Starts the blink timer; whether a second start while it runs restarts it is up to
        // BlinkTimer.
        if (blinker != null)
            blinker.start();
    }

    // -------------------------------------------------------------------------------------------

    private void stopBlinking() {

        if (blinker != null) {

            // Without a time view the timer is left alone; with one it is stopped and the view
            // forced visible so it cannot stay hidden mid-blink.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455082_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onPause() {

        super.onPause();

        // Save scroll position in list view.
        saveScrollPosition();

        retainingConfig = false;
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {

        // A running info lookup is cancelled and dropped, and audioService is set to null so work
        // still posted, such as progressUpdater, finds no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Stopped here directly, because stopBlinking only stops the timer when the time view
        // exists.
        blinker.stop();
        super.onDestroy();
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Loads a content ad into the same layout that onCreate fills.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return: a list in EXPANDED status is expanded
        // again, one in SAVED status is reloaded with a maximum age of 86400000 ms, and any other
        // status keeps the current list.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio455082_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED) {

                // Load playlist if it was saved and then this activity was later stopped.
                loadPlaylist(86400000L);
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // A lookup in progress is stored, so onCreate treats the info as being restored and loads
        // the playlist with maximum age 0.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoShoutcast);
        state.putString("TrackInfoDescription", infoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455082_activity_title);

        // Make sure the audio controls are ready early in the life cycle:
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        // The stub is inflated with NO_ID, so the inflated root keeps the id from its own layout
        // rather than taking a new one; a failed inflation hides the stub.
        if (musicControls != null) {

            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Every control reports clicks to onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Button to go to previous track.

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Button to go to next track.

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Button to toggle shuffle mode.

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Button to toggle repeat mode.

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
        // relayouts of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Filled from AppUtils.getAppNameId on first creation and later passed to
        // AppUtils.getAppName for the default share text.
        if (accentColor == -1)
            accentColor = AppUtils.getAppNameId(this);

        boolean restoringInfo;

        if (bundle != null) {

            // The info state is restored first; a saved pending item also counts as restoring,
            // which makes the playlist load further down use maximum age 0.
            restoringInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringInfo = true;
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            // The saved title is shown at once, before any service has connected.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
            restoringInfo = false;

        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra gives -1, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made and its later
        // broadcast delivers the list.
        if (!Audio455082_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio455082_track_types,
                    R.array.Audio455082_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog being shown or restored loads with maximum age 0; otherwise the age
                // passed is 86400000 ms.
                long age = showingTrackInfo || restoringInfo ? 0L : 86400000L;
                loadPlaylist(age);

            } else {

                // Playlist is not expandable, so build it now.
                Playlist.Builder builder = new Playlist.Builder(this);
                // Built synchronously from the four resource arrays, so the list is ready before
                // onStart binds the service.
                builder.key = "Audio455082/playlist_5";
                Playlist.Builder withTracks = builder.withTracks(this, R.array.Audio455082_track_files,
                        R.array.Audio455082_track_titles, R.array.Audio455082_track_descriptions,
                        R.array.Audio455082_track_types);

                withTracks.type = Playlist.PlaylistType.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }

        } else {

            // The playlist manager service is already loading or expanding the playlist.

            if (bundle == null) {
                // Only a fresh start recomputes expandability here; after recreation the saved
                // flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio455082_track_types,
                        R.array.Audio455082_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows its progress in the refresh item, now or once the
            // menu exists.
            if (Audio455082_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad into the banner view.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm;
        Display display;

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The default display's rotation is read once and kept in displayRotation.
        display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes the colours come from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            // Dialog 2 shows the track info; OK and cancel both clear showingTrackInfo, so the
            // dialog is not restored after recreation.
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            // Cancelling the busy dialog stops the lookup and removes the dialog, so the next show
            // creates a fresh one; once the lookup has finished the handler does nothing.
            case DLG_TRACK_INFO_BUSY: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_TRACK_INFO_BUSY);
                        }
                    }
                });
                break;
            }

            default:
                // Any other dialog id is left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. The info views are only filled while showingTrackInfo is set;
        // otherwise they keep whatever they showed before.
        if (id == 2) {

            if (showingTrackInfo && infoView != null) {

                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

                // An empty or null title falls back to the track_has_no_title string.
                if (titleText != null)
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                // Each optional section, here artist, shows its heading, divider and text only
                // when its field is non-empty; otherwise all three are gone. Album, year, status
                // and description follow below in the same way.
                if (infoArtist != null && infoArtist.length() > 0) {

                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {

                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {

                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                // This section shows the listener and bitrate block built in onTrackInfoLoaded.
                if (infoShoutcast != null && infoShoutcast.length() > 0) {

                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {

                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the info dialog:
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the dialog has been laid out; a
                        // scroll applied before the content is measured has no effect. It is only
                        // restored when a description is present.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }

                } else {

                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DLG_TRACK_INFO_BUSY) {

            // Showing the busy dialog is what starts the lookup; prepare reads pendingItem and
            // picks a loader by kind of item.
            final AudioItem item = pendingItem;

            if (item != null) {

                // A live stream is looked up through TrackInfoLoadTask on its URI when isNewHtml
                // passes; otherwise onTrackInfoLoaded runs at once with an empty result, giving a
                // title-only dialog.
                if (item.source.isLiveStream()) {

                    if (isNewHtml(item.uri)) {

                        pendingItem = item;

                        TrackInfoLoadTask loader = new TrackInfoLoadTask(new Audio455082_TrackInfoLookupListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }

                    onTrackInfoLoaded(item, LookupResult.empty());
                    return;
                }

                pendingItem = item;

                InfoCallback listener = new Audio455082_TrackInfoCallback(this, item);

                // Assets are opened relative to the playlist folder, so folder "music" and URI
                // "a.mp3" give "music/a.mp3"; without a folder, or with an empty one, the URI is
                // used as it is.
                if (item.isAsset()) {

                    AssetMetadataTask loader = new AssetMetadataTask(listener);
                    trackInfoTask = loader;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the fallback below.
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is dropped and the busy dialog
                        // gives way, through the handler, to the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null)
                            handler.post(new Audio455082_FallbackTrackInfoRunnable(this, item));
                    }

                    return;
                }

                // Any other item goes to ArtworkLoadTask with its URI, reporting to the same
                // callback.
                ArtworkLoadTask loader = new ArtworkLoadTask(listener);
                trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for example after the lookup was cancelled, the busy dialog is
            // closed and the user told. The removal is posted so it runs after the dialog has
            // finished showing.
            if (handler != null)
                handler.post(new Audio455082_TrackInfoErrorRunnable(this));
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the ones stored by setSoundWithPermission; a denial, or an empty result
        // array as a cancelled request gives, skips the work.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared in every case, including codes passed on to the superclass.
        this.requestCode = -1;
        pendingType = -1;
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int swatch, int foreground) {

        // -1 means no swatch, so the controls keep their background while the colours are still
        // reapplied from the foreground.
        if (swatch != -1) {

            swatchColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyThemeColors(foreground);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    // -------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onStart() {

        super.onStart();

        // The player mode is read again on every start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Binding is attempted once per start; bindRequested is set first so a second onStart
        // before onStop does not bind again.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            Intent intent = new Intent("com.valvotia.mp3.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's result, so a failed bind leaves it false and onStop skips
        // unbinding.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, so repeated starts without a
        // stop never register one twice.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.valvotia.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvotia.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (cacheReceiver == null) {

            IntentFilter filter = new IntentFilter("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvotia.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvotia.mp3.Audio455082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before any service connects on a first start, so the controls begin in the idle
        // state; onServiceConnected updates them again.
        updateUi();
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onStop() {

        super.onStop();

        // Expandable playlists are saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio455082_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache pass is cancelled so it does not keep working after the services are unbound
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind still waiting for its connection, so every bindService
        // call made in this class is matched by one unbindService.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // View caches are dropped so the next start looks them up again; progressUpdater stops
        // once it finds seekBar null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any deferred request.
        hideRefreshItem();
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share menu option per the settings:
        if (shareMenuEnabled) {

            // When enabled, share is pinned to the toolbar with its icon; otherwise the item is
            // removed.
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh action is needed, and a deferred progress
        // request is applied now that the item exists.
        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshItem();

        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the shuffle mode read from preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {

            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {

                item = subMenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {

            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;

                // An unexpected mode falls to OFF, like the repeat icon does.
                switch (repeatMode) {

                    default:
                    case OFF:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(subMenuItemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;

        switch (item.getItemId()) {

            // Repeat choices need a playlist and are consumed only then; without one the
            // superclass sees the item.
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;


            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;

            // Shuffle choices switch the mode without setting consumed, so the item is also passed
            // to the superclass afterwards.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent to the service as a start intent and is consumed even when no service
            // is bound.
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;

                break;

            case R.id.refresh:
                // Save the scroll position and expand the playlist again.
                saveScrollPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;

                break;

            case R.id.share: {

                // Share audio item:

                String shareBody = "";

                // The share text prefers the service's now-playing text with a remote URI
                // appended, then the local current item, then the app name as a default.
                if (audioService != null && audioService.hasTrack()) {

                    String trackName = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a track name.
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))

                        shareBody = getString(R.string.listening_to, trackName);

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {

                        if (shareBody.length() > 0)
                            shareBody += " ";

                        shareBody += item1.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem item1 = playlist.getCurrentItem();
                    shareBody = buildNowPlayingText(item1);
                }

                // Provide a default if nothing could be built:
                if (shareBody.length() == 0)
                    shareBody = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
                consumed = true;
            }

            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {

        if (view != null) {

            // Play always hands the local playlist to the service and starts its current index, or
            // 0 without a playlist, even when the service was playing another list.
            if (view.getId() == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();

                }

            } else if (view.getId() == R.id.pause) {

                // Pause and stop are sent to the service as start intents; nothing happens without
                // a bound service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (view.getId() == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (view.getId() == R.id.prev) {

                // Previous and next go through the service when it plays this list; otherwise only
                // the local index moves and the rows are redrawn, without starting playback.
                if (isServicePlaylistCurrent()) {

                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else {

                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }

            } else if (view.getId() == R.id.next) {

                if (isServicePlaylistCurrent()) {

                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else {

                    if (playlist != null) {

                        // MANUAL tells the playlist that the user asked to advance.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }

            } else if (view.getId() == R.id.indicator_shuffle) {

                // Toggles between the two shuffle modes read from preferences, with a toast naming
                // the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (view.getId() == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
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

                    default:
                        break;
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onRowClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onRowContextMenu(ContextMenu menu, int id) {

        // The menu item id is the track index and the group id selects the action that
        // onContextItemSelected runs; an invalid index gets no menu entries.
        if (playlist != null && playlist.isValidIndex(id)) {

            AudioItem item = playlist.getItem(id);

            if (item != null) {

                // Only a resolvable item gets its title as header and the info entry in group 6.
                menu.setHeaderTitle(item.title);
                menu.add(6, id, Menu.NONE,
                       R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // startSetSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, id, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, id, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, id, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, id, Menu.NONE,
                        R.string.audio_context_menu_share);
            }

            // A downloadable track also gets the cache entries that fit its cache state: 19
            // delete, 13 cancel, or 11 download and play and 12 download.
            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {

                // The cache state is looked up by URI; without a cache service, or with no entry,
                // the two download entries are offered.
                CacheItem c = cacheService != null ? cacheService.getItem(item.uri) : null;

                if (c != null && (c.saved || c.state == CacheItem.CacheState.DOWNLOADED)) {
                    menu.add(19, id, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else if (c != null && (c.state == CacheItem.CacheState.QUEUED
                        || c.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, id, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, id, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, id, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean consumed = false;
        Intent intent = null;
        AudioItem item1 = null;
        // The item id carries the track index set in onRowContextMenu; -1 marks entries that are
        // not tied to a track.
        int id = item.getItemId();

        // -1 used for menus which are not at item-level:
        if (id != -1) {

            switch (item.getGroupId()) {

                // Groups 1 to 3 set ringtone, notification and alarm sounds: first write-settings
                // access, then storage permission, then SetRingtoneService.
                case 1:

                    if (ringtoneEnabled) {

                        if (canWriteSettings())
                            setSoundWithPermission(1, id);
                        else
                            requestSettingsPermission(1, id);
                    }

                    consumed = true;
                    break;

                case 2:

                    if (notificationEnabled) {

                        if (canWriteSettings())
                            setSoundWithPermission(2, id);
                        else
                            requestSettingsPermission(2, id);
                    }

                    consumed = true;
                    break;

                case 3:

                    if (alarmEnabled) {

                        if (canWriteSettings())
                            setSoundWithPermission(3, id);
                        else
                            requestSettingsPermission(3, id);
                    }

                    consumed = true;
                    break;

                // Group 6 stores the item and shows the busy dialog; onPrepareDialog then starts
                // the lookup for it.
                case 6: {

                    if (playlist != null) {

                        item1 = playlist.getItem(id);

                        if (item1 != null) {

                            pendingItem = item1;
                            showDialog(DLG_TRACK_INFO_BUSY);
                        }
                    }
                }
                // Consumed even without a playlist, so the item never reaches the superclass.
                consumed = true;
                break;

                case 4:

                    // Sharing a row builds the same text as the options share for a local item and
                    // starts a plain text send intent; errors show a toast instead.
                    if (shareEnabled) {

                        String shareText = "";

                        if (playlist != null) {

                            item1 = playlist.getItem(id);

                            if (item1 != null) {

                                shareText = buildNowPlayingText(item1);

                                // Provide a default if nothing could be built:
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();

                        } else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }

                    consumed = true;
                    break;

                // Download the track into the cache and play it afterwards:

                case 11:

                    if (playlist != null) {

                        item1 = playlist.getItem(id);

                        if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {

                            // Separate request codes from IdGenerator keep the play PendingIntent
                            // and the reload PendingIntent distinct from earlier ones made the
                            // same way.
                            int notifId = IdGenerator.next();

                            AudioItem plItem = item1;
                            String titleSuffix = plItem.title;
                            Playlist pl = this.playlist;
                            // The play intent carries the track index, playlist id, manager action
                            // prefix, track title and a PendingIntent that loads the saved
                            // playlist file.
                            intent = new Intent("com.valvotia.mp3.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", id);
                            intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
                            if (pl != null)
                                intent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", pl.id);
                            intent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio455082_PlaylistManager.getActionPrefix());
                            if (titleSuffix != null && !titleSuffix.isEmpty())
                                intent.putExtra("com.valvotia.mp3.extra.TITLE", titleSuffix);
                            Intent loadIntent = Audio455082_PlaylistManager.buildLoadIntent(this,
                                    "Audio455082_playlist.json");
                            intent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE keeps the wrapped intent and its extras fixed once
                            // they are handed to the cache service.
                            PendingIntent pendingIntent = PendingIntent.getService(this, notifId, intent, PendingIntent.FLAG_IMMUTABLE);

                            if (pendingIntent != null) {

                                // With the cache service bound it downloads directly and plays
                                // afterwards; otherwise a DOWNLOAD intent with AUTOPLAY true and
                                // the same PendingIntent starts the service.
                                if (cacheService != null) {

                                    cacheService.download(item1.uri, false, true, pendingIntent);
                                }
                                else {

                                    intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valvotia.mp3.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();

                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }

                    consumed = true;

                    break;

                // Group 12 downloads without playing, through the same two routes as group 11.
                case 12:

                    if (playlist != null) {

                        item1 = playlist.getItem(id);

                        if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.downloadSimple(item1.uri);
                            }
                            else {

                                intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.mp3.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    consumed = true;

                    break;

                // Cancelling needs the bound cache service; there is no intent route for it.
                case 13:

                    if (playlist != null && cacheService != null) {

                        item1 = playlist.getItem(id);

                        if (item1 != null)
                            cacheService.cancelDownload(item1.uri);
                    }

                    consumed = true;
                    break;

                // Delete the cached track:

                case 19:

                    // Group 19 deletes the cached copy, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (playlist != null) {

                        item1 = playlist.getItem(id);

                        if (item1 != null) {

                            if (cacheService != null) {
                                cacheService.deleteCached(item1.uri);
                            }
                            else {

                                intent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvotia.mp3.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }

                    consumed = true;

                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:

                    playTrack(id);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    consumed = true;

                    break;

                // Pause and stop act only when the service plays this list and the chosen row is
                // its current index.
                case 16:

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                    consumed = true;
                    break;

                case 17:

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                    consumed = true;
                    break;

                // Group 18 resets saved progress. The current track of the service's list also
                // seeks to 0, any other track only has its cache progress zeroed, and the rows
                // redraw when anything changed.
                case 18:

                    if (audioService != null && playlist != null) {

                        boolean dirty = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            }

                            dirty = true;

                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            dirty = true;
                        }

                        if (dirty) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    consumed = true;
                    break;

                default:
                    consumed = false;
                    break;
            }
        }

        if (consumed)
            return true;

        return super.onContextItemSelected(item);
    }

    // -------------------------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // The modes live in the shared file named by ORG_STATE_NAME, not in this activity's own
        // preferences.
        return getSharedPreferences(ORG_STATE_NAME, MODE_PRIVATE);
    }

    // -------------------------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {

        // Preferences win; the playlist, then the service, then OFF are only used when no
        // preferences object is returned.
        Playlist.RepeatMode result = loadRepeatPref();

        if (result == null) {

            if (playlist != null)
                result = playlist.repeatMode;

            else if (audioService != null)
                result = audioService.getRepeatMode();

            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    // -------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {

        // Same order as for repeat, ending with SEQUENTIAL.
        Playlist.ShuffleMode result = loadShufflePref();

        if (result == null) {

            if (playlist != null)
                result = playlist.shuffleMode;

            else if (audioService != null)
                result = audioService.getShuffleMode();

            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    // -------------------------------------------------------------------------------------------

    private static final String ORG_STATE_NAME = "com.valvotia.mp3.AudioActivity";

    // -------------------------------------------------------------------------------------------

    protected static final int DLG_TRACK_INFO_BUSY = 0x3;

    /**
     * Keys in the activity's own preferences, written by saveScrollPosition; restoreScrollPosition
     * reads only the list index.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    // -------------------------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The service is taken from the binder's serviceRef; then the UI is refreshed, the
        // playlists reconciled and any pending autoplay started.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the UI to reflect the service's state:
            updateUi();

            if (audioService != null && isServicePlaylistCurrent()) {

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with a non-empty playlist keeps it; when isSameAs matches, the
                // activity adopts the service's object so both share index and state. An empty or
                // missing service list receives the local one.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {

                    // Use the service's copy of the same playlist:
                    if (playlist.isSameAs(audioPlaylist)) {

                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending autoplay starts here without the stopped-or-paused check that
                // refreshPlaylistView makes.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {

                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }

    };

    // -------------------------------------------------------------------------------------------

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache is switched to audio_cache.dat and mergeAndDelete is called with this
            // activity's own cache file name before a sync pass reconciles the entries with the
            // playlist.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio455082_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; cacheService keeps its reference.
            cacheBound = false;
        }

    };

    // -------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute.
         */
        Audio455082 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once into locals; the loop runs on a background thread while the
            // UI thread may replace them.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;

            boolean result = false;

            if (playlist != null && activity.cacheService != null) {

                // Cache settings are read once per pass.
                boolean wantCache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // The service's current item counts only when it plays this list; otherwise
                    // AudioItem.empty() is matched against.
                    AudioItem item = samePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {

                        if (isCancelled())
                            break;

                        AudioItem item2 = playlist.getItem(i);

                        if (item2 != null) {

                            String uri = item2.uri;

                            boolean match = item2.matches(item);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A saved entry loses its saved flag when caching is off or its
                                // file is gone.
                                if (cacheItem.saved) {

                                    if (!wantCache || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A downloaded entry is marked saved when caching is on and
                                    // its file exists, and reset to NONE otherwise; either way it
                                    // counts as a change.
                                    if (wantCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued downloadable tracks that are not
                                // live streams are started.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {

                                    if (item2.isDownloadable() && !item2.source.isLiveStream())
                                        activity.cacheService.downloadSimple(item2.uri);

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one becomes STOPPED.
                                    if (!samePlaylist || !match) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state unchanged.
                            if (samePlaylist && match) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming())
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);

                                    result = true;

                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service only the saved and downloaded reconciliation runs.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {

                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.saved) {

                                    if (!wantCache || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (wantCache && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The result is the Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean b = (Boolean) result;

            // Update the UI, but only if not cancelled:
            if (!isCancelled() && b && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Does nothing once the service or seekBar is gone, as after onStop; otherwise it
            // reruns every second while the service keeps playing.
            if (audioService != null && seekBar != null) {

                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
