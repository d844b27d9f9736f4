package com.valvotia.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent one at a time on a single worker thread. CANCEL is also acted on in
 * onStartCommand, on the main thread, so it can reach a job that is already running.
 */
public class Audio455082_PlaylistManager extends IntentService
{
	//
	// Fields
	//

	private static Playlist currentPlaylist = null;
	

	/**
	 * Current status of the PlaylistManager, also saved to SharedPreferences.
	 */
	// volatile write by main thread and read by worker thread
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether a CANCEL intent has been received and work should stop.
	 */
	// volatile write by main thread and read by worker thread
	private volatile boolean cancelled = false;

	/**
	 * Current PlaylistLoader, set by the worker thread.
	 */
	// volatile write by main thread and read by worker thread
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Current Builder, set by the worker thread.
	 */
	// volatile write by main thread and read by worker thread
	private volatile Playlist.Builder expander;

	/**
	 * Broadcast manager used to send the result broadcasts locally.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	//
	// Intent constructors
	//

	/**
	 * Creates an Intent to load the playlist from the given source, without a
	 * maximum age.
	 * 
	 * @param source
	 *            the source to load the playlist from
	 * @return an Intent that can be passed to StartService to execute the load
	 */
	static Intent buildLoadIntent(Context context, String source)
	{
		// Max age is set to 0 so it counts as never stale. Without it, onHandleIntent would fall
		// back to its 24-hour default.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio455082_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, source);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//
	// Methods
	//

	/**
	 * Loads a playlist from the given source.
	 * 
	 * @return the loaded playlist, or null if load failed
	 */
	private Playlist loadPlaylist(String source, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the volatile field so onStartCommand and onDestroy can cancel this load from
		// the main thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before the load starts, so the time the load takes does not count toward
				// the playlist's age.
				long currentTime = System.currentTimeMillis();

				// Load unexpanded playlist
				loader.load(this, source);

				// If load was cancelled or failed, do nothing more
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Returns null; a cancel leaves the status as it is, a failure sets
					// ERROR_LOADING.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Check the age of the playlist using the last-modified time
				// The "greaterThan" check for 0 means "never stale".
				long age = currentTime - loader.timestamp;
				// Example: with maxAge 86,400,000 (24 h), a file changed 25 h ago has age
				// 90,000,000 and is STALE. A negative age (modified in the future) is also STALE.
				// A maxAge of 0 or less skips the check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Convert to Playlist object
				playlist = loader.toPlaylist(this);

				// Success: parsed the file into a Playlist!
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must stay before the
				// IOException catch to be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null unless build() returned without an exception.
		return playlist;
	}

	//
	// Static methods
	//
	
	/**
	 * Reads the saved status of the PlaylistManager from the SharedPreferences
	 * of the given context.
	 * 
	 * @param context
	 *            context whose SharedPreferences are read
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been saved yet.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one saveStatus writes to.
		SharedPreferences prefs = context.getSharedPreferences(
				ACTION_PREFIX_BASE, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
		{
			String name = prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			value = PlaylistStatus.valueOf(name);
		}
		return value;
	}

	/**
	 * Get the prefix of the PlaylistManager's action strings.
	 * 
	 * @return ACTION_PREFIX_BASE + "."
	 */
	public static String getActionPrefix()
	{
		// Example: ACTION_LOAD is this prefix followed by "action.LOAD".
		return ACTION_PREFIX_BASE + '.';
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file name and broadcasts the
	 * result.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the path to save to
	 * @see Playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// If no filename or no playlist, abort the Save
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			// On this path filename may be null; broadcastError then leaves the filename extra
			// out.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While SAVING, onDestroy does not cancel the loader, so a save is not stopped halfway.
		setStatus(PlaylistStatus.SAVING);

		// Actually save the playlist through a PlaylistLoader
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				// Save the playlist to the given filename
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Notify client of successful Save
				broadcastPlaylistSaved(filename);

			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the current status of the PlaylistManager. Saved to the
	 * SharedPreferences named ACTION_PREFIX_BASE.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads status from this field, not from the
		// preferences.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Saves the name of the given status under the given key in the
	 * SharedPreferences named ACTION_PREFIX_BASE.
	 * <p>
	 * First, retrieves the SharedPreferences into an editor. Then save the
	 * status to the editor, and call editor.commit().
	 * 
	 * @param key
	 *            where to save value, such as KEY_STATUS
	 * @param value
	 *            the status to save under the key
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX_BASE,
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes before it returns, so a later readStatus sees this value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(CATEGORY_DEFAULT);
		// Carries whichever status was set most recently. Callers set the error status before
		// calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper callerContext)
	{
		// Reads the saved status rather than the field, so callers without the service instance
		// can check it.
		boolean expanding = false;
		PlaylistStatus status = readStatus(callerContext);
		if (status == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper callerContext)
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(callerContext);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
		{
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper callerContext)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(callerContext);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
		{
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	//
	// Intent Actions
	//

	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	/**
	 * This is a compile-time constant, so it is already set when the ACTION_* initializers call
	 * getActionPrefix(). It also names the SharedPreferences file that holds the status.
	 */
	private static final String ACTION_PREFIX_BASE = "com.valvotia.mp3.Audio455082.PlaylistManager";
	
	//
	// Intent Handlers (to perform background tasks)
	//

	/**
	 * Load the playlist named by EXTRA_FILENAME, optionally limited by
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Cancel load and expand operations in progress and stop the service.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Expand the currently loaded playlist with the resource arrays named in
	 * the intent, optionally saving it afterwards.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Save the current playlist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Intent Extras
	// the bundle may only contain the extras it needs for the job at hand so
	// not all these need be present.
	private final static String EXTRA_PREFIX = "com.valvotia.mp3.PlaylistManager.extra.";

	// Input fields
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	// Output Fields
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Intent extras that refer to resources
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	//
	// Intent Broadcast Actions
	//

	/**
	 * Playlist loaded.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Playlist failed to load.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Playlist saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Playlist expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Error during load/expand/save/cancel. The client should check status.
	 */
	public static final String ACTION_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	//
	// SharedPreferences Keys (within the PlaylistManager "file")
	//

	/**
	 * Key of the PlaylistManager's status in the SharedPreferences.
	 */
	private static final String KEY_STATUS = "STATUS";

	public Audio455082_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio455082_PlaylistManager");
	}

	//
	// Lifecycle handlers
	//

	@Override
	public void onCreate()
	{
		// onCreate runs before any intent is handled, so broadcastManager is set before the first
		// broadcast.
		super.onCreate();
		
		// Use getInstance() method to get the single instance of this class 
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A cancelled loader is marked by writing its state directly, the same way as in
	 * onStartCommand.
	 */
	@Override
	public void onDestroy()
	{
		// If saving, do not stop the loader halfway
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel any load operation in progress
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel any expand operation in progress
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent == null)
			return;

		final String action = intent.getAction();

		// Step 1: Load the playlist (must be done first!)
		if (ACTION_LOAD.equals(action))
		{
			// Set before the filename is validated, so isLoadingOrExpanding reports true even for
			// a load that is rejected at once.
			setStatus(PlaylistStatus.LOADING);

			// Grab parameters from the intent: filename of playlist
			String source = intent.getStringExtra(EXTRA_FILENAME);
			// The 24 h default is 86,400,000 ms and applies only when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000L); // default 24 hours

			// Do not allow blank or nil filenames to be loaded
			if (source == null || "".equals(source))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(source, null);
				return;
			}

			// Actually load the playlist
			Playlist playlist = loadPlaylist(source, maxAgeMillis);

			// If loading was cancelled, do nothing more
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled()))
			{
				// Cancellation wins over the result. A playlist that was built is discarded and is
				// not made current.
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				// Use broadcast error to notify client that load was cancelled
				broadcastError(source, null);
				return;
			}

			// Deliver the result back to the client
			if (playlist != null)
			{
				// Notify client of successful load
				if (playlist != null)
				{
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_LOADED);
					i.addCategory(CATEGORY_DEFAULT);
					// Keep the loaded playlist as the current one
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, source);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
			else
			// Broadcast error that playlist could not be loaded
			{
				// The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
				Intent error = new Intent();
				error.setAction(ACTION_PLAYLIST_NOT_LOADED);
				error.addCategory(CATEGORY_DEFAULT);
				error.putExtra(EXTRA_STATUS, status.name());
				error.putExtra(EXTRA_FILENAME, source);
				broadcastManager.sendBroadcast(error);
			}
		}

		// Step 2: Get the playlist expanded
		else if (ACTION_EXPAND.equals(action))
		{
			// Step 0: Initialization

			setStatus(PlaylistStatus.EXPANDING);

			// Get the current, unexpanded playlist (the "previous version")
			Playlist oldPlaylist = currentPlaylist;
			// Expanding needs a playlist already made current by a successful load.
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); // no playlist to expand
				return;
			}

