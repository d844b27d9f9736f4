/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts whose actions start with the
 * getPrefix() string. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so the static helpers such as isLoading can query progress from any
 * ContextWrapper without a reference to the service. A loaded or expanded playlist is kept in a
 * static field exposed through getCurrentPlaylist, and expansion works from that field, so a load
 * must have succeeded first. Cancel intents are caught in onStartCommand on the main thread, which
 * sets flags and loader or expander state that the worker checks after its current step.
 */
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

public class Audio455077_PlaylistManager extends IntentService
{
    /**
     * Action suffixes only; senders and onHandleIntent compare against getPrefix() plus the
     * suffix, as createLoadIntent does.
     */
    static final String INTENT_ACTION_LOAD = "action.LOAD";
    static final String INTENT_ACTION_EXPAND = "action.EXPAND";
    static final String INTENT_ACTION_SAVE = "action.SAVE";
    static final String INTENT_ACTION_CANCEL = "action.CANCEL";

    private static final String INTENT_EXTRA_FILENAME = "com.valvotia.mp3.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_STATUS = "com.valvotia.mp3.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24*60*60*1000 = 86,400,000), used only when a load intent carries
     * no max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /**
     * Broadcast suffixes, also combined with getPrefix() before sending; receivers must register
     * for the full string.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "broadcast.ERROR";
    
    /**
     * Status is stored under this key as the enum constant's name(), which readStatus turns back
     * with valueOf.
     */
    private static final String PREFS_FILENAME = "com.valvotia.mp3.Audio455077.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance, which the system may destroy and
     * recreate between requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;

    public Audio455077_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates.
        super("Audio455077_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getPrefix() + INTENT_ACTION_LOAD, null, context,
                Audio455077_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, since that check runs only
        // for positive values.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, was too old or
     * threw; the status it sets tells these cases apart for onHandleIntent's not-loaded broadcast.
     */
    private Playlist loadPlaylist(String addressOrPath, long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus loadStatus = PlaylistStatus.ERROR_LOADING;
        // Assigned to the field before loading so a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, addressOrPath);
                // A cancelled load returns null without changing status here and a failed one sets
                // ERROR_LOADING; the caller then inspects the loader state.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored copy: with loadTime 1,000,000 and timestamp 900,000 it is
                    // 100,000 ms, well under the 86,400,000 default; a timestamp later than
                    // loadTime gives a negative value.
                    long expiration = loadTime - loader.timestamp;
                    // The stored copy is too old or dated in the future
                    if (maxAgeMilliseconds > 0 && (expiration < 0 || expiration > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a fresh copy is converted and handed to AudioService, before
                    // onHandleIntent stores it and broadcasts.
                    playlist = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through one of the catch blocks, since the try block returns on every
            // other path.
            setStatus(loadStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string matching no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
                ContextWrapper.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            readStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    public static String getPrefix() {
        return "com.valvotia.mp3.Audio455077.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio455077_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path skips the loader and ends in ERROR_SAVING plus an
     * error broadcast; otherwise the status goes SAVING then SAVED, or ERROR_SAVING if save
     * throws.
     */
    private void savePlaylist(Playlist playlist, String addressOrPath) {
        boolean success = true;

        if (playlist == null || addressOrPath == null || "".equals(addressOrPath)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, addressOrPath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(addressOrPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                return;
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(addressOrPath, null);
        }
    }

    /**
     * Updates the field and the shared preference together so in-process checks and readStatus
     * callers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String addressOrPath) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(INTENT_EXTRA_FILENAME, addressOrPath);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * commit() writes synchronously, which keeps the stored status in step with the field; it runs
     * on the worker thread, not the main one.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME,
                ContextWrapper.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must set the failure status before calling it
     * for receivers to see the reason.
     */
    private void broadcastError(String addressOrPath, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getPrefix() + BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());

        if (addressOrPath != null) {
            errorIntent.putExtra(INTENT_EXTRA_FILENAME, addressOrPath);
        }

        if (playlistId != null) {
            errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so callers see a load in progress while a playlist is
     * being expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an expand request may end by saving the result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish; only a load or save that is pending or started
        // under another status is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
        {
            // The loader's state is set directly; the worker notices it through isCancelled after
            // load returns.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {       
        if (intent != null) {
            String action = intent.getAction();

            if ((getPrefix() + INTENT_ACTION_LOAD).equals(action)) {
                boolean loaded = false;

                // Set before any work so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Any of the three cancel signals wins over the load result, even if a
                    // playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    } else {
                        loaded = (playlist != null);
                        if (loaded) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                        // Returning here skips the error broadcast below, so a failed or stale
                        // load is reported once, as NOT_LOADED with its status (STALE, NOT_FOUND
                        // or ERROR_LOADING).
                        return;
                    }
                }

                // Reached only for an empty or null filename or a cancelled load; both send the
                // error broadcast with the status set above.
                if (!loaded) {
                    broadcastError(filename, null);
                }
            } else if ((getPrefix() + INTENT_ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // This local copy shadows the static field of the same name.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id falls back to 0 when the intent lacks the extra.
                    int filesResourceId   = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID  , 0);
                    int titlesResourceId  = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID , 0);
                    int descriptionsId    = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId      = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename       = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // The save flag is ignored for an empty filename; with a null filename and the
                    // flag set, expandAndSave is true and savePlaylist then reports ERROR_SAVING.
                    boolean expandAndSave = !("".equals(filename)) &&
                            intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this request ran stops expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources appRes =  getResources();
                        if (appRes != null) {
                            // The builder starts from the current playlist's id and key and then
                            // copies its description, category, source and version, so the
                            // expanded playlist keeps its identity and adds the new tracks.
                            expander = new Playlist.Builder(
                                    currentPlaylist.id,
                                    currentPlaylist.key);
                            if (expander != null) {
                                String[] files = appRes.getStringArray(filesResourceId);
                                String[] titles = appRes.getStringArray(titlesResourceId);
                                String[] descriptions =
                                        appRes.getStringArray(descriptionsId);
                                String[] trackTypes = appRes.getStringArray(trackTypesId);

                                expander.description =
                                        currentPlaylist.description;

                                expander.category =
                                        currentPlaylist.category;

                                expander.source =
                                        currentPlaylist.source;

                                expander.version =
                                        currentPlaylist.version;

                                // The four arrays are passed together to addTracks.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while the builder runs is checked only after build
                    // returns, and it takes priority over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (newPlaylist != null) {
                        // The status is set before AudioService and the broadcast receivers are
                        // told.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, although the current
                        // one is only replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist here means a later expand builds on
                            // this expanded result.
                            setCurrentPlaylist(newPlaylist);
                            expandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (expandAndSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion needs a playlist from an earlier load; without one the error
                    // broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + INTENT_ACTION_SAVE).equals(action)) {
                // savePlaylist sets SAVING again on its success path, or ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(INTENT_EXTRA_FILENAME));
            } else if ((getPrefix() + INTENT_ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                (getPrefix() + INTENT_ACTION_CANCEL).equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels again any loader or expander
            // still pending or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
