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
 * An {@link IntentService} subclass that loads, expands and saves playlist data on disk and
 * reports the results in local broadcasts.
 */
public class Audio455090_PlaylistManager extends IntentService {

  /**
   * This is static so the playlist outlives the service instance, which IntentService destroys
   * once its queue is empty. Callers read it through getCurrentPlaylist().
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are written on the worker thread and read on the main thread in onStartCommand()
   * and onDestroy(), so they must stay volatile.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.Builder expander;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // PlaylistManager actions
  private static final String ACTION_LOAD =
          "com.valvotia.mp3.Audio455090.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE =
          "com.valvotia.mp3.Audio455090.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND =
          "com.valvotia.mp3.Audio455090.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL =
          "com.valvotia.mp3.Audio455090.PlaylistManager.action.CANCEL";

  // PlaylistManager extras
  private static final String EXTRA_FILENAME =
          "com.valvotia.mp3.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID =
          "com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
          "com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
          "com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
          "com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS =
          "com.valvotia.mp3.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS =
          "com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID =
          "com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
          "com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // PlaylistManager broadcasts
  private static final String BROADCAST_PLAYLIST_LOADED =
          "com.valvotia.mp3.Audio455090.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
          "com.valvotia.mp3.Audio455090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED =
          "com.valvotia.mp3.Audio455090.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
          "com.valvotia.mp3.Audio455090.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR =
          "com.valvotia.mp3.Audio455090.PlaylistManager.broadcast.ERROR";

  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. This is the age limit for a load intent that
   * carries no max-age extra.
   */
  private static final long ONE_DAY_MILLISECS = 86400000L;

  private static final String PREFIX =
          "com.valvotia.mp3.Audio455090.PlaylistManager.";

  private static final String PREFS_NAME =
          "com.valvotia.mp3.Audio455090.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  public Audio455090_PlaylistManager() {