			String oldPlaylistID = oldPlaylist.id;

			// Grab parameters from the intent: resource IDs to load the files
			// to add from, whether to save afterwards and what filename to use
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// A missing resource extra gives 0. getStringArray(0) then throws
			// Resources.NotFoundException.
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// Only save afterwards if asked to and the filename is not blank
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// The new expanded version
			Playlist newPlaylist = null;

			// If expanding was cancelled, report it; the playlist stays null
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Use broadcast error to notify client that expand was cancelled
				broadcastError(null, oldPlaylist.id);
				return;
			}

			// Step 1: Load the identified new files into a Playlist
			else if (oldPlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// Stored in the volatile field so onStartCommand and onDestroy can cancel it.
					expander = new Playlist.Builder(oldPlaylist.id,
							oldPlaylist.key);
					if (expander != null)
					{
                        // Read the resource arrays named in the intent
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        // The expander starts from the current playlist's lists. The resource
                        // arrays are then passed to addTracks().
                        expander.files = oldPlaylist.files;
                        expander.titles = oldPlaylist.titles;
                        expander.descriptions = oldPlaylist.descriptions;
                        expander.trackTypes = oldPlaylist.trackTypes;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

			// If expanding was cancelled, do nothing more
			if ((expander != null) && expander.isCancelled())
			{
				// Checked after addTracks(), so a cancel overrides a playlist that was built.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Use broadcast error to notify client that expand was cancelled
				broadcastError(null, oldPlaylistID);
				return;
			}

			// Step 3: Broadcast PLAYLIST_EXPANDED to clients.

			// If merging was successful, we now have a new Playlist....
			if (newPlaylist != null)
			{
				// The audio service receives the new expanded version.
				setStatus(PlaylistStatus.EXPANDED);

				// Hand the expanded version to the audio service
				AudioService.onPlaylistExpanded(newPlaylist);

				// Notify client of successful expand
				if (newPlaylist != null)
				{
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_EXPANDED);
					i.addCategory(CATEGORY_DEFAULT);
					// The expanded playlist becomes the current one
					currentPlaylist = newPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}

				// If needed, go ahead and save the newPlaylist now.
				if (saveAfterExpanding)
				{
					// The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}
			}
			else
			// Error during merge stage
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistID);
			}
		}

		// OPTIONAL Step #3: Save Playlist to Filename
		else if (ACTION_SAVE.equals(action))
		{
			// A null currentPlaylist or a blank filename ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, filename);
		}

		// Step 4: Cancel Playlist Loading (if not loaded yet) or Expansion
		else if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do here; cancellation is handled in onStartCommand
			// before the intent is queued.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. Handling CANCEL here
	 * lets it reach a job that is running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// We need to special-case the CANCEL message, or we won't hear it...
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Generic cancellation of both Load and Expand
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf() stops the service, and onDestroy then repeats the cancel checks.
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, and its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
