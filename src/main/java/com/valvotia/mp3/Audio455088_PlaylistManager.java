/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, storing each
 * step's status in private shared preferences and reporting outcomes through local broadcasts.
 * onHandleIntent routes by action. Load calls loadPlaylist and, on success, publishes the result
 * as the static current playlist. Expand builds a new playlist from the current one plus four
 * string-array resources and replaces it. Save writes the current playlist to a file, so expand
 * and save need an earlier successful load. Cancel is handled in onStartCommand, which runs on the
 * main thread, by setting volatile flags that the worker checks after each long step.
 */
package com.valvotia.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading and saving a playlist, and expanding it using its template.
 */
public class Audio455088_PlaylistManager extends IntentService
{
/** Loads a playlist. */
private static final String ACTION_LOAD =
      "com.valvotia.mp3.Audio455088.PlaylistManager.action.LOAD";
/** Expand the last playlist that was loaded. */
private static final String ACTION_EXPAND =
      "com.valvotia.mp3.Audio455088.PlaylistManager.action.EXPAND";
/** Saves the last playlist that was loaded or expanded. */
private static final String ACTION_SAVE =
      "com.valvotia.mp3.Audio455088.PlaylistManager.action.SAVE";
/** Cancels a load or expand in progress. */
private static final String ACTION_CANCEL =
      "com.valvotia.mp3.Audio455088.PlaylistManager.action.CANCEL";

/**
 * Intent extra keys: the inputs read by onHandleIntent, plus EXTRA_STATUS, which carries a status
 * name out in broadcasts.
 */
private static final String EXTRA_FILENAME =
      "com.valvotia.mp3.PlaylistManager.extra.FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_PLAYLIST_ID =
      "com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID";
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
private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * Broadcast actions sent through the local broadcaster, each with CATEGORY_DEFAULT added.
 */
private static final String BROADCAST_PLAYLIST_LOADED =
      "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_PLAYLIST_SAVED =
      "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_ERROR =
      "com.valvotia.mp3.Audio455088.PlaylistManager.broadcast.ERROR";

/**
 * Preferences file and key where setStatus stores the status name, so the static readers can check
 * it without a service instance.
 */
private static final String MANAGER_PREFS = "com.valvotia.mp3.Audio455088.PlaylistManager";
private static final String MANAGER_PREFS_STATUS_KEY = "STATUS";

/**
 * Set in onCreate; every broadcast helper depends on it, so nothing may broadcast before onCreate
 * runs.
 */
private LocalBroadcastManager broadcaster;
/**
 * Static so it is shared across service instances and with the static accessors; a successful load
 * or expand replaces it.
 */
private static Playlist currentPlaylist;
/**
 * Volatile because onStartCommand and onDestroy on the main thread change its state while the
 * worker thread assigns and uses it; it is reused for both loading and saving.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.Builder expander;
/**
 * Only ever set to true, by a cancel intent; each new service instance starts with false.
 */
private volatile boolean cancelled;
/**
 * In-memory copy of the stored status, read by broadcastError and onDestroy.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



/**
 * IntentService uses this name for its worker thread.
 */
public Audio455088_PlaylistManager ()
{
   super ("Audio455088_PlaylistManager");
}



/**
 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs for
 * positive values; without this extra, onHandleIntent would default to one day.
 */
static Intent createLoadIntent (final Context _context, final String _filename)
   {
   final Intent intent = new Intent (ACTION_LOAD, null, _context, Audio455088_PlaylistManager.class);
   intent.putExtra (EXTRA_FILENAME, _filename);
   intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
   return intent;
   }


/**
 * Returns null on every failure, each time leaving the reason in status, except a cancel, which
 * leaves LOADING untouched. Staleness example: with a max age of 86,400,000 ms and a file stamped
 * two days ago, age is 172,800,000, which is greater than the maximum, so the result is STALE. A
 * timestamp in the future gives a negative age and is also STALE.
 */
private Playlist loadPlaylist (final String _filename, long _maxAgeMilliSecs)
   {
   final String filename = _filename;

   // default null
   Playlist playlist = null;

    loader = new Playlist.PlaylistLoader ();
    if (loader == null)
    {
     return playlist;
    }

   try
      {
      // Taken before loading starts, so the age is measured from the start of the load.
      final long now = System.currentTimeMillis ();
    	  loader.load (this, filename);
    	// Cancel returns null without touching the status, so the LOADING set by
    	// onHandleIntent is left in place; an error sets ERROR_LOADING.
    	if (loader.isCancelled()) // if loader was cancelled
    	{
            return playlist;
    	}
    	else if (loader.hasFailed()) // if loader error
    	{
            setStatus (PlaylistStatus.ERROR_LOADING);
            return playlist;
    	}
      // Filled in by the load call above.
      final long timeStamp = loader.timestamp;
      final long age = now - timeStamp;

			if (_maxAgeMilliSecs > 0 && (age < 0 || age > _maxAgeMilliSecs))
				{
        // the playlist is too old to be used
	      setStatus (PlaylistStatus.STALE);
				return playlist;
				}

			playlist = loader.toPlaylist (this);
			setStatus (PlaylistStatus.FRESH);
      // AudioService gets the playlist before onHandleIntent makes it current and broadcasts it.
      AudioService.onPlaylistLoaded(playlist);
      }
   catch (FileNotFoundException ex)
      {
			// A missing file is reported as NOT_FOUND, separately from other I/O failures.
			setStatus (PlaylistStatus.NOT_FOUND);
 	  	}
   catch (IOException ex)
      {
      ex.printStackTrace ();
	    setStatus (PlaylistStatus.ERROR_LOADING);
      }


    return playlist;
   }


/**
 * Reads from preferences, not the instance field, so it works without a running service. It
 * returns UNKNOWN if nothing was ever written, and valueOf would throw if the stored string were
 * not a constant name.
 */
static PlaylistStatus readStatus (final ContextWrapper _contextWrapper)
   {
   PlaylistStatus status = PlaylistStatus.UNKNOWN;
   final SharedPreferences prefs =
      _contextWrapper.getSharedPreferences (MANAGER_PREFS, android.content.Context.MODE_PRIVATE);
   if (prefs != null)
      {
      final String statusStr = MANAGER_PREFS_STATUS_KEY;
      if (prefs.contains (statusStr))
         status = PlaylistStatus.valueOf (prefs.getString (statusStr, PlaylistStatus.UNKNOWN.name()));
      }
   return status;
   }




/**
 * Returns the prefix of the action names of this service.
 */
public static String getActionPrefix ()
   {
   // Matches the start of every ACTION_ string in this class.
   return "com.valvotia.mp3.Audio455088.PlaylistManager.";
   };


static void setCurrentPlaylist (final Playlist _playlist)
   {
		currentPlaylist = _playlist;
   }


/**
 * saves the specified playlist.
 */
private void savePlaylist (final Playlist _playlist,final String _filename)
   {
      // Missing input goes straight to ERROR_SAVING and an error broadcast, without passing
      // through SAVING.
      if (_playlist == null || _filename == null || "".equals(_filename))
      {
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError (_filename, null);
          return;
      }
      setStatus (PlaylistStatus.SAVING);
      // The loader is wrapped around the playlist to write it. Assigning the field means a cancel
      // intent would target this loader, but onDestroy skips it while the status is SAVING.
      loader = new Playlist.PlaylistLoader (_playlist);
      if (loader == null)
         {
         return;
         }
      else try
         {
            loader.save (this, _filename);
         // Success returns here, so the lines after the catch run only after an IOException.
         setStatus (PlaylistStatus.SAVED);
         broadcastPlaylistSaved(_filename);
         return;
         }
      catch (IOException _ex)
         {
         _ex.printStackTrace ();
         }
       setStatus (PlaylistStatus.ERROR_SAVING);
      broadcastError (_filename, null);
   }


private void broadcastPlaylistSaved (final String _filename)
   {
   //
   // broadcast an Intent saying that a playlist was Saved
   //
   final Intent intent = new Intent ();
   intent.setAction (BROADCAST_PLAYLIST_SAVED);
   intent.addCategory (Intent.CATEGORY_DEFAULT);
   intent.putExtra (EXTRA_FILENAME, _filename);
   broadcaster.sendBroadcast (intent);
   }
   
   
/**
 * Updates memory first, then preferences. commit() writes synchronously on the worker thread, so
 * static readers see the new value as soon as this returns.
 */
private void setStatus (final PlaylistStatus _status)
   {
   status = _status;
   writeStatus (MANAGER_PREFS_STATUS_KEY, _status);
   }
   
   
private void writeStatus (final String _key, final PlaylistStatus _status)
   {
   final SharedPreferences prefs =
      getSharedPreferences (MANAGER_PREFS, Context.MODE_PRIVATE);
   if (prefs != null)
      {
      final SharedPreferences.Editor editor = prefs.edit ();
      if (editor != null)
         {
         editor.putString (_key, _status.name());
         editor.commit ();
         }
      }
   }


/**
 * Includes the current status name so receivers can tell the cause; callers set the status before
 * calling this.
 */
private void broadcastError (final String _filename, final String _playlistId)
   {
   final Intent intent = new Intent ();
   intent.setAction (BROADCAST_ERROR);
   intent.addCategory (Intent.CATEGORY_DEFAULT);
   intent.putExtra (EXTRA_STATUS, status.name());
   if (_filename != null)
      intent.putExtra (EXTRA_FILENAME, _filename);
   if (_playlistId != null)
      intent.putExtra (EXTRA_PLAYLIST_ID, _playlistId);
   broadcaster.sendBroadcast (intent);
   }


static Playlist getCurrentPlaylist ()
   {
 	  	return currentPlaylist;
   }


static boolean isExpanding (final ContextWrapper _contextWrapper)
   {
   return readStatus (_contextWrapper) == PlaylistStatus.EXPANDING;
   }


/**
 * Reads only the stored status, so it reflects the last status written even after the service
 * instance is gone.
 */
static boolean isLoadingOrExpanding (final ContextWrapper _contextWrapper)
   {
   boolean loadingOrExpanding = false;
   final PlaylistStatus status = readStatus (_contextWrapper);
   if (status == PlaylistStatus.LOADING ||
       status == PlaylistStatus.EXPANDING)
      loadingOrExpanding = true;
   return loadingOrExpanding;
   }


static boolean isSavingOrExpanding (final ContextWrapper _contextWrapper)
   {
   boolean loadingOrExpanding = false;
   final PlaylistStatus status = readStatus (_contextWrapper);
   if (status == PlaylistStatus.SAVING ||
       status == PlaylistStatus.EXPANDING)
      loadingOrExpanding = true;
   return loadingOrExpanding;
   }


