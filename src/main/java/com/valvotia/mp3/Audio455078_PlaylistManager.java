package com.valvotia.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a background
 * thread.
 * <p>
 * The status of the playlist manager's current operation is kept in shared preferences and
 * can be retrieved by activities using static methods.
 */
public class Audio455078_PlaylistManager extends IntentService {
    /**
     * Broadcast actions share this prefix too, so getActionPrefix() matches broadcasts as well as
     * actions.
     */
    private static final String ACTION_BASE              = "com.valvotia.mp3.Audio455078.PlaylistManager.";
    private static final String ACTION_LOAD              = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND            = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE              = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL            = ACTION_BASE + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED
                                                         = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
                                                         = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
                                                         = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR          = ACTION_BASE + "broadcast.ERROR";
    /**
     * Extra keys use a different prefix from ACTION_BASE, so getActionPrefix() does not match
     * them.
     */
    private static final String EXTRA_FILENAME           = "com.valvotia.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLS      = "com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID       = "com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID      = "com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
                                                         = "com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID        = "com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS             = "com.valvotia.mp3.PlaylistManager.extra.STATUS";

    private static final String PREFS_FILENAME           = "com.valvotia.mp3.Audio455078.PlaylistManager";
    private static final String PREFS_FIELD_STATUS       = "STATUS";

    /**
     * Set in onCreate(); every broadcast below needs it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These are written on the worker thread in onHandleIntent() and read on the main thread in
     * onStartCommand() and onDestroy(), hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance and outlives onDestroy() while the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio455078_PlaylistManager() {
        super("Audio455078_PlaylistManager");
    }

    /*
     * For loading a playlist without an age limit. Generates an intent that will be processed
     * by the PlaylistManager intent service.
     *
     * Use isLoadingOrExpanding() to determine when loading has completed, and listen for
     * BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED to determine if loading was
     * successful. Error broadcasts may have null PLAYLIST_ID.
     *
     * @param filename The filename to load the playlist from.
     * @return An intent, to be processed by the PlaylistManager intent service, that will load
     * the given playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455078_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit. Without this extra, onHandleIntent() falls back to a one-day
        // limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLS, (long) 0);
        return intent;
    }

    /*
     * @param filename The filename to load the playlist from.
     * @param maxAgeMillis The maximum age in milliseconds of the file to be loaded, in terms of
     *                     when it was last modified. Set to zero or negative to indicate no limit.
     * @return The newly loaded playlist, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long now;       // in milliseconds, as returned by currentTimeMillis()
        long age;       // in milliseconds since last modified
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so time spent loading does not count towards the
            // age.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // nothing was loaded
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: now 10,000 and timestamp 4,000 give an age of 6,000 ms, which is
                // stale under a 5,000 ms limit.
                age = now - loader.timestamp;
                // with an age limit, a negative age (clock or file time out of step) also
                // counts as stale
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    // A stale file is not built, so null is returned and the caller broadcasts
                    // NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must stay before IOException, since FileNotFoundException is a subclass
            // and would otherwise never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /*
     * @return the status last stored in shared preferences, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_FIELD_STATUS)) {
            // valueOf() throws on a name that is not a constant, so renaming PlaylistStatus
            // constants breaks reading statuses stored earlier.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_FIELD_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*
     * Prefix of this service's actions and broadcasts, for activities wishing to test an
     * intent's action.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /*
     * Updates the current playlist to the given playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * @param playlist The playlist object to save
     * @param filename The filename to save the playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null and empty filenames are both rejected. The error broadcast carries no playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces any earlier load loader, so cancellation in onStartCommand()
        // targets the save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves broadcasts from this service, and the preference serves the static getters.
     * It must be set before broadcastError(), which reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_FIELD_STATUS, status);
    }

    /*
     * Sends an intent to listeners that a playlist has been saved.
     *
     * @param filename The filename the playlist has been saved in
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        // Every category on an intent must appear in a receiver's IntentFilter, so receivers must
        // declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);     // always include
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
     * Stores the name of the given status under the given key in shared preferences.
     * @param key The key by which the value can be retrieved
     * @param status - the status to be saved
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    /*
     * @param filename Can be null
     * @param playlistId Can be null, if loading or saving failed for example
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);     // always include
        // Carries the status set just before the call, which tells the receiver which operation
        // failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
     * @return The active playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Checks for pure EXPANDING status
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it works without a reference to the service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
     * Aggregates the LOADING and EXPANDING statuses
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Aggregates the SAVING and EXPANDING statuses
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished work; a save is left to finish
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc} Here either load, expand, or save a playlist, and then notify
     * listeners of the outcome through a local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {                                       // ======= LOAD =======
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one
            // day). createLoadIntent() always passes 0 instead.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, because onStartCommand() can set
                // these flags on the main thread while loading runs.
                if (cancelled || (loader != null && loader.isCancelled())
                              || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);     // always include
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);     // always include
                            // currentPlaylist is replaced only on a successful load, before the
                            // broadcast, so receivers calling getCurrentPlaylist() see the new
                            // playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {                              // ====== EXPAND ======

            // Expanding works on the playlist already loaded. Without one it fails with no
            // filename or ID.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist newPlaylist = null;
            // Each resource ID defaults to 0, and getStringArray() throws
            // Resources.NotFoundException for an ID that does not exist, so all four must be
            // supplied.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // Only an empty filename blocks saving here. A null filename passes this check, and
            // savePlaylist() then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // the expand
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder keeps the source playlist's ID and key, so the expanded
                    // playlist has the same ID.
                    expander = new Playlist.Builder(playlist.id, playlist.key);
                    if (expander != null) {
                        String[] files       = res.getStringArray(filesResId);
                        String[] titles      = res.getStringArray(titlesResId);
                        String[] descriptions= res.getStringArray(descriptionsResId);
                        String[] types       = res.getStringArray(typesResId);
                        expander.folderId    = playlist.folderId;
                        expander.folderTitle = playlist.folderTitle;
                        expander.folderName  = playlist.folderName;
                        expander.folderPath  = playlist.folderPath;
                        newPlaylist = expander.addTracks(files, titles, descriptions, types)
                                .build();
                    }
                }
            }

            // Cancellation wins over a built result, so a cancelled expansion never replaces
            // currentPlaylist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);     // always include
                    // Replaced before sending, so receivers see the expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {                                // ======= SAVE =======

            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist was last loaded or expanded. If there is none, the result is
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {                              // ====== CANCEL ======
            // handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while onHandleIntent() is busy
        // rather than waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent(), which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
