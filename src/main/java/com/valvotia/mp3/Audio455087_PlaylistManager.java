package com.valvotia.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valvotia.mp3.Playlist.Builder;
import com.valvotia.mp3.Playlist.PlaylistLoader;
import com.valvotia.mp3.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to load, expand or save a playlist.
 * 
 * <p/>The loaded/expanded playlist is kept in a static field of this
 * service and is announced to callers through local broadcasts.
 * 
 * <p/>Handled actions:<br/>
 * <p/>1) Action LOAD with extra FILENAME = playlist filename<br/>
 * <p/>2) Action EXPAND with extra FILES_RES_ID/TITLES_RES_ID/
 * DESCRIPTIONS_RES_ID/TRACK_TYPES_RES_ID == resource IDs of the array
 * resources that contain the lists of files/titles/descriptions/types of the
 * playlist to be expanded.<br/>
 * <p/>3) Action SAVE with extra FILENAME = file to save the current playlist to<br/>
 * <p/>4) Action CANCEL to cancel load/expand/save operations<br/>
 */
public class Audio455087_PlaylistManager extends IntentService {
    /**
     * Prefix of actions
     */
    private static final String ACTION_PREFIX =
            "com.valvotia.mp3.Audio455087.PlaylistManager.action.";
    
    /**
     * Action to load playlist from a playlist file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    
    /**
     * Action to list files that compose the current playlist on demand
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    
    /**
     * Action to request saving the current playlist to file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    
    /**
     * Action to cancel load/expand/save operations
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Prefix of broadcast intent actions
     */
    private static final String BROADCAST_PREFIX =
            "com.valvotia.mp3.Audio455087.PlaylistManager." +
            "broadcast.";
    
    /**
     * This broadcast intent is sent when playlist is loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
        
    /**
     * This broadcast intent is sent when playlist is NOT loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
                "PLAYLIST_NOT_LOADED";
    
    /**
     * This broadcast intent is sent when playlist is expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    /**
     * This broadcast intent is sent when playlist is saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    
    
    /**
     * This broadcast intent is sent when an error occurs
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX +
            "ERROR";
    
    /**
     * Prefix of actions and broadcasts of this service
     */
    private static final String PREFIX = "com.valvotia.mp3.Audio455087.PlaylistManager.";

    /**
     * Prefix of actions and broadcasts of this service
     */
    public static String getPrefix() {
        // ACTION_PREFIX and BROADCAST_PREFIX start with this text, but EXTRA_PREFIX does not, so
        // extra keys cannot be built from this value.
        return PREFIX;
    }
    
    /**
     * Prefix of extras
     */
    private static final String EXTRA_PREFIX = "com.valvotia.mp3.PlaylistManager.extra.";
    
    /**
     * Extra in {@link #BROADCAST_PLAYLIST_LOADED},
     * {@link #BROADCAST_PLAYLIST_EXPANDED} or
     * {@link #BROADCAST_ERROR}:<br/>
     * The playlist id.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Extra used in {@link #BROADCAST_ERROR}. <br/>
     * This tells which playlist manager status it was encountered when error
     * occurred, such as <i>loading</i>, <i>expanding</i> etc.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * Extra used by {@link #ACTION_LOAD}: the playlist filename.<br/>
     * Used in {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_ERROR}.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * Extra used by {@link #ACTION_LOAD}: the maximum age (in milliseconds) of a cached playlist file.<br/>
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Extra passed as parameter by {@link #ACTION_EXPAND}: 
     * resource id of the array containing the filenames that compose the playlist.<br/>
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    /**
     * Extra passed as parameter by {@link #ACTION_EXPAND}: 
     * resource id of the array containing the titles for the files that compose the playlist.<br/>
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    /**
     * Extra passed as parameter by {@link #ACTION_EXPAND}: 
     * resource id of the array containing the descriptions for the files that compose the playlist.<br/>
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Extra passed as parameter by {@link #ACTION_EXPAND}: 
     * indicates whether to save the expanded playlist to the filename
     * passed in {@link #EXTRA_FILENAME}
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extra passed as parameter by {@link #ACTION_EXPAND}:
     * resource id of the array with the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
             EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Preferences file used to store the playlist manager status.
     */
    private static final String PREFS_FILE = 
            "com.valvotia.mp3.Audio455087.PlaylistManager";

