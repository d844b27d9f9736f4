/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static isLoading, isSaving and
 * isExpanding checks work without a service instance. A load stores its result in the static
 * currentPlaylist. Expand and save both start from that same playlist, so a load must succeed
 * first. A cancel request is caught on the main thread in onStartCommand and flags the loader or
 * builder that the worker is using.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio455076_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast strings; getPrefix returns it unchanged.
     */
    public final static String PREFIX      = "com.valvotia.mp3.Audio455076.PlaylistManager.";
    /**
     * Name of the preferences file whose "STATUS" key holds the last PlaylistStatus name;
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME    = "com.valvotia.mp3.Audio455076.PlaylistManager";
    /**
     * Starting an intent with this action sets the cancel flags in onStartCommand before the
     * intent is queued, so it can reach a request that is already running.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME                = "com.valvotia.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID             = "com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                  = "com.valvotia.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID            = "com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Results go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                = PREFIX + "broadcast.ERROR";

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast helper
     * depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel whichever loader or builder the worker
     * last created, from the main thread.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.Builder expander;
    /**
     * Once true, this stays set for the rest of this service instance. Any load or expand handled
     * afterwards in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance. It holds the last playlist that was loaded or
     * expanded, and it is the input for later expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455076_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio455076_PlaylistManager() {
        super("Audio455076_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is writing the file, so it is left running;
        // marking it cancelled could cut the save short.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // You should only cancel the loader if it is not saving the playlist.
            if (loader.isRunning() || loader.isPending()) {
                // Cancels by setting the loader's state field directly rather than calling a
                // method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled or too old. Only a fresh load
     * returns a playlist, and that path also hands it to AudioService. The status it leaves behind
     * tells onHandleIntent which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader            = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loaderCopy = loader;
        PlaylistStatus newStatus = null;

        if (loaderCopy != null) {
            try {
                // Captured before load so the file's age is measured against the moment the
                // request began.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // For example, maxAgeMillis 86400000 and a loader timestamp 90000000 ms
                        // earlier give a delta of 90000000, which is over the limit, so the result
                        // is STALE. A negative delta means the stored time is in the future and is
                        // also STALE.
                        long timestampDelta = timestamp - loader.timestamp;

                        if (maxAgeMillis > 0L && (timestampDelta < 0L || timestampDelta > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            // Returns null without building a playlist, so the caller broadcasts
                            // PLAYLIST_NOT_LOADED with status STALE.
                            return playlist;
                        }

                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only a failed load sets newStatus; a normal run has already set FRESH or STALE
            // above.
            if (newStatus != null) setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Sends whichever status was last set. The filename and id extras are added only when
     * non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename   != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads only the persisted value, so it works from any component holding a context.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean bReturn  = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            bReturn = true;
        }

        return bReturn;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean bReturn  = false;
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expand may end with a save.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            bReturn = true;
        }

        return bReturn;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, without
     * touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees a SAVING status and leaves this loader
        // alone.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    public static String getPrefix() { return PREFIX; }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy, so the flags take effect during a
        // long load or expand.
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

        // The cancel intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename    = intent.getStringExtra(EXTRA_FILENAME);
            // With no max-age extra the limit is 86400000 ms, which is one day. createLoadIntent
            // always supplies 0 instead.
            final long   maxAge      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Checked after loadPlaylist returns, because a cancelled load leaves the status at
            // LOADING and returns null. That null would otherwise be reported as not loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME,    filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(i);
                }

                return;
            }

            // Reached for NOT_FOUND, ERROR_LOADING and STALE; the status extra tells receivers
            // which one it was.
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS,      status.name());
            i.putExtra(EXTRA_FILENAME,    filename);

            broadcastManager.sendBroadcast(i);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expands the playlist left by the last successful load or expand, not one named in
            // the intent.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId         = playlist.id;
            // Each resource id defaults to 0. Resources.getStringArray throws for an id that does
            // not exist, so callers must supply all four.
            final int    filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x00000000);
            final int    titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x00000000);
            final int    descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x00000000);
            final int    trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x00000000);
            final String filename           = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With the save flag set, it then reaches
            // savePlaylist and ends as ERROR_SAVING.
            final boolean bSaveAfterLoading = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = this.getResources();
                if (res != null) {
                    this.expander = new Playlist.Builder(playlist.id, playlist.key);

                    if (this.expander != null) {
                        // The four arrays go to addTracks together, so their entries line up by
                        // index.
                        String[] files        = res.getStringArray(filesResId);
                        String[] titles       = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] tracktypes   = res.getStringArray(trackTypesResId);

                        // Copy path roots into the expander
                        expander.filesRoot        = playlist.filesRoot;
                        // The new builder starts from the id and key only, so the path roots are
                        // copied over by hand.
                        expander.titlesRoot       = playlist.titlesRoot;
                        expander.descriptionsRoot = playlist.descriptionsRoot;
                        expander.trackTypesRoot   = playlist.trackTypesRoot;

                        // Expand the playlist
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
                    }
                }
            }

            // Checked after build, so a cancel that arrives during addTracks wins over a finished
            // result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService is notified before the broadcast goes out, and currentPlaylist is
                // replaced inside the broadcast block.
                setStatus(PlaylistStatus.EXPANDED);
                // This receives the expanded playlist; currentPlaylist gets the same one below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(i);
                }

                // The save runs on this same worker pass, so the status moves on from EXPANDED to
                // SAVED or ERROR_SAVING.
                if (bSaveAfterLoading) savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on success, or replaces it with ERROR_SAVING for bad
            // input.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
}
