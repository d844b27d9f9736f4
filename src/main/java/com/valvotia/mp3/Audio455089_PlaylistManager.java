/*
 * Loads, expands and saves one playlist on the IntentService worker thread, recording each step's
 * status in a private preferences file and announcing outcomes with local broadcasts.
 * onHandleIntent dispatches on the action. LOAD reads a file through a PlaylistLoader and checks
 * its age. EXPAND builds a full playlist from the static current playlist plus string-array
 * resources. SAVE writes the current playlist. LOAD and EXPAND replace the shared current playlist
 * on success, and EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag the loader or builder that the worker thread is using.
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

public class Audio455089_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark the load or save in
     * progress as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder of the current EXPAND request, kept so CANCEL and onDestroy can call cancel on
     * it.
     */
    private volatile Playlist.Builder expander;

    /**
     * Static, so it outlives each service instance and is shared by every request: LOAD and EXPAND
     * set it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL and never cleared in this instance, so every later LOAD or EXPAND handled by
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio455089_PlaylistManager() {
        super("Audio455089_PlaylistManager");
    }

    /**
     * The max age of 0 tells loadPlaylist to accept the file however old its timestamp is,
     * overriding the default used when the extra is absent.
     */
    static Intent loadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.valvotia.mp3.Audio455089.PlaylistManager.action.LOAD", null, context, Audio455089_PlaylistManager.class);

        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the parsed playlist only if the load was not cancelled, reported no error and the
     * file is young enough. Otherwise it returns null. A cancel leaves the status as the caller
     * set it.
     */
    private Playlist loadPlaylist(final String playlistFile, final long maxAgeMillis) {
        // Replaces any loader from an earlier request, so a later CANCEL flags only this load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                // Taken before the load, so the age is measured from when loading began. For
                // example, a timestamp 1000 ms before now passes with a max age of 0 or 5000 but
                // is STALE with a max age of 500.
                long now = System.currentTimeMillis();

                this.loader.load(this, playlistFile);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;

                    // A negative age means the file's timestamp is after now. That is rejected as
                    // STALE unless the max age is 0 or less.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = this.loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for a cancel, so it can hold a playlist that the service later reports
                        // as cancelled.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Cancelled or failed loads return null here.
                return result;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the two catch blocks, because the try block returns.
            setStatus(failure);
        }

        return result;
    }

    /**
     * Reads the same preferences file that saveStatus writes, so callers in other components see
     * the worker thread's latest committed status. With no stored key, the result is UNKNOWN. A
     * stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences("com.valvotia.mp3.Audio455089.PlaylistManager", Context.MODE_PRIVATE);

        if ((statusPrefs != null) && (statusPrefs.contains("STATUS"))) {
            String statusValues = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            result = PlaylistStatus.valueOf(statusValues);
        }

        return result;
    }

    public static String getPrefix() {
        return "com.valvotia.mp3.Audio455089.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, the same as an IOException does.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save(this, filename);

                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field and preferences are updated together. broadcastError reads the field, so callers set
     * the status before broadcasting.
     */
    private void setStatus(final PlaylistStatus value) {
        this.status = value;
        saveStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();

        intent.setAction("com.valvotia.mp3.Audio455089.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the static status checks see the new value as soon as
     * setStatus returns.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences("com.valvotia.mp3.Audio455089.PlaylistManager", Context.MODE_PRIVATE);

        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries whatever status was set last, which is why each caller sets the
     * failure status first. FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.valvotia.mp3.Audio455089.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, not the field, so they work from any context without
     * a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast. The broadcasts are sent from onHandleIntent, which
        // runs only after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged, so a write in progress is not marked cancelled.
        // Any other running or pending load is flagged.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valvotia.mp3.Audio455089.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The cancel check comes before the result check. A cancel that arrives after
                    // a successful load still yields CANCELLED_LOADING, and the current playlist
                    // is not replaced.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction("com.valvotia.mp3.Audio455089.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the playlist named by PLAYLIST_ID.
                            setCurrentPlaylist(playlist);

                            loadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction("com.valvotia.mp3.Audio455089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);

                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.valvotia.mp3.Audio455089.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The skeleton comes from an earlier LOAD or EXPAND. Without one, the request ends
                // in ERROR_EXPANDING with no id in the broadcast.
                Playlist skeleton = getCurrentPlaylist();

                if (skeleton != null) {
                    String playlistId = skeleton.id;
                    // A missing resource id defaults to 0, which is not a valid resource id, so
                    // the getStringArray calls below would throw.
                    int filesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean save = ((!"".equals(filename)) && intent.getBooleanExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist playlist = null;

                    // A cancel already received returns before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.id);
                        return;
                    } else if (skeleton != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before the arrays are read and the tracks are
                            // built, so CANCEL can reach this builder while the build is running.
                            this.expander = new Playlist.Builder(skeleton.id, skeleton.key);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.Builder builder = this.expander;
                                // Only these metadata fields are taken from the skeleton. The
                                // tracks come entirely from the four resource arrays.
                                builder.description = skeleton.description;
                                builder.artist = skeleton.artist;
                                builder.folder = skeleton.folder;
                                builder.coverUrl = skeleton.coverUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel during the build wins even if build
                    // returned a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the current playlist is replaced and
                        // before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction("com.valvotia.mp3.Audio455089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            expandedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // savePlaylist overwrites EXPANDED with SAVING, then with SAVED or
                        // ERROR_SAVING, so the persisted status ends as the outcome of the save.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valvotia.mp3.Audio455089.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its input is valid. A null current
                // playlist goes straight from here to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");

                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.valvotia.mp3.Audio455089.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, instead of waiting in the
            // worker queue behind the request it cancels.
            if ("com.valvotia.mp3.Audio455089.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    // Sets the loader state directly, which is the same flag onDestroy uses, so
                    // loader.isCancelled becomes true for the checks in onHandleIntent.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