    /**
     * Key in Preferences file to be used to store the playlist manager
     * status (serialized <i>PlaylistStatus</i>).
     */
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Current playlist status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Current loader (also accessed from {@link #onDestroy()} and
     * {@link #onStartCommand(Intent, int, int)}).
     */
    private volatile PlaylistLoader loader;

    /**
     * Current expander (also accessed from {@link #onDestroy()} and
     * {@link #onStartCommand(Intent, int, int)}).
     */
    private volatile Builder expander;

    /**
     * {@link LocalBroadcastManager} to use when broadcasting intent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set when a cancel request arrives.
     */
    private volatile boolean cancelled;
    
    /**
     * The last playlist that was loaded or expanded.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Returns the last playlist that was loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives this instance. IntentService stops itself
        // once its queue is empty, and the next start creates a new instance that still sees this
        // value.
        return currentPlaylist;
    }
    
    /**
     * Sets the current playlist.
     * @param playlist playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Creates an intent for loading a playlist from a file.
     * @param packageContext Current context of the package
     * @param filename Name of the file to load
     */
    static Intent createLoadIntent(final Context packageContext, 
            final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, packageContext, 
                Audio455087_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so the file is accepted however
        // old it is. Leaving this extra out falls back to the one-day default in onHandleIntent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Default constructor.
     */
    public Audio455087_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio455087_PlaylistManager");
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast of this service goes through this manager, so receivers must register
        // with LocalBroadcastManager, not with the Context.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The worker thread may still be loading or expanding when the service is destroyed, so the
     * pending or running loader or builder is flagged to stop early. A loader used for saving is
     * left alone while the status is SAVING, so a write in progress is not interrupted.
     */
    @Override
    public void onDestroy() {
        // cancel loader if it's pending or running (unless saving)
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning()))
            loader.state = LoaderState.CANCELLED;
        
        // signal builder to be killed if it's still working
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. All requests
     * are handled in a single worker thread and are processed in the order
     * they are received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch sets the status before doing any work, so getStatus reports the
            // operation while it is still running.
            if (ACTION_LOAD.equals(action)) {
                // get filename/maxage from intent and call handle method
                setStatus(PlaylistStatus.LOADING);
                
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 86,400,000 ms = 24 h. createLoadIntent always
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename never reaches the loader. The error broadcast then has
                // no filename extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the read, so a cancel that arrives during
                    // loading is reported as CANCELLED_LOADING instead of a result. cancelled is
                    // only ever set to true, so every later LOAD on this instance also ends here.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist == null) {
                        // send "not loaded" broadcast to notify caller
                        final Intent notLoadedIntent = new Intent();
                        // Reached for a stale, missing or unreadable file. EXTRA_STATUS lets
                        // callers tell these cases apart.
                        notLoadedIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                   } else if (playlist != null) {
                        // send "loaded" broadcast to notify caller that it
                        // can proceed
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                playlist.id);
                        
                        this.broadcaster.sendBroadcast(
                                loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // get current playlist
                final Playlist playlist = getCurrentPlaylist();
                
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    
                    // get data to create expanded playlist (filenames, titles and descriptions)
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource ids must be supplied. A missing one stays 0, and
                    // getStringArray(0) throws Resources.NotFoundException, which is not caught
                    // here.
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // get current filename (for saving purposes later on)
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // get save indicator
                    final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // launch long duration task (playlist expansion)
                    Playlist playlistExpanded = null;
                    // A save is requested only when the filename is not empty. A null filename
                    // still passes that test and is rejected in savePlaylist with ERROR_SAVING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // from another thread.
                            this.expander = new Builder(
                                    playlist.id, playlist.key);
                            if (expander != null) {
                                // read the arrays to build the playlist from
                                final String [] files = res.getStringArray(filesId);
                                final String [] titles = res.getStringArray(titlesId);
                                final String [] descrs = res.getStringArray(descrsId);
                                final String [] types = res.getStringArray(typesId);
                                
                                // set meta stuff for playlist
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                
                                // set tracks and get playlist
                                playlistExpanded = expander.addTracks(files, titles, descrs, types).build();
                            }
                        } else {
                            playlistExpanded = null;
                        }
                    }
                    
                    // Cancellation is checked before the result, so a builder cancelled part-way
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the audio service
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        
                        if (playlistExpanded != null) {
                            // send "EXPANDED" broadcast to notify caller that it
                            // can proceed
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the loaded playlist, so a later EXPAND or SAVE works
                            // from the expanded one.
                            currentPlaylist = playlistExpanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                    playlistExpanded.id);
                            
                            this.broadcaster.sendBroadcast(
                                    expandedIntent);
                        }
                        
                        // The save runs after the EXPANDED broadcast has gone out, so receivers
                        // may act before the file is written. SAVED or ERROR is broadcast
                        // separately afterwards.
                        if (save) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                
                        // expansion had an error
                        broadcastError(null, playlistId);                      
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
             } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // get the data required for saving (current playlist and filename)
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                        Audio455087_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever playlist is current at this point, whether loaded or expanded. A
                // null playlist or filename is reported as ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
    
