/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a local broadcast and as a PlaylistStatus. Every status change
 * goes through setStatus, which keeps the status in a field and also commits it to shared
 * preferences, so the static getStatus and is... helpers can read it from any ContextWrapper. A
 * successful load or expansion becomes the static currentPlaylist, which EXPAND builds on and SAVE
 * writes out, so both need a playlist loaded earlier or set through setCurrentPlaylist.
 * AudioService is told of each loaded or expanded playlist directly, before the matching
 * broadcast. CANCEL is acted on in onStartCommand, so it can mark the loader, the builder and the
 * cancelled flag while a request is still running.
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
 * Helper class to load, expand, cancel and save playlists on behalf of {@link AudioService}.
 */
public class Audio455079_PlaylistManager extends IntentService {
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later instance's
	 * EXPAND or SAVE request and for getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy mark these as cancelled on the main thread
	 * while onHandleIntent uses them on the worker thread; this field also holds the saver that
	 * savePlaylist creates.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * The status set last in this instance; broadcastError and PLAYLIST_NOT_LOADED send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a service instance.
	 * <p>
	 * At run time, use
	 * {@link android.content.Context#startService(android.content.Intent)} to launch it.
	 */
	public Audio455079_PlaylistManager() {
		super(Audio455079_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String playlistId) {
		final Intent intent = new Intent(
				"com.valvotia.mp3.Audio455079.PlaylistManager.action.LOAD",
				null,
				context,
				Audio455079_PlaylistManager.class);
		intent.putExtra(
				"com.valvotia.mp3.PlaylistManager.extra.FILENAME",
				playlistId);
		intent.putExtra(
				"com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null after cancellation, failure or staleness, and each of these cases except
	 * cancellation leaves a matching status; on cancellation the status stays LOADING and
	 * onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistId, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load itself takes is not counted in the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistId);

				if (loader.isCancelled()) return null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: now 10,000, stored timestamp 4,000 and max age 5,000 give an age of
				// 6,000, which is STALE; a timestamp later than now gives a negative age, which is
				// also stale.
				final long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
			} catch (final FileNotFoundException ffex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to tell a missing file apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that setStatus last committed, from any instance, and returns UNKNOWN when
	 * none is stored; the stored string must be a PlaylistStatus name because valueOf converts it.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.valvotia.mp3.Audio455079.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String statusStr = prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}

	/**
	 * Matches the start of every action and broadcast name here and, without its trailing dot, the
	 * preferences file name.
	 */
	public static String getPrefix() {
		return "com.valvotia.mp3.Audio455079.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio455079_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty id or an IOException all end in ERROR_SAVING and an error
	 * broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistId) {
		boolean error = true;
		if (playlist != null && playlistId != null && !"".equals(playlistId)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared loader field, so a CANCEL can mark it, while onDestroy leaves it
			// alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) return;

			try {
				loader.save(this, playlistId);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistId);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistId, null);
		}
	}

	private void setStatus(final PlaylistStatus value) {
		status = value;
		persistStatus("STATUS", value);
	}

	private void broadcastSaved(final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.valvotia.mp3.Audio455079.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.valvotia.mp3.Audio455079.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The second argument goes out under the PLAYLIST_ID extra: EXPAND passes the playlist id
	 * there, while LOAD and SAVE pass null and send only FILENAME.
	 */
	private void broadcastError(final String playlistId, final String playlistTitle) {
		final Intent intent = new Intent();
		intent.setAction("com.valvotia.mp3.Audio455079.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());

		if (playlistId != null)
			intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistId);

		
		if (playlistTitle != null)
			intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistTitle);


		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because the service has no usable Context
		// until it is attached, before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel if only partially loaded and not interrupting SAVING on shutdown
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The builder is cancelled whenever it is still pending or running, with no exception for
		// saving.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so LOAD, EXPAND
	 * and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.valvotia.mp3.Audio455079.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistId = intent.getStringExtra(
						"com.valvotia.mp3.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day, 86,400,000 ms; createLoadIntent always
				// sends 0, which turns the limit off.
				long maxAgeMillis = intent.getLongExtra(
						"com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (playlistId == null || "".equals(playlistId)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistId, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistId, maxAgeMillis);
				// Cancellation takes precedence: even a playlist that did load is dropped, and
				// CANCELLED_LOADING is reported instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistId, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valvotia.mp3.Audio455079.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcast.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistId);
							broadcast.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.valvotia.mp3.Audio455079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why no playlist was loaded.
						broadcast.putExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
			} else if ("com.valvotia.mp3.Audio455079.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist data = currentPlaylist;
				if (data == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = data.id;

				// The four array resources are read as parallel lists of files, titles,
				// descriptions and track types, which addTracks combines.
				int filesResId = intent.getIntExtra(
						"com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID",
						0);

				int titlesResId = intent.getIntExtra(
						"com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID",
						0);

				int descriptionsResId = intent.getIntExtra(
						"com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);

				int trackTypesResId = intent.getIntExtra(
						"com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);

				String filename = intent.getStringExtra(
						"com.valvotia.mp3.PlaylistManager.extra.FILENAME");

				
				Playlist result = null;
				// An empty FILENAME turns off saving after the expansion, even when
				// SAVE_AFTER_EXPANDING is true.
				final boolean saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, data.id);
					return;
				} else if (data != null) {
					Resources res = getResources();
					if (res != null) {
						// Uses the current playlist's id and key and copies its title,
						// description, author and artwork, so the expanded playlist keeps its
						// identity and gains the tracks.
						expander = new Playlist.Builder(data.id, data.key);

						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							final Playlist.Builder builder = expander;
							builder.title = data.title;
							builder.description = data.description;
							builder.author = data.author;
							builder.artwork = data.artwork;

							result = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A CANCEL that arrived while addTracks or build ran leaves the builder cancelled,
				// and that outcome replaces any built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valvotia.mp3.Audio455079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = result;
							broadcast.putExtra("com.valvotia.mp3.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the PLAYLIST_EXPANDED broadcast, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.valvotia.mp3.Audio455079.PlaylistManager.action.SAVE".equals(action)) {
				// Saves currentPlaylist as it stands, whether it came from LOAD, from EXPAND or
				// from setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME"));
			} else if ("com.valvotia.mp3.Audio455079.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, even while onHandleIntent is busy with an
	 * earlier one, so a cancel takes effect in the middle of a request; super still queues the
	 * intent for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.valvotia.mp3.Audio455079.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