    // IntentService uses this name for its worker thread.
    super("Audio455090_PlaylistManager");

  }

  /**
   * Returns an {@link Intent} to load a playlist from a file called {@code filename} on local
   * storage.
   *
   * @param context - the context of the calling activity
   * @param filename - the name of the file the playlist is to be loaded from.
   * @return the load intent, with no limit on the playlist's age.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent i = new Intent(ACTION_LOAD, null, context, Audio455090_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // An explicit 0 is needed here. Without this extra, onHandleIntent falls back to a one-day
    // limit.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0L disables the age check
    return i;
  }

  /**
   * Loads a playlist previously saved in a file.
   *
   * @param loadFrom - name of the file to load the playlist from.
   * @param maxAge - the maximum age in millisecs allowed for the playlist. If the playlist is older
   *               (according to the timestamp of when it was saved) it won't be loaded. A value of
   *               0 or less allows any age.
   * @return the loaded playlist, or null if it could not be loaded.
   */
  private Playlist loadPlaylist(String loadFrom, long maxAge) {

    Playlist playlist = null;
    storage = new Playlist.PlaylistLoader();
    if (storage != null) {
      try {
        // The time is taken before load(), so time spent loading the file does not count toward
        // the playlist's age.
        long now = System.currentTimeMillis();
        storage.load(this, loadFrom);
        // If the load was cancelled, no status is written here. If it failed without throwing,
        // the status is ERROR_LOADING. Either way null is returned.
        if (!storage.isCancelled() && !storage.hasFailed()) {
          long ageMS = now - storage.timestamp;
          // A timestamp in the future (ageMS < 0) also counts as stale. For example, with maxAge
          // 86,400000 and a save made 25 h ago, ageMS is 90,000,000, so the result is STALE and
          // null.
          if (maxAge > 0 && (ageMS < 0 || ageMS > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = storage.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before broadcastPlaylistLoaded() makes this the current
            // playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (storage.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the last status stored in the shared preferences.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

    // UNKNOWN is returned when no status has ever been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences localPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (localPrefs != null) {
      if (localPrefs.contains(PREF_STATUS)) {
        // The default is never used, because contains() was checked first.
        String statusKey = localPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf() throws IllegalArgumentException if the stored name is not a PlaylistStatus
        // constant.
        status = PlaylistStatus.valueOf(statusKey);
      }
    }
    return status;
  }

  public static String keyPrefix() {
    return PREFIX;
  }

  /**
   * Sets the current playlist to the playlist passed as an argument.
   *
   * @param playlist - the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves the current playlist to a file.
   *
   * @param playlist - the current playlist.
   * @param saveTo - name of the file the playlist is to be saved to.
   */
  private void savePlaylist(Playlist playlist, String saveTo) {
    // A null or empty filename is reported as ERROR_SAVING. With a null filename, the error
    // broadcast carries no filename extra.
    if (playlist == null || (saveTo == null) || "".equals(saveTo)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveTo, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    storage = new Playlist.PlaylistLoader(playlist);
    if (storage == null) {
      return;
    }
    try {
      storage.save(this, saveTo);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(saveTo);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(saveTo, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    // The field feeds the status extra in broadcasts. The preference lets the static
    // isExpanding-style checks read the status without a service instance.
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  /**
   * Broadcasts that the playlist has been saved.
   *
   * @param saveTo - the name of the file the playlist was saved in.
   */
  private void broadcastPlaylistSaved(String saveTo) {

    Intent playlistSavedIntent = new Intent();

    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    playlistSavedIntent.putExtra(EXTRA_FILENAME, saveTo);

    broadcaster.sendBroadcast(playlistSavedIntent);
  }

  private void saveStatus(String key, PlaylistStatus status) {

    SharedPreferences localPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (localPrefs != null) {
      SharedPreferences.Editor localPrefsEditor = localPrefs.edit();

      if (localPrefsEditor != null) {

        localPrefsEditor.putString(key, status.name());
        // commit() writes synchronously, so the status is readable from preferences once
        // setStatus() returns.
        localPrefsEditor.commit();
      }
    }
  }

  /**
   * Broadcasts that an operation on the playlist failed or was cancelled, for example
   * because a {@link FileNotFoundException} was thrown.
   *
   * @param loadedFrom - the name of the file involved, or null
   * @param id - the id of the playlist involved, or null
   */
  private void broadcastError(String loadedFrom, String id) {

    Intent playlistNotLoadedIntent = new Intent();
    playlistNotLoadedIntent.setAction(BROADCAST_ERROR);
    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // This reports whatever status was set last, so callers must call setStatus() before
    // broadcastError().
    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    if (loadedFrom != null) {
      playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, loadedFrom);
    }
    if (id != null) {
      playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, id);
    }

    broadcaster.sendBroadcast(playlistNotLoadedIntent);
  }

  /**
   * Returns the currently loaded playlist.
   *
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Checks whether a playlist expansion is in progress.
   *
   * @param contextWrapper - the current context
   * @return true if STATUS is EXPANDING.
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {

    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if any playlist is being loaded or expanded.
   *
   * @param contextWrapper - the current context
   * @return true if STATUS is LOADING or EXPANDING.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.LOADING
            || currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if any playlist is being saved or expanded.
   *
   * @param contextWrapper - the current context
   * @return true if STATUS is SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return currentStatus == PlaylistStatus.SAVING
            || currentStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Called when the Service is initially started.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a load or expansion that is still running when the service is destroyed.
   * A running save is not cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isRunning() || storage.isPending())) {
        // Only the loader's state is changed here; the expander is cancelled through its own
        // method below.
        storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the load playlist, save playlist and expand playlist intents.
   *
   * @param intent - a load, save or expand intent.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    // A null intent is ignored and leaves the stored status unchanged.
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String loadFrom = intent.getStringExtra(EXTRA_FILENAME);
      // This falls back to one day when the extra is absent. Values of 0 or less allow any age.
      long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
              ONE_DAY_MILLISECS);
      if ((loadFrom == null) || "".equals(loadFrom)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(loadFrom, null);
        return;
      }
      Playlist playlist = loadPlaylist(loadFrom, maxAgeMS);
      // Cancellation takes precedence over a successful load. The playlist is then discarded and
      // not made current, even though AudioService was already notified.
      if (cancelled || (storage != null && storage.isCancelled())
              || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(loadFrom, null);
        return;
      }
      if (playlist != null) {
        broadcastPlaylistLoaded(loadFrom, playlist);
      } else {
        broadcastPlaylistNotLoaded(loadFrom);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, saveTo);
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is captured up front so that every error broadcast below can name the playlist.
      final String id = playlist.id;
      // A missing extra yields id 0, which is not a valid resource, so callers must supply all
      // four array ids.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
      final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test. If the flag is set, savePlaylist() then rejects it with
      // ERROR_SAVING.
      final boolean save = !"".equals(saveTo)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expandedPlaylist = null;
      // The cancelled flag is only ever set, never cleared, so once a cancel arrives every later
      // expand handled by this instance ends here.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else {
        if (playlist != null) {
          final Resources res = this.getResources();

          if (res != null) {
            expander = new Playlist.Builder(
                    playlist.id, playlist.key);

            if (expander != null) {

              final String[] mp3Files = res
                      .getStringArray(filesResId);
              final String[] titles = res
                      .getStringArray(titlesResId);
              final String[] descriptions = res
                      .getStringArray(descriptionsResId);
              final String[] trackTypes = res
                      .getStringArray(trackTypesResId);

              // The expander starts from the current playlist's track arrays; the resource arrays
              // go in through addTracks().
              expander.fileNames = playlist.fileNames;
              expander.titles = playlist.titles;
              expander.descriptions = playlist.descriptions;
              expander.trackTypes = playlist.trackTypes;

              expandedPlaylist = expander.addTracks(mp3Files, titles, descriptions,
                      trackTypes).build();
            }
          }
        }
      }
      // This is checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
      // even if build() returned a playlist.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, id);
      } else {
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which becomes current in the next call.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          // The save runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
          // then SAVED or ERROR_SAVING.
          if (save) {
            savePlaylist(expandedPlaylist, saveTo);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
    } else if (ACTION_CANCEL.equals(action)) {
      /*
       * Cancellation is handled in onStartCommand().
       */
    }
  }

  /**
   * Sets the {@code expandedPlaylist} parameter as the current playlist and
   * broadcasts that the playlist has been expanded.
   *
   * @param expandedPlaylist - the playlist that has been expanded.
   */
  private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

    if (expandedPlaylist != null) {

      Intent playlistExpandedIntent = new Intent();
      playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // The current playlist changes only here and in broadcastPlaylistLoaded(); a null argument
      // leaves it unchanged and sends nothing.
      currentPlaylist = expandedPlaylist;

      playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
              expandedPlaylist.id);

      broadcaster.sendBroadcast(playlistExpandedIntent);
    }
  }

  /**
   * Sets the loaded playlist as the current one and broadcasts that it has been
   * loaded from a specific file.
   *
   * @param loadedFrom - the file the playlist has been loaded from.
   * @param loadedPlaylist - the loadedPlaylist.
   */
  private void broadcastPlaylistLoaded(String loadedFrom,
                                       Playlist loadedPlaylist) {
    if (loadedPlaylist != null) {

      Intent playlistLoadedIntent = new Intent();

      playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

      currentPlaylist = loadedPlaylist;

      playlistLoadedIntent.putExtra(EXTRA_FILENAME, loadedFrom);
      playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
              loadedPlaylist.id);

      broadcaster.sendBroadcast(playlistLoadedIntent);
    }
  }

  /**
   * Broadcasts that the playlist has not been loaded from {@code loadedFrom}.
   *
   * @param loadedFrom - the name of the file the playlist was to be loaded
   *                   from.
   */
  private void broadcastPlaylistNotLoaded(String loadedFrom) {

    Intent playlistNotLoadedIntent = new Intent();

    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, loadedFrom);

    broadcaster.sendBroadcast(playlistNotLoadedIntent);
  }

  /**
   * On ACTION_CANCEL, cancels any running load or expansion and stops the service
   * before the intent is queued.
   *
   * @param intent - the intent passed to startService
   * @param flags - the start flags
   * @param startId - the start request id
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches the worker
    // while it is still busy with an earlier intent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This flag stays set for the rest of this instance's life, so later loads also report
        // CANCELLED_LOADING.
        cancelled = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf() leads to onDestroy(), which repeats the cancellation for loaders and
        // expanders that are still running or pending.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