   @Override
	public void onCreate ()
		{
      super.onCreate ();
      broadcaster = LocalBroadcastManager.getInstance (this);
		}


   @Override
	public void onDestroy ()
		{
		// stop the load (except when saving)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      // Only an expand that is pending or in progress is cancelled.
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy ();
		}


   @Override
	protected void onHandleIntent (Intent _intent)
		{
      // Intents are handled one at a time on the worker thread, in queue order.
      if (_intent != null)
         {
			final String action = _intent.getAction();
		   if (ACTION_LOAD.equals(action))
		      {
		      // Set before the filename is checked, so even an empty filename briefly shows
		      // LOADING.
		      setStatus (PlaylistStatus.LOADING);
             final String filename = _intent.getStringExtra (EXTRA_FILENAME);
             long maxAgeMilliSecs = _intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
             if (filename == null || "".equals(filename))
             {
            	 	setStatus (PlaylistStatus.ERROR_LOADING);
               broadcastError (filename, null);
             }
             else
             {
                 Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
    				// if the load or an expand was cancelled, broadcast an error instead
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
    				{
    				 setStatus (PlaylistStatus.CANCELLED_LOADING);
    					broadcastError (filename, null);
    				}
    				else
    				{
                    if (playlist != null)
                    {
                        // if the playlist was loaded without an error
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers that call
                            // getCurrentPlaylist get this playlist.
                            setCurrentPlaylist(playlist);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                    else // if there was an error loading the playlist
                    {
                       final Intent intent = new Intent ();
                       intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                       intent.addCategory (Intent.CATEGORY_DEFAULT);
                       // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                       intent.putExtra (EXTRA_STATUS, status.name());
                       intent.putExtra (EXTRA_FILENAME, filename);
                       broadcaster.sendBroadcast (intent);
                    }
    				}
            }// end else !filename.equals("")
		    }
		   else if (ACTION_SAVE.equals(action))
		      {
		      // savePlaylist then replaces this with SAVED or ERROR_SAVING.
		      setStatus (PlaylistStatus.SAVING);
		      final Playlist playlist = getCurrentPlaylist();
			   final String filename = _intent.getStringExtra (EXTRA_FILENAME);
		      savePlaylist (playlist, filename);
		      }
	      else if (ACTION_EXPAND.equals(action))
	         {
		      setStatus (PlaylistStatus.EXPANDING);
		      final Playlist playlist = getCurrentPlaylist();
				String filename = "";
				 final String currentPlaylistId;
			      Playlist newPlaylist = null;
		      if (playlist != null)
		      {
					currentPlaylistId = playlist.id;
	            // The default of 0 is not a valid resource id, and getStringArray throws for it,
	            // so callers must supply all four ids.
	            final int filesResId = _intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = _intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
	            final int descriptionsResId = _intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = _intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
				   filename = _intent.getStringExtra(EXTRA_FILENAME);
				   boolean saveAfterExpanding = false;
	            // A null filename also passes this test; savePlaylist then reports ERROR_SAVING.
	            if (!"".equals(filename) &&
	                     _intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false))
	            	saveAfterExpanding = true;
   				// Checked before any resource work, so a cancel that arrived earlier returns
   				// without building anything.
   				if (cancelled)
   				{
   				 setStatus (PlaylistStatus.CANCELLED_EXPANDING);
   					broadcastError (null, playlist.id);
   					return;
   				}
		         else if (playlist != null)
		            {
		            Resources resources = getResources();
		            if (resources != null)
		               {
		               // The new playlist keeps the current id and key and copies format, source,
		               // description and options; only its tracks come from the four arrays.
		               expander = new Playlist.Builder (playlist.id, playlist.key);
		               if (expander != null)
		                  {
		                  final String[] files = resources.getStringArray (filesResId);
		                  final String[] titles = resources.getStringArray (titlesResId);
		                  final String[] descriptions = resources.getStringArray (descriptionsResId);
		                  final String[] trackTypes = resources.getStringArray (trackTypesResId);
		                  expander.format = playlist.format;
		                  expander.source = playlist.source;
		                  expander.description = playlist.description;
		                  expander.options = playlist.options;
		                  newPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
		                  }
		               }
		            }

		      // A cancelled expander counts as a cancel even if build() returned a playlist.
		      if (expander != null && expander.isCancelled())
		         {
                 setStatus (PlaylistStatus.CANCELLED_EXPANDING);
		         broadcastError (null, currentPlaylistId);
		         }
		      else if (newPlaylist != null)
		         {
                 setStatus (PlaylistStatus.EXPANDED);
		         // This receives the expanded playlist; currentPlaylist is replaced only
		         // below.
		         AudioService.onPlaylistExpanded(newPlaylist);

		         if (newPlaylist != null)
		            {
		            final Intent intent = new Intent ();
		            intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
		            intent.addCategory (Intent.CATEGORY_DEFAULT);
		            // Replaced before the broadcast, for the same reason as after a load.
		            setCurrentPlaylist(newPlaylist);
		            intent.putExtra (EXTRA_PLAYLIST_ID, newPlaylist.id);
		            broadcaster.sendBroadcast (intent);
		            }
	            // Saving after the broadcast overwrites EXPANDED with SAVING and then SAVED or
	            // ERROR_SAVING.
	            if (saveAfterExpanding)
               savePlaylist(newPlaylist, filename);
		         }
		      else // unable to expand playlist
		         {
                 setStatus (PlaylistStatus.ERROR_EXPANDING);
		         broadcastError (null, currentPlaylistId);
		         }
	         }
		      else // null playlist
		         {
              // Without a loaded playlist there is nothing to expand, so the error broadcast
              // carries neither a filename nor an id.
              setStatus (PlaylistStatus.ERROR_EXPANDING);
		         broadcastError (null, null);
		         }
	         }
		   else if (ACTION_CANCEL.equals(action))
	         {
		      // cancelling is handled in onStartCommand
	         }
         }
		}


   @Override
	public int onStartCommand (Intent _intent, int flags, int startId)
		{
      if (_intent != null)
      {
			final String action = _intent.getAction();
		    // A cancel must act here: onHandleIntent runs intents one by one, so a queued cancel
		    // would reach it only after the running work finished.
		    if (ACTION_CANCEL.equals (action))
		    {
		    	cancelled = true;
		    	if (loader != null)
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		      if (expander != null)
		         expander.cancel();
		        // The cancel intent is still passed to super below, so it is queued and later
		        // reaches the empty cancel branch of onHandleIntent.
		        stopSelf ();
		    }
		}
  	return super.onStartCommand(_intent, flags, startId);
		}

}