    /**
     * Loads a playlist from the specified file.
     * @param filename Filename to load playlist from
     * @param maxAge Maximum age of the file in milliseconds (0 or less: any age)
     * @return loaded playlist, or null if it couldn't be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // This replaces any previous loader in the field, so onDestroy and a CANCEL act on this
        // one.
        this.loader = new PlaylistLoader();
        final PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before the file, so time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled read returns null without setting a new status, so the status stays
                // LOADING; a failed one sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp 25 h old give age 90,000,000 >
                    // maxAge, so the file is STALE. A timestamp ahead of the clock gives a
                    // negative age and is also STALE. A maxAge of 0 or less skips the check.
                    final long age = now - this.loader.timestamp;
                    // reject files older than the allowed age (or dated in the future)
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only after the status is FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from a catch block, because every other path has already returned.
            setStatus(failure);
        }
        return playlist;
    }
    
    /**
     * Saves specified playlist to specified filename.
     * @param playlist Playlist serialize
     * @param filename Filename to save playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // only proceed if there's a valid playlist to be saved
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // save playlist to file here
        setStatus(PlaylistStatus.SAVING);
        // Saving reuses the loader field, so a CANCEL during the write flags this loader, while
        // onDestroy skips it as long as the status is SAVING.
        this.loader = new PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        } else {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                e.printStackTrace();
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Broadcasts that playlist was saved to specified filename.
     * @param filename Filename where playlist was saved to
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // broadcast saved playlist
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Broadcasts an error together with the current status.
     * @param filename Filename of playlist file, or null
     * @param playlistId Id of the playlist, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        // create error intent
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets an error or cancelled status just before this call, so the extra names
        // the failure.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        // broadcast error
        this.broadcaster.sendBroadcast(intent);
    }

	/**
	 * Saves playlist manager status to shared preferences.
	 * @param key key to save
	 * @param value value to save
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		// get shared preferences object
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			// get editor
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// store value
				editor.putString(key, value.name());
				// commit() writes synchronously, so a getStatus right after setStatus reads the
				// new value. All callers of setStatus run on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field and the preferences copy in step. Broadcasts report the field, while
	 * getStatus reads the preferences copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// memory (for local queries)
		this.status = newStatus;

		// prefs file (for external access)
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Returns status stored in shared preferences.
	 * @param context lifecycle (activity or service)
	 * @return serialized status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// default
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    
		// get shared preferences object
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
		// constant, for example after a constant is renamed.
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * @param context lifecycle (activity or service)
	 * @return <i>true</i> if it has just started expanding the playlist, <i>false</i> if
	 * 		   it hasn't
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, so this reflects the last status any instance wrote, even one
		// that has since stopped.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context lifecycle (activity or service)
	 * @return <i>true</i> if it is loading or expanding the playlist, <i>false</i> if
	 * 		   it isn't
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context lifecycle (activity or service)
	 * @return <i>true</i> if it is saving or expanding the playlist, 
	 * 		   <i>false</i> if it isn't
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expansion can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Handles cancel requests right away, then stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// get action and act accordingly
		if (intent != null) {
	        String action = intent.getAction();
	        // CANCEL is handled here on the main thread because onHandleIntent would see it only
	        // after every queued request ahead of it had finished.
	        if (ACTION_CANCEL.equals(action)) {
	        	// set flag that will prevent fresh queries from proceeding
	        	this.cancelled = true;
	        	
	        	// cancel loader/expander
	        	if (this.loader != null)
	        		loader.state = LoaderState.CANCELLED;
	        	if (this.expander != null)
	        		expander.cancel();
	        	
	        	// stop service
	        	stopSelf();
	        }
		}
		
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
