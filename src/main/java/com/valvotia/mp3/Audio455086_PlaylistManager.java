/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in private SharedPreferences, so the static queries can read progress from
 * other components without a service instance. The static currentPlaylist is shared state: a
 * successful load or expansion replaces it, expansion builds on it, and save writes it out. Cancel
 * intents are caught in onStartCommand on the calling thread, which flags and cancels the live
 * loader or builder. onHandleIntent checks those flags once the work returns.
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

public class Audio455086_PlaylistManager extends IntentService {
	
    private static final String EXTRA_FILENAME = "com.valvotia.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file holding the persisted status under the key "STATUS"; saveStatus writes it
     * and loadStatus reads it.
     */
    private static final String DEFAULT_PREFERENCES_FILENAME = "com.valvotia.mp3.Audio455086.PlaylistManager";
    private static final String EXTRA_STATUS = "com.valvotia.mp3.PlaylistManager.extra.STATUS";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered with that manager
	 * in this process get them; error and not-loaded broadcasts carry the status name in
	 * EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = actionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
    /**
     * onHandleIntent dispatches on these actions; ACTION_CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
    /**
     * Resource ids of string arrays that expansion reads; a missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";
	
	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy cancel
	 * them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder expander;
    private volatile boolean cancelRequested;
    /**
     * Mirrors the persisted status; setStatus keeps both in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast helper relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; setCurrentPlaylist and getCurrentPlaylist
     * share it with other code.
     */
    private static Playlist currentPlaylist;
        
    public Audio455086_PlaylistManager() {
        super("Audio455086_PlaylistManager");
    }

	/**
	 * Passing 0 as the maximum age makes loadPlaylist skip its staleness check, whereas an intent
	 * lacking the extra gets 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(Context clientCls, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, clientCls, Audio455086_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; a
	 * cancelled, unfailed load returns null with the status left at LOADING. A success sets FRESH
	 * and hands the playlist to AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistLoader;
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus failureStatus;
            try {
                // Taken before loading, so age measures how old the stored timestamp was when the
                // load began.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(Audio455086_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: timestamp 1000 ms before startTime with a maximum of 500 gives age
                    // 1000 > 500, so STALE; a timestamp later than startTime gives a negative age,
                    // also STALE.
                    long age = (startTime - playlistLoader.timestamp);
                    // a maximum age of zero or less accepts a playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.toPlaylist(Audio455086_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
	}
	
	/**
	 * Reads the persisted status, giving UNKNOWN when nothing is stored; a stored name matching no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
	     PlaylistStatus status = PlaylistStatus.UNKNOWN;
	     SharedPreferences mPrefs = context.getSharedPreferences(DEFAULT_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	     if (mPrefs != null && mPrefs.contains("STATUS")) {
	         String savedStatus = mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	         status = PlaylistStatus.valueOf(savedStatus);
	     }
	     return status;
	}
	
	/**
	 * Shared by action and broadcast names; the extra keys use a different prefix.
	 */
	public static String actionPrefix() {
		return "com.valvotia.mp3.Audio455086.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that ACTION_SAVE writes and ACTION_EXPAND builds on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
	    if (playlistToSave != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel in onStartCommand can reach it, while onDestroy leaves
            // it alone because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        	if (playlistLoader == null) {
        	    return;
        	}
            try {
                playlistLoader.save(Audio455086_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored value never diverge.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    saveStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * commit writes synchronously, so a static query made right after setStatus already sees the
	 * new value.
	 */
	private void saveStatus(String key, PlaylistStatus toSave) {
        SharedPreferences mPrefs = getSharedPreferences(DEFAULT_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (mPrefs != null) {
            SharedPreferences.Editor prefEditor = mPrefs.edit();      
            if (prefEditor != null) {
                prefEditor.putString (key, toSave.name());
                prefEditor.commit();
            }
        }
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read preferences, not the field, so a status left by a destroyed service instance
	 * still counts.
	 */
	static boolean isExpanding(ContextWrapper context) {
	    return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    PlaylistStatus status = loadStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    	    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
		
	@Override
	public void onDestroy() {
        // A save in progress is left to finish. A pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
	}
	
    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
     */
	@Override
	protected void onHandleIntent(Intent startIntent) {
		// A null intent does nothing.
		if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Persisted before the filename check so isLoadingOrExpanding reports true from
            	// the start.
            	setStatus(PlaylistStatus.LOADING);
                String filename = startIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 86400000 ms, one day; createLoadIntent sends 0 to accept
                // any age.
                long maxAgeMillis = startIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// A cancel seen after loading wins even when a playlist came back: it is reported
            	// as CANCELLED_LOADING and currentPlaylist is not replaced.
            	if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
            	    return;
            	}
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // No playlist and no cancel: the status loadPlaylist set (STALE, NOT_FOUND or
                // ERROR_LOADING) travels with the broadcast.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a later change to currentPlaylist cannot alter the base
                // mid-expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String playlistId = basePlaylist.id;
                int filesResId = startIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = startIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = startIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = startIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = startIntent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && startIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	Playlist expandedPlaylist = null;
            	// A cancel already flagged stops expansion before any resources are read.
            	if (cancelRequested) {
            	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
            	} else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the base id and key and copies its metadata, then adds
                        // tracks from four parallel string arrays; storing it in the field lets a
                        // cancel reach it.
                        expander = new Playlist.Builder(basePlaylist.id, basePlaylist.key);
                        if (expander != null) {
	                        String[] files = resources.getStringArray(filesResId);
	                        String[] songTitles = resources.getStringArray(titlesResId);
	                        String[] descriptions = resources.getStringArray(descriptionsResId);
	                        String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        expander.description = basePlaylist.description;
	                        expander.genre = basePlaylist.genre;
	                        expander.author = basePlaylist.author;
	                        expander.copyright = basePlaylist.copyright;
	                        expandedPlaylist = expander.addTracks(files, songTitles, descriptions, trackTypes).build();
                        }
                    }
            	}
                // A cancel during building overrides any built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                	// AudioService is told before currentPlaylist is replaced and the broadcast
                	// sent; the optional save then moves status on to SAVED or ERROR_SAVING.
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
            	// Reached when resources were unavailable or the build returned null.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports its own outcome.
                savePlaylist(currentPlaylist, startIntent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
    	        // The cancel work was already done in onStartCommand; the queued intent needs
    	        // nothing more here.
    	        return;
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelRequested = true;
            if (playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
