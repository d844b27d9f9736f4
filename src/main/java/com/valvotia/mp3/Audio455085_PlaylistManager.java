/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting progress as a
 * status kept in private SharedPreferences and as local broadcasts. onHandleIntent dispatches the
 * LOAD, EXPAND and SAVE actions: LOAD stores its result in the static lastPlaylist, and EXPAND
 * rebuilds that playlist from string-array resources and may then save it. CANCEL is intercepted
 * in onStartCommand on the main thread, which marks the current loader and builder cancelled so
 * the worker reports a cancelled status. Static helpers let other components read the persisted
 * status without binding to the service.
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

public class Audio455085_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and set only after a successful load or expansion; EXPAND
	 * and SAVE read it, so EXPAND with no earlier load ends in ERROR_EXPANDING.
	 */
	private static Playlist lastPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.Builder expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * In-memory copy of the persisted status, read when building the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio455085_PlaylistManager() {
		super("Audio455085_PlaylistManager");		
	}
	
	/**
	 * A max age of 0 accepts a stored playlist of any age; an intent built elsewhere without this
	 * extra gets the 86400000 ms default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.valvotia.mp3.Audio455085.PlaylistManager.action.LOAD", null, context, Audio455085_PlaylistManager.class);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when loading succeeded and it is fresh; stale, failed or cancelled
	 * loads and exceptions all return null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loaded = loader.timestamp;
					// The age is measured from the time taken before loading; for example, with a
					// max age of 86400000 and a stored timestamp 1000 ms earlier, diff is 1000 and
					// the playlist is FRESH, while a stored timestamp later than now gives a
					// negative diff and STALE.
					long diff = timestamp - loaded;
					// a non-positive maximum age accepts any stored playlist
					if (maxAgeMillisecs <= 0L || (diff >= 0L && diff <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);				
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Reads the persisted value, so it answers from any context even when this service is not
	 * running; valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences name = context.getSharedPreferences("com.valvotia.mp3.Audio455085.PlaylistManager", Context.MODE_PRIVATE);
		if (name != null && name.contains("STATUS")) {
			status = PlaylistStatus.valueOf(name.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.valvotia.mp3.Audio455085.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING. While status is SAVING,
	 * onDestroy leaves the loader uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Persists through commit, which writes synchronously, so static status checks see the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.valvotia.mp3.Audio455085.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current status field, so callers must call setStatus before
	 * this, as every call site does.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the other helpers, this reflects the last persisted status, not whether a worker is
	 * actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled through its state field only when not saving; the builder is
		// cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int playlistResId;
		int titlesResId;
		int descriptionsResId;
		int typesResId;
		String trackDir;
		String[] dirNames;
		String[] titles;
		String[] descriptions;
		String[] types;
		Playlist playlist = null;
		Resources resources = null;
		boolean save = false;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valvotia.mp3.Audio455085.PlaylistManager.action.LOAD".equals(action)) {
								
				// LOADING is persisted first so isLoadingOrExpanding reports it during the load.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFileName = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					playlist = loadPlaylist(playlistFileName, maxAge);
					// The cancelled flag is set by onStartCommand while the load may still be
					// running, so cancellation is checked only after loadPlaylist returns.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers handling PLAYLIST_LOADED
								// can fetch it through getLastPlaylist.
								setLastPlaylist(playlist);
								localIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistFileName);
								localIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							localIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistFileName);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}

			} else if ("com.valvotia.mp3.Audio455085.PlaylistManager.action.EXPAND".equals(action)) {			
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlistToExpand = getLastPlaylist();
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id; 

					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw for it.
					playlistResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// The FILENAME extra doubles as the save target; a null value still lets save
					// be read, and savePlaylist then fails with ERROR_SAVING.
					trackDir = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
					if (!"".equals(trackDir)) {
						save = intent.getBooleanExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that arrived before building returns early without touching the
					// builder.
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							resources = getResources();
							if (resources != null) {
								// The builder keeps the earlier playlist's id and key and its
								// metadata, but its tracks come only from the four resource
								// arrays.
								expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.key);
								if (expander != null) {
									dirNames = resources.getStringArray(playlistResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									types = resources.getStringArray(typesResId);
									expander.author = playlistToExpand.author;
									expander.album = playlistToExpand.album;
									expander.description = playlistToExpand.description;
									expander.coverArt = playlistToExpand.coverArt;
									playlist = expander.addTracks(dirNames, titles, descriptions, types).build();
								}
							}
						}
					}

					// Covers a cancel that arrived while addTracks or build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);	
								
							// Order is AudioService notification, then the PLAYLIST_EXPANDED
							// broadcast, then the optional save, which moves status on to SAVED or
							// ERROR_SAVING.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLastPlaylist(playlist);
								localIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}

							if (save) {
								savePlaylist(playlist, trackDir);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No earlier playlist exists to expand, so the error carries neither file name
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.valvotia.mp3.Audio455085.PlaylistManager.action.SAVE".equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				// With no earlier load, getLastPlaylist returns null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getLastPlaylist(), intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME"));
			} else if ("com.valvotia.mp3.Audio455085.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as CANCEL arrives, unlike onHandleIntent, which
			// would only see it after the queued work. The cancelled flag is never reset, so this
			// instance treats all later work as cancelled.
			if ("com.valvotia.mp3.Audio455085.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
