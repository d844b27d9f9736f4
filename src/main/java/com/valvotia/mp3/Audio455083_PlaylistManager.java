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
 * An {@link IntentService} subclass used to load, expand and save playlists
 * asynchronously on a background thread.
 * <p>
 * <ul>
 * <li>If an action is successful, a local broadcast announcing the result is
 * sent so that listeners can use the loaded, expanded or saved Playlist.</li>
 * <li>If required parameters are missing or bad, or the backgrounded action
 * fails for some reason, an Intent with the error status is broadcast instead.</li>
 * </ul>
 * <p>
 * The current status is also persisted in shared preferences.
 */
public class Audio455083_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread, and both sides read and cancel these.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	// Last loaded or expanded playlist.
	static private Playlist loadedPlaylist;

	public Audio455083_PlaylistManager() {
		super("Audio455083_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist saved in the given file,
	 * regardless of the file's age.
	 *
	 * @param context
	 *          context used to build the intent
	 * @param filename
	 *          name of the saved playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.valvotia.mp3.Audio455083.PlaylistManager.action.LOAD", null, context,
				Audio455083_PlaylistManager.class);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
		// 0 accepts a file of any age; without this extra, onHandleIntent falls back to 86400000
		// ms (24 * 60 * 60 * 1000, one day).
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist from local file storage.
	 *
	 * @param filename  String name of the file to load.
	 * @param maxAgeMillis maximum age of an existing file in milliseconds.
	 *					Pass 0 to accept a file of any age.
	 * @return  Playlist for the given saved playlist file, or null if the file
	 *			does not exist or the saved playlist file is older than the
	 *			maximum allowed age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stored in the field so onStartCommand() and onDestroy() can cancel it while load() is
		// running.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before load(), so the age is measured from when the request started, not
				// when reading ended.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed loader gives null here; only a failure sets a status.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;

					// With a max age, a timestamp in the future (negative age) also counts as
					// stale; e.g. max 86400000 and a file saved 25 h ago gives 90000000, so STALE.
					if (maxAgeMillis > 0
							&& (fileAge < 0L || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					Playlist playlist = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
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

		return null;
	}

	/**
	 * @return the persisted playlist loading, expanding or saving status.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistMgrInfo = wrapper.getSharedPreferences(
				"com.valvotia.mp3.Audio455083.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN; a stored string that names no constant makes valueOf()
		// throw IllegalArgumentException.
		if (playlistMgrInfo != null && playlistMgrInfo.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					playlistMgrInfo.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static public String getActionPrefix() {
		return "com.valvotia.mp3.Audio455083.PlaylistManager.";
	}

	/**
	 * Allows another component to set the static loadedPlaylist in this
	 * service.
	 *
	 * @param playlist
	 * 			the playlist to keep.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to local file storage.
	 *
	 * @param playlist  object to persist
	 * @param filename  name of the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is treated as missing, and the error broadcast still goes out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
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
	 * Sets the current status and persists it.
	 * 
	 * @param status
	 * 		new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus() reads the new value once this returns.
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valvotia.mp3.Audio455083.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistMgrInfo = getSharedPreferences(
				"com.valvotia.mp3.Audio455083.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistMgrInfo != null) {
			SharedPreferences.Editor editor = playlistMgrInfo.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valvotia.mp3.Audio455083.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");

		// Receivers get whichever failure status was set just before this call.
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the one playlist instance loaded
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Checks if "this" application instance is in the process of expanding a
	 * playlist.
	 *
	 * @param context
	 * 			application context used to check the expanding status.
	 * @return
	 * 			true if a background expansion to a playlist has been started
	 * 			and not yet completed, boolean false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if "this" application instance is in the process of loading or
	 * expanding a playlist.
	 *
	 * @param context
	 * 			application context used to check the loading/expanding status.
	 * @return
	 * 			true if a background operation to load or to expand a playlist
	 * 			has started and not yet finished, boolean false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if "this" application instance is in the process of saving or 
	 * expanding a playlist.
	 *
	 * @param context
	 * 			application context used to check the saving/expanding status.
	 * @return
	 * 			true if a background operation to save or to expand a playlist
	 * 			has started and not yet finished, boolean false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write is not interrupted by the service
		// stopping.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.valvotia.mp3.Audio455083.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation wins even when loadPlaylist() returned a playlist.
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.valvotia.mp3.Audio455083.PlaylistManager.broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory("android.intent.category.DEFAULT");
					// Set before the broadcast so receivers calling getLoadedPlaylist() see the
					// new playlist.
					loadedPlaylist = playlist;
					resultIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
					resultIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				} else {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.valvotia.mp3.Audio455083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory("android.intent.category.DEFAULT");
					// Carries the reason set by loadPlaylist(), such as STALE or NOT_FOUND.
					resultIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if ("com.valvotia.mp3.Audio455083.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a concurrent setLoadedPlaylist() cannot change it
				// partway through.
				Playlist unexpanded = loadedPlaylist;

				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = unexpanded.id;
				// All four ids must be supplied; 0 is not a valid resource id, so getStringArray()
				// would throw.
				final int filesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME");
				// A null filename still allows saving; savePlaylist() then reports ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expanded = null;
				Resources res;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (unexpanded != null
						&& (res = getResources()) != null
						&& (expander = new Playlist.Builder(
								unexpanded.id, unexpanded.key)) != null) {
					// The builder starts from the unexpanded playlist's flags, tracks and items
					// before the resource data is added.
					expander.expandFlags = unexpanded.expandFlags;
					expander.tracks = unexpanded.tracks;
					expander.trackTypes = unexpanded.trackTypes;
					expander.expandedItems = unexpanded.expandedItems;
					expanded = expander.addTracks(
							res.getStringArray(filesResId),
							res.getStringArray(titlesResId),
							res.getStringArray(descriptionsResId),
							res.getStringArray(trackTypesResId))
							.build();
				}

				// A cancel during build() overrides any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.valvotia.mp3.Audio455083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory("android.intent.category.DEFAULT");
						loadedPlaylist = expanded;
						resultIntent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(resultIntent);
					}

					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.valvotia.mp3.Audio455083.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME"));
			} else if ("com.valvotia.mp3.Audio455083.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Overridden to act on the cancel action as soon as it arrives, before
	 * the queued intents are handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so flagging the loader and
		// expander here stops work already in progress.
		if (intent != null && "com.valvotia.mp3.Audio455083.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
