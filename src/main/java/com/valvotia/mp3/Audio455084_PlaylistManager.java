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
 * IntentService that loads, expands and saves playlists in the background
 * (on a thread separate from the main UI thread) and manages the current playlist.
 * <p>
 * Results are broadcast with LocalBroadcastManager. The status of the last
 * operation ({@link PlaylistStatus}) is also written to SharedPreferences and
 * can be read with {@link #readStatus(ContextWrapper)}.
 * @see Playlist
 *
 */
public class Audio455084_PlaylistManager extends IntentService {
	
	/**
	 * Reference to the current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reference to the current (most recent) loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Reference to the current (most recent) expander.
	 */
	private volatile Playlist.Builder playlistExpander;
	
	/**
	 * The local manager used to broadcast responses.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set when a cancel action arrives.
	 */
	private volatile boolean cancelled;

	// actions
	

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 * The max age is set to zero, so the file is loaded no matter how old it is.
	 * 
	 * @param context the context to use when creating the intent
	 * @param playlistFilename the file name of the playlist
	 */
	static Intent createLoadIntent(final Context context,
									final String playlistFilename)
	{
		// The action string must match the one tested in onHandleIntent; the intent names this
		// class, so only this service receives it.
		Intent intent = new Intent("com.valvotia.mp3.Audio455084.PlaylistManager.action.LOAD", null, context,
								   Audio455084_PlaylistManager.class);
		// Extra keys use the "com.valvotia.mp3.PlaylistManager." prefix, not the action prefix,
		// and must match the keys read in onHandleIntent.
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistFilename);
		// set max age to zero, since we definitely need to load it
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Used internally to load a playlist in the background. Sets the status to
	 * {@link PlaylistStatus#STALE} when the file is older than
	 * <code>maxAgeMilliSecs</code> (zero or less skips that check), to
	 * {@link PlaylistStatus#FRESH} when the playlist was loaded, or to an
	 * error status when loading fails.
	 * 
	 * @param playlistFilename name of the file to be loaded and parsed
	 * @param maxAgeMilliSecs if the last-modified time was longer ago than
	 * this time value, the status for the load operation will be 
	 * {@link PlaylistStatus#STALE}
	 * @return the loaded playlist, otherwise null
	 */
	private Playlist loadPlaylist(final String playlistFilename,
								  final long maxAgeMilliSecs)
	{
		// use PlaylistLoader to wrap the doing of the work -
		// use 'this' (the PlaylistManager) for the service/context.
		this.playlistLoader = new Playlist.PlaylistLoader();
		// Stays null when loading is cancelled, fails, is stale or throws, so the caller reports
		// PLAYLIST_NOT_LOADED or a cancel.
		Playlist loadedPlaylist = null;
		if (null != playlistLoader) {
			try {
				// The start time is taken before load(), so the time spent loading does not count
				// toward the file's age.
				final long startTimeMilliSecs = System.currentTimeMillis();
				// use 'this' service as the Context for loading...
				this.playlistLoader.load(this, playlistFilename);
				
				// nothing is handed out when the loader was cancelled or failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// if too much time has elapsed, then indicate STALE
					// status, otherwise FRESH
					final long playlistLastModified = this.playlistLoader.timestamp;
					// Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
					// which is FRESH under the default max age of 86,400,000.
					final long ageInMilliSeconds = (startTimeMilliSecs
									- playlistLastModified);
					// A max age of 0, as set by createLoadIntent, skips the age check. A negative
					// age (file dated after the start time) counts as STALE.
					if (maxAgeMilliSecs > 0
						&& (ageInMilliSeconds < 0
							|| ageInMilliSeconds > maxAgeMilliSecs))
					{
						// Returns null without calling toPlaylist, so a stale file never becomes
						// the current playlist. STALE reaches receivers in the PLAYLIST_NOT_LOADED
						// status extra.
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
					// FRESH is stored before AudioService is told, so status reads made from that
					// callback already see FRESH.
					loadedPlaylist = this.playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(final FileNotFoundException fnfe) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return loadedPlaylist;
	}

	// Shared preferences
	
	/**
	 * Helper method to interrogate the current status. Saved status values are written
	 * to {@link SharedPreferences} under the key "STATUS".
	 * <p>
	 * This simplifies the view logic in the Activity, since it does not have
	 * to keep track of any status values directly (except for what it uses to change its state).
	 *
	 * @param context the context used to retrieve SharedPreferences
	 * @return the current status/state of the {@link Audio455084_PlaylistManager}
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        // This file name must match the one used in writeStatus.
        final SharedPreferences settings = context.getSharedPreferences(
        		"com.valvotia.mp3.Audio455084.PlaylistManager", MODE_PRIVATE);
        if (null != settings && settings.contains("STATUS")) {
        	// A stored name that matches no PlaylistStatus constant makes valueOf throw
        	// IllegalArgumentException.
        	statusValue = PlaylistStatus.valueOf(
        			settings.getString("STATUS", statusValue.name()));
        }
        return statusValue;
	}
	
	/**
	 * Prefix of the action and broadcast strings only; extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.valvotia.mp3.Audio455084.PlaylistManager.";
	}
	
	/**
	 * Static, so the value is shared with callers and survives service instances within the
	 * process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlistToSave,
							  final String playlistFilename)
	{
		// Stays false unless save() returns normally, so a null playlist, a null or empty name, or
		// an IOException all end in ERROR_SAVING.
		boolean savedFlag = false;
		if (null != playlistToSave
			&& null != playlistFilename
			&& !"".equals(playlistFilename))
		{
			// While SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			// use a PlaylistLoader on the playlist to write it
			this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (null != this.playlistLoader) {
				try {
					this.playlistLoader.save(this, playlistFilename);
					savedFlag = true;
					setStatus(PlaylistStatus.SAVED);
					// Broadcast only after SAVED is stored, so receivers that call readStatus see
					// SAVED.
					Audio455084_PlaylistManager.this.broadcastPlaylistSaved(playlistFilename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedFlag) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// playlistFilename may be null here; broadcastError then omits the filename extra.
			broadcastError(playlistFilename, null);
		}
	}
	
	// status -----
	
	/**
	 * The status of the current or last operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Save the current status and keep a local copy.
	 * @param newStatus what to set the status to
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError and onDestroy read the field, not the
		// preferences.
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(final String savedPlaylistFilename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_SAVED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", savedPlaylistFilename);
		localBroadcastManager.sendBroadcast(loadedIntent);
	}
	
	/**
	 * Write a status value to shared preferences.
	 * @param key the preference key
	 * @param statusValue the status whose name is stored
	 */
	private void writeStatus(final String key,
							 final PlaylistStatus statusValue)
	{
        final SharedPreferences settings = getSharedPreferences(
        						"com.valvotia.mp3.Audio455084.PlaylistManager", MODE_PRIVATE);
        if (null != settings) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (null != editor) {
        		editor.putString(key, statusValue.name());
        		// commit() writes synchronously, so readStatus on another thread sees the value
        		// once this returns.
        		editor.commit();
        	}
        }
	}
	
	private void broadcastError(final String playlistFilename,
			final String playlistIdentifier)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so setStatus must run before each broadcastError.
		errorIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());
		if (null != playlistFilename) {
			errorIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (null != playlistIdentifier) {
			errorIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// service
	
	public Audio455084_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Audio455084_PlaylistManager");
	}

	/**
	 * @return true if status is currently expanding
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the stored status, not the field, so it works from callers without a service
		// instance.
		final PlaylistStatus status = readStatus(contextWrapper);
		final PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
		return (status == expandingStatus);
	}
	
	/**
	 * @return true if status is currently loading or expanding
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		final PlaylistStatus loadingStatus = PlaylistStatus.LOADING;
		final PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
		// Also true while expanding.
		return (status == loadingStatus || status == expandingStatus);
	}
	
	/**
	 * @return true if status is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		final PlaylistStatus savingStatus = PlaylistStatus.SAVING;
		final PlaylistStatus expandingStatus = PlaylistStatus.EXPANDING;
		return (status == savingStatus || status == expandingStatus);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop a pending or running load (unless saving) or expansion
		if (PlaylistStatus.SAVING != status) {
			if (null != this.playlistLoader
				&& (this.playlistLoader.isPending()
					|| this.playlistLoader.isRunning()))
			{
				// The state is set directly; only a pending or running loader is cancelled.
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != this.playlistExpander
			&& (this.playlistExpander.isPending()
				|| this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// service overrides

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.valvotia.mp3.Audio455084.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the filename check, so a missing name still ends in
				// ERROR_LOADING rather than a leftover status.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename =
					intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
				// Without the extra the max age is 86,400,000 ms (24 hours); createLoadIntent
				// always passes 0.
				final long maxAgeMilliSecs = intent.getLongExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
							  86400000L);
				if (null != playlistFilename && !"".equals(playlistFilename)) {
					final Playlist loadedPlaylist = loadPlaylist(
							playlistFilename, maxAgeMilliSecs);
					// only broadcast the result when neither this service
					// nor the loader or the expander was cancelled
					if (!cancelled
						&& (null == playlistLoader || !playlistLoader.isCancelled())
						&& (null == playlistExpander || !this.playlistExpander.isCancelled()))
					{
						// With null, the extra carries whatever status loadPlaylist left: STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (null != loadedPlaylist) {
							// broadcast message with Intent
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only by a successful, uncancelled
							// load.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistFilename);
							if (null != loadedPlaylist) {
								final String playlistIdentifier = loadedPlaylist.id;
								loadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistIdentifier);
							}
							localBroadcastManager.sendBroadcast(loadedIntent);
						} else {
							// nothing loaded, report the status
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistFilename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						// canceled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Any cancel, including one set by an earlier CANCEL on this instance,
						// turns a finished load into CANCELLED_LOADING.
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} // end of ACTION_LOAD
			else if ("com.valvotia.mp3.Audio455084.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPANDING is stored first, so isExpanding, isLoading and isSavingOrExpanding
				// report true during the whole expansion.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a LOAD must have succeeded
				// beforehand.
				Playlist expandingPlaylist = Audio455084_PlaylistManager.currentPlaylist;
				if (null != expandingPlaylist) {
					final String playlistIdentifier = expandingPlaylist.id;
					// A missing resource extra gives 0, which is not a valid resource id, so
					// getStringArray on it throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent
							.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean doSaveAfter = !"".equals(saveFilename)
							&& intent.getBooleanExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					// The cancel flag is checked once, before any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					} else {
						if (null != expandingPlaylist) {
							final Resources resources = getResources();
							if (null != resources) {
								this.playlistExpander = new Playlist.Builder(
																expandingPlaylist.id,
																expandingPlaylist.key);
								if (null != this.playlistExpander) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.playlistExpander.creator = expandingPlaylist.creator;
									this.playlistExpander.image = expandingPlaylist.image;
									this.playlistExpander.info = expandingPlaylist.info;
									this.playlistExpander.location = expandingPlaylist.location;
									expandedPlaylist = this.playlistExpander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// a cancelled expander yields no result
					boolean expanderIsCancelled = (null == playlistExpander) ? false
								: playlistExpander.isCancelled();
					if (expanderIsCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdentifier);
					} else {
						if (null != expandedPlaylist) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (null != expandedPlaylist) {
								// broadcast message with Intent
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.valvotia.mp3.Audio455084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(expandedIntent);
							}
							// save the expanded playlist if asked to
							if (doSaveAfter) {
								// Runs after the EXPANDED broadcast; the saving status then
								// replaces EXPANDED in the stored status.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdentifier);
						}
					}
				} else {
					// No current playlist to expand, so no identifier can be sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // end ACTION_EXPAND
			else if ("com.valvotia.mp3.Audio455084.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent
						.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, saveFilename);
			}
			else if ("com.valvotia.mp3.Audio455084.PlaylistManager.action.CANCEL".equals(action))
			{
				// do nothing, onStartCommand already handled the cancel
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, 
							  final int flags,
							  final int startId)
	{
		if (null != intent) {
			final String intentAction = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time and would reach CANCEL only after the running work.
			if ("com.valvotia.mp3.Audio455084.PlaylistManager.action.CANCEL"
				.equals(intentAction))
			{
				// Never reset, so every later LOAD or EXPAND handled by this instance is treated
				// as cancelled.
				this.cancelled = true;
				// stop the loader and the expander right away
				if (null != this.playlistLoader) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != this.playlistExpander) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
