/*
 * Drives one playlist screen on top of two bound services: onStart binds the playback and cache
 * services and registers four local receivers, and onStop undoes all of that. onCreate either
 * builds a fixed playlist from resource arrays or asks the playlist manager to load or expand one.
 * That result arrives as a broadcast that swaps the playlist and hands it to the playback service.
 * Playback broadcasts update the seek bar, times, title and buttons only while the service plays a
 * matching playlist. Row context menus start track-info lookups, downloads, shares and a
 * permission chain for setting sounds. Shuffle and repeat modes persist in preferences.
 */
package com.valvotia.mp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows one playlist with music controls. It binds to AudioService for playback and
 * listens for local broadcasts from that service, from SetRingtoneService and from
 * Audio455085_PlaylistManager. A fixed playlist is built straight from resource arrays. An
 * expandable one is loaded, expanded and saved as "Audio455085_playlist.json" by the playlist
 * manager service.
 */
public class Audio455085 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener {
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Resource id of the app name, looked up once in onCreate, where -1 means not yet looked up.
	 * Share texts fall back to "listening to" plus this name when no track text is found.
	 */
	int fallbackNameId = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio455085_activity_title);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog builds each one and
	 * onPrepareDialog fills it, and preparing the progress dialog is what starts a track-info
	 * lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Named preferences file holding the shuffle and repeat mode names. The playback state and
	 * track keys below are written by saveScrollPosition to the activity's own getPreferences file
	 * instead, not to this one.
	 */
	private static final String PREFS_NAME = "com.valvotia.mp3.AudioActivity";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String PLAYBACK_STATE_PREFERENCE = "playerState";
	private static final String PLAYBACK_TRACK_PREFERENCE = "currentTrack";

	/**
	 * One toast is reused by showToast, so a new message replaces the text of the toast already
	 * made instead of creating another.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Color for active controls and for the title and time texts. applyThemeColors replaces this
	 * starting value with the toolbar theme's text color or with a color passed in.
	 */
	private int defaultColor = 0xdfffffff;
	/**
	 * Dimmer color for inactive shuffle and repeat indicators, derived from defaultColor by
	 * ThemeUtils.getInactiveColor when the toolbar theme resolves.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Set as soon as bindService is called for the playback service, before the connection
	 * arrives, so onStart does not bind twice. onStop unbinds when either this flag or
	 * serviceBound is set, which also undoes a bind still pending.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Inflated once by onCreateDialog for the track-info dialog. prepareTrackInfoDialog fills it
	 * and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Each of these five flags is only ever set here, to true, so none of them hides a menu entry
	 * by itself. The ringtone entry still also needs a phone.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	/**
	 * True when the track arrays call for the playlist manager to build the list. It decides
	 * whether the refresh menu item exists, whether onStop saves and whether onRestart reloads,
	 * and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Last text put in the title view, kept even when the view is missing. It is compared with the
	 * no-track string to decide whether a new now-playing text may replace it, and it survives
	 * recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerMode playbackType = PlayerMode.STREAM;
	/**
	 * Phase of the blink: true while the current time is hidden.
	 */
	private boolean currentTimeHidden = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread. handleLookupResult and onPrepareDialog post their dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio455085_activity_title);

		// The music controls are inflated from a stub. NO_ID leaves the inflated root with its own
		// layout id rather than giving it a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stopped = stub.inflate();
			if (stopped == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that content changes do not alter its size. The
		// list stays empty until refreshList attaches an adapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackNameId == -1) {
			fallbackNameId = AppUtils.getAppNameId(this);
		}

		// Set when a track-info lookup was running at save time. With it set, or with the
		// track-info dialog showing, the playlist load below passes a maximum age of 0 instead of
		// one day.
		boolean newBadTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key here matches one written in onSaveInstanceState. A missing key yields null,
			// false or the given default.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				newBadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title text is put back at once, so the controls show it before the service
			// connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack is a row index to play, or -1 when absent. It is used once, either when
		// the service connects or when refreshList runs with the service bound.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When the playlist manager is not already loading or expanding, the playlist is set up
		// here. An expandable list is loaded from the saved file, accepting one up to 86400000 ms
		// old (24 × 60 × 60 × 1000, one day), unless a track-info dialog or lookup was in
		// progress. Otherwise a fixed list is built straight from the four resource arrays.
		if (!Audio455085_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio455085_track_types, R.array.Audio455085_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !newBadTrackInfo
						? 86400000L : 0L);
			} else {
				// Uses the same key, type and id (the class name) that expandPlaylist gives its
				// template; the modes come from preferences.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio455085/playlist_8";
				Playlist.Builder resourceBuilder = builder
						.withTracks(this,
								R.array.Audio455085_track_files,
								R.array.Audio455085_track_titles,
								R.array.Audio455085_track_descriptions,
								R.array.Audio455085_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio455085_track_types, R.array.Audio455085_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio455085_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAd =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAd);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	private AudioService audioService;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs on the main thread once the playback service binds. It refreshes the controls, then
		// reconciles playlists. If the service already holds a non-empty playlist matching this
		// one, the activity adopts the service's instance, so both see one current index. If the
		// service holds nothing, it is given this playlist. If it holds a different playlist,
		// neither side changes.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the binder's serviceRef; the checks below allow it to come
			// back null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A paused service on this playlist restarts the blinking current time, matching what
			// the Paused broadcast does.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					(audioService.getPlaybackState()
							== AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// Share the same playlist instance with the service
				Playlist playlist1 = audioService.getPlaylist();
				if (playlist1 != null && playlist1.size() != 0) {
					if (playlist.isSameAs(playlist1)) {
						playlist = playlist1;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist1);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// The intent's autoplay row is played once the playlist is with the service, then
				// reset to -1 so a later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag drops; audioService keeps its last reference, which onDestroy clears.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once the cache service binds, it is first switched to the shared cache file and the
		// per-activity file is merged in. Only then is the cache sync started, which does no work
		// while audioCacheService is null.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			// Use the suffix of this class for the cache ID
			audioCacheService.mergeAndDelete("Audio455085_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// INVISIBLE rather than GONE keeps the time's space in the layout, so the controls do
			// not shift on each blink. Nothing happens before the time view has been looked up.
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	/**
	 * When the delayed load fires, the content ad is loaded again into the same layout that
	 * onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAd =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAd);
	}

	/**
	 * Brings the cache entries of this playlist in line with files on disk and with what the
	 * playback service is doing, on a background thread. owner must be set before execute.
	 * doInBackground returns whether any entry changed, so the list is redrawn at most once per
	 * run.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio455085 owner;

		@Override
		protected Object doInBackground(Object... params) {
			// Read once, so the whole pass uses one playlist and one service even if the activity
			// replaces them meanwhile.
			final Playlist playlist = owner.playlist;
			final AudioService audioService = owner.audioService;
			boolean updated = false;
			if (playlist != null && owner.audioCacheService != null) {
				// With caching off no file is checked, so every saved or downloaded entry below is
				// treated as missing.
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// isCurrentItem only matters when this playlist is the one playing, since both
					// tests that use it below also check isPlayingThisPlaylist.
					boolean isPlayingThisPlaylist =
							playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlayingThisPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// A cancel from startCacheSync or onStop stops the pass at the next track.
						// AsyncTask then skips onPostExecute, so a partial result never redraws
						// the list.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentItem);
						// Only tracks the cache service already knows are reconciled here; unknown
						// tracks are touched only by the play-state step below.
						if (owner.audioCacheService.hasItem(fromUri)) {
							CacheItem item = owner.audioCacheService.getItem(fromUri);
							// A saved entry whose file is gone, or which has no file name, loses
							// its saved flag.
							if (item.saved) {
								boolean fileExists = false;
								if (autoCache && owner.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
									File f =
											new File(owner.audioCacheService.getFilePath(item.fileName));
									if (f != null) {
										fileExists = f.exists();
									}
								}
								if (!fileExists) {
									owner.audioCacheService.setItemFlag(fromUri, false);
									updated = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded but unsaved entry becomes saved when its file
								// exists and falls back to NONE when it does not. Either way the
								// list counts as changed.
								boolean fileExists = false;
								if (autoCache && owner.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
									File f =
											new File(owner.audioCacheService.getFilePath(item.fileName));
									if (f != null) {
										fileExists = f.exists();
									}
								}
								if (fileExists) {
									owner.audioCacheService.setItemFlag(fromUri, true);
								} else {
									// No longer found in the cache
									owner.audioCacheService.setItemState(fromUri,
											CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// With auto-download on, queued tracks that are downloadable and not
							// live streams start downloading. A PLAYING or STREAMING entry that is
							// no longer the current track of the playlist being played becomes
							// STOPPED.
							CacheItem.CacheState state = item.state;
							if (autoDownload &&
									state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable()) {
									if (!audioItem.source.isLiveStream()) {
										owner.audioCacheService.downloadSimple(audioItem.uri);
									}
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!isPlayingThisPlaylist || !isCurrentItem) {
									// No longer playing the current item
									owner.audioCacheService.setItemState(fromUri,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// The current track of the playing playlist gets STREAMING or PLAYING from
						// the service, or PAUSED. A stopped service leaves its state as it is.
						if (isPlayingThisPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									owner.audioCacheService.setItemState(fromUri,
											CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setItemState(fromUri,
											CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (audioService.isPaused()) {
								owner.audioCacheService.setItemState(fromUri,
										CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a bound playback service only the file checks run, and no play state
					// is touched.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						if (owner.audioCacheService.hasItem(fromUri)) {
							CacheItem item = owner.audioCacheService.getItem(fromUri);
							if (item.saved) {
								boolean fileExists = false;
								if (autoCache && owner.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
									File f =
											new File(owner.audioCacheService.getFilePath(item.fileName));
									if (f != null) {
										fileExists = f.exists();
									}
								}
								if (!fileExists) {
									owner.audioCacheService.setItemFlag(fromUri, false);
									updated = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (autoCache && owner.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0) {
									File f =
											new File(owner.audioCacheService.getFilePath(item.fileName));
									if (f != null) {
										fileExists = f.exists();
									}
								}
								if (fileExists) {
									owner.audioCacheService.setItemFlag(fromUri, true);
								} else {
									// No longer found in the cache
									owner.audioCacheService.setItemState(fromUri,
											CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread. A run that changed nothing does not redraw.
			boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * A uri whose live-stream lookup is skipped: isNewBadHtml rejects it, so onPrepareDialog shows
	 * empty info at once. Being volatile, a write from any thread is seen by the next read. The
	 * value also survives recreation.
	 */
	volatile String lastBadHtml;

	private boolean configChanging;

	/**
	 * True while the track-info dialog should be showing; its OK and cancel handlers clear it. It
	 * survives recreation, and when set it makes onCreate load the playlist with a maximum age of
	 * 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner when it finds this set.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists set it.
	 */
	private boolean refreshNeeded;

	/**
	 * True for a non-null uri that differs from lastBadHtml. With lastBadHtml "a", the uri "b"
	 * gives true, "a" gives false and null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs this one. Playback
	 * broadcasts, prev, next and the controls all depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * At most one sync task is tracked: startCacheSync cancels the previous one, and onStop
	 * cancels it and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The refresh item exists only after onCreateOptionsMenu, which can run after a load or
	 * expansion has started. Without the item, the request is kept in progressPending.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the refresh item if it exists and always clears the stored request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Label for a RingtoneManager type, used in toasts. Any other type throws, and setAsSound only
	 * ever passes these three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Menu group and row of a sound request, held across the permission dialogs, the system
	 * settings screen and the permission result; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Last step of the sound permission chain. With storage write permission the sound is set at
	 * once. Otherwise the permission is requested with the menu group as request code, so
	 * onRequestPermissionsResult can tell which sound type to set. When a rationale is due, a
	 * dialog asks first.
	 */
	private void requestStorageAndSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Get the current permission state for writing to external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted, do we need to show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Both buttons reach this listener. Only OK requests the permission, with the
				// stored request code; any other answer drops the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio455085.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No rationale needed, request the permission
				ActivityCompat
						.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								requestCode);
			}
		} else {
			// A code other than the three sound groups sets nothing, and the pending request is
			// cleared in every case.
			switch (requestCode) {
				case MENUGROUP_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENUGROUP_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENUGROUP_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis. The receiver shows the list on PLAYLIST_LOADED and starts an expansion on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.valvotia.mp3.Audio455085.PlaylistManager.action.LOAD",
				null, this, Audio455085_PlaylistManager.class);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455085_playlist.json");
		// Load from saved state if a playlist was saved recently.
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Starts the playlist manager on building the list from the four resource arrays and saving it
	 * to the playlist file. A template with this activity's key, type, modes and id is handed over
	 * through setLastPlaylist before the service starts. The PLAYLIST_EXPANDED handler reads the
	 * result back through getLastPlaylist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.valvotia.mp3.Audio455085.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio455085_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio455085/playlist_8";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio455085_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio455085_track_files);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio455085_track_titles);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio455085_track_descriptions);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio455085_track_types);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455085_playlist.json");
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button argument. Back
	 * or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Show a dialog that displays the permission rationale
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * -1 means the text color is derived from the toolbar theme, and the current value is kept if
	 * that theme attribute does not resolve. Since -1 is also opaque white (0xFFFFFFFF), a white
	 * color passed in takes the theme path too.
	 */
	private void applyThemeColors(int defaultColor) {
		// Use the text color of the toolbar theme for the music controls and indicators.
		if (defaultColor == -1) {
			int toolbarPopupTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarPopupTheme != 0) {
				int popupTextColor = ThemeUtils.getTextColor(
						ThemeUtils.createThemedContext(this, toolbarPopupTheme));
				this.defaultColor = popupTextColor;
			}
		} else {
			this.defaultColor = defaultColor;
		}
		// tintColor starts as defaultColor and is dimmed only when the theme resolves. Play,
		// pause, prev, next and the texts use defaultColor. The shuffle and repeat indicators
		// start with tintColor until their update methods mark an active mode.
		tintColor = this.defaultColor;
		int toolbarPopupTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarPopupTheme != 0) {
			int tintColor = ThemeUtils.getInactiveColor(
					ThemeUtils.createThemedContext(this, toolbarPopupTheme), this.defaultColor);
			this.tintColor = tintColor;
		}
		ImageView imageView = (ImageView) findViewById
				(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById
				(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		imageView = (ImageView) findViewById
				(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById
				(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById
				(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById
				(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}
	}

	/**
	 * Offset and texts shown by the track-info dialog. setStreamTrackInfo or the tag callbacks
	 * fill them and prepareTrackInfoDialog reads them; all of them survive recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. While it is set it is saved, so a recreated activity
	 * knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; the progress dialog's cancel and onDestroy both cancel it.
	 */
	MetadataLoader pendingTask;

	/**
	 * Builds a stream's info text. A null result, or the object LookupResult.empty() returns
	 * (compared by reference), leaves only the title and description. Otherwise a song title goes
	 * under the item title after a blank line: "Radio One" and "Song" give "Radio One", two line
	 * breaks, then "Song". The shoutcast text then lists status, listener counts and bitrate, one
	 * per line.
	 */
	private void setStreamTrackInfo(AudioItem item, LookupResult result) {
		String shoutcast;
		if (result != null && result != LookupResult.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + newLine + newLine + result.getSongTitle()
					: item.title;
			StringBuilder s = new StringBuilder();
			// A non-zero status reads as online, zero as offline.
			s.append(getString(result.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline));
			s.append(newLine);
			s.append(getString(R.string.metadata_current_listeners,
					result.currentListeners,
					result.uniqueListeners));
			s.append(newLine);
			s.append(getString(R.string.metadata_peak_listeners,
					result.peakListeners));
			s.append(newLine);
			s.append(getString(R.string.metadata_max_listeners,
					result.maxListeners));
			s.append(newLine);
			s.append(getString(R.string.metadata_bitrate,
					result.bitrate));
			shoutcast = s.toString();
		} else {
			// Unable to get metadata
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Streams carry no artist, album or year here, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending lookup at once but posts the dialog work to the handler. The progress
	 * dialog is therefore removed and the info dialog shown only after the current call, such as
	 * onPrepareDialog, returns. The UI work always runs on the main thread.
	 */
	void handleLookupResult(final AudioItem item, final LookupResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							setStreamTrackInfo(item, result);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewBadHtml(item.uri);
						}
					});
		}
	}

	/**
	 * The tag callback (TrackInfoReadyCallback) and the fallback end a lookup through these three
	 * steps: the finished task is dropped, so the progress dialog's cancel no longer cancels it.
	 */
	void clearTrackInfo() {
		pendingTask = null;
	}

	/**
	 * New track-info text opens at its top.
	 */
	void setTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * The lookup is over, so no pending item is saved for a restore to look up again.
	 */
	void clearDialog() {
		pendingItem = null;
	}

	/**
	 * Moves the playlist's cursor to position, then goes on only if the adapter has an item there
	 * and the service is known. The whole playlist goes to the service with a play intent carrying
	 * the row index. The title view is forgotten, so the next title update looks it up again. If
	 * the service is not bound yet, it is bound with the same intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Exactly one of the two buttons shows: pause when playing is true and the service plays this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Only update the play/pause buttons if the playlist is the one currently playing.
		boolean isPlayingCurrentList = (playing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hands the playlist over through setLastPlaylist before asking the manager service to save it
	 * to the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.valvotia.mp3.Audio455085.PlaylistManager.action.SAVE",
				null, this, Audio455085_PlaylistManager.class);
		intent.putExtra("com.valvotia.mp3.PlaylistManager.extra.FILENAME", "Audio455085_playlist.json");
		Audio455085_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	// Required Android.ViewOnClickListener
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 without a playlist. Nothing happens before the service is bound.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
					int playerType = 0;
					intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", playerType);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service plays this playlist, the service steps the track. Otherwise only
			// this playlist's cursor moves and the list is redrawn, without playing anything.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Toggles between sequential and shuffle; any mode other than SEQUENTIAL counts as on.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	// Required PlaylistAdapter.OnRowClickListener
	@Override
	public void onRowClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Required PlaylistAdapter.OnRowContextMenuListener
	@Override
	public void onRowContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(MENUGROUP_DETAILS, index, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (showRingtoneOption && hasPhoneService()) {
					menu.add(MENUGROUP_RINGTONE, index, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (showNotificationOption) {
					menu.add(MENUGROUP_NOTIFICATION, index, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(MENUGROUP_ALARM, index, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(MENUGROUP_SHARE, index, Menu.NONE,
							R.string.audio_context_menu_share);
				}
				// Download entries, by the track's cache state; the groups match
				// onContextItemSelected.
				if (audioItem != null && audioItem.isDownloadable() &&
						!audioItem.source.isLiveStream()) {
					CacheItem cacheItem = audioCacheService != null ?
							audioCacheService.getItem(audioItem.uri) : null;
					CacheItem.CacheState state = cacheItem != null ? cacheItem.state :
							CacheItem.CacheState.NONE;
					// A saved or downloaded track offers deletion (group 19,
					// MENUGROUP_CACHE_DELETE), and a queued or downloading one offers cancellation
					// (13). Any other state, including a track the cache does not know, offers
					// download and play (11) and plain download (12).
					if ((cacheItem != null && cacheItem.saved) || state == CacheItem.CacheState.DOWNLOADED) {
						menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
					} else if (state == CacheItem.CacheState.QUEUED ||
							state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(11, index, Menu.NONE,
								R.string.audio_context_menu_download_and_play);
						menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
			}
		}
	}

	/**
	 * Context menu groups. The three sound groups also serve as runtime-permission request codes
	 * in requestStorageAndSetSound and onRequestPermissionsResult.
	 */
	final static int MENUGROUP_RINGTONE = 1;
	final static int MENUGROUP_NOTIFICATION = 2;
	final static int MENUGROUP_ALARM = 3;
	final static int MENUGROUP_SHARE = 4;
	final static int MENUGROUP_DETAILS = 6;
	final static int MENUGROUP_CACHE_PLAY = 11;
	final static int MENUGROUP_CACHE_DOWNLOAD = 12;
	final static int MENUGROUP_CACHE_CANCEL = 13;
	final static int MENUGROUP_PLAY = 14;
	final static int MENUGROUP_PLAY_TRACK = 15;
	final static int MENUGROUP_PAUSE = 16;
	final static int MENUGROUP_STOP = 17;
	final static int MENUGROUP_RESET_PROGRESS = 18;
	final static int MENUGROUP_CACHE_DELETE = 19;

	// For SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.valvotia.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.valvotia.mp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The item id is the row index set by onRowContextMenu and the group is the action. An id of
	 * -1 and unknown groups go to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Only records the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup for pendingItem.
			case MENUGROUP_DETAILS: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			// Sound entries first need the system write-settings grant (from Android M on), then
			// storage permission. Each step stores the group and row, so the chain can resume
			// after its dialog or result.
			case MENUGROUP_RINGTONE: {
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(MENUGROUP_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(MENUGROUP_RINGTONE, index);
					}
				}
				break;
			}
			case MENUGROUP_NOTIFICATION: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(MENUGROUP_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(MENUGROUP_NOTIFICATION, index);
					}
				}
				break;
			}
			case MENUGROUP_ALARM: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(MENUGROUP_ALARM, index);
					} else {
						requestWriteSettingsPermission(MENUGROUP_ALARM, index);
					}
				}
				break;
			}
			// Sends the row's now-playing text as plain text through ACTION_SEND. A missing
			// playlist or item shows a toast instead.
			case MENUGROUP_SHARE: {
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppUtils.getAppName(this, fallbackNameId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case MENUGROUP_CACHE_PLAY: {
				// Download the item and start playing it once the download is under way
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// The play intent carries the row, player type 0, the playlist id, the
						// manager prefix, the title when it is non-empty, and a PendingIntent that
						// reloads the playlist file. Each PendingIntent gets its own request code
						// from IdGenerator, and PendingIntents that differ in request code are
						// kept apart by the system.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.valvotia.mp3.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.valvotia.mp3.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_MANAGER_PREFIX",
								Audio455085_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.valvotia.mp3.extra.TITLE", title);
						}
						Intent loadIntent = Audio455085_PlaylistManager.createLoadIntent(this,
								"Audio455085_playlist.json");
						playIntent.putExtra("com.valvotia.mp3.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
								playIntent, PendingIntent.FLAG_IMMUTABLE);
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// with autoplay and the autoplay intent starts the cache service.
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", true);
								intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download without autoplay, through the bound service or a DOWNLOAD intent.
			case MENUGROUP_CACHE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.valvotia.mp3.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.valvotia.mp3.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadSimple(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case MENUGROUP_CACHE_CANCEL: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case MENUGROUP_PLAY:
			case MENUGROUP_PLAY_TRACK:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service plays.
			case MENUGROUP_PAUSE: {
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case MENUGROUP_STOP: {
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// On the current track of the playing playlist this seeks to 0 and zeroes the stored
			// progress. On any other row it only zeroes the stored progress, which needs the cache
			// service. The list redraws when either happened.
			case MENUGROUP_RESET_PROGRESS: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						// The item is playing: restart it from the beginning
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service or through a DELETE intent.
			case MENUGROUP_CACHE_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.valvotia.mp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.valvotia.mp3.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCached(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// Hands the loaded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service's playlist is the very one shown, its index is kept. A service playlist
		// that does not match the loaded one ends the handover. For a match, the loaded list takes
		// the service's index, unless that index is -1 or holds a track other than the service's
		// current one. Then the current track is searched by item, then by uri. Example: index 4
		// holds another track, the current track is found at 7, so the index becomes 7.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdenticalTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							position = loadedPlaylist.indexOf(audioItem);
							if (position == -1) {
								position = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(position)) {
						loadedPlaylist.setCurrentIndex(position);
					}
				}
				// The loaded list takes over the service's playback state before it is handed to
				// the service.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	// For PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's answers on the main thread. LOADED and EXPANDED replace the
		 * playlist, NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR with
		 * ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist, before the swap. It is false without a service
				// or when the service holds a different playlist, and true when the service holds
				// none or a matching one.
				boolean isPlayingPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingPlaylist = false;
				}
				// Modes are read before the swap, so if the preferences file is unavailable, the
				// old playlist's modes carry over to the loaded one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio455085_PlaylistManager.getLastPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// syncServicePlaylist returns early when the service's playlist does not match
					// the loaded one. Handing the list over again here means a service that played
					// the old playlist, or nothing, still gets the new instance.
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							(audioService.getPlaybackState()
									== AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio455085_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a playlist came back.
				stopRefreshSpinner();
			} else if (!"com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.valvotia.mp3.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A missing telephony manager counts as having phone service; otherwise any phone type but
	 * NONE does.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null || (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show each track's cache state, so every cache change redraws the list.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reconciles the cache states of this playlist's tracks off the main thread; a run still
	 * going is cancelled first, since the newer one reads the newer state.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// owner must be set before execute, since doInBackground reads every field through it.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * statusText is updated even when the title view is missing. The view is looked up lazily, and
	 * onStop and playTrack forget it so it is found again.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	// Required BroadcastReceiver callback
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Only process broadcasts if the playlist being played is the same
				return;
			}
			// STATE_CHANGED carries the state's enum name, and valueOf throws on a missing or
			// unknown name. Every handled state ends with a list redraw and a new cache sync, so
			// the row states follow playback.
			if ("com.valvotia.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.valvotia.mp3.extra.STATE");
				intent.getIntExtra("com.valvotia.mp3.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state;
				state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the seek bar and time, and blanks the title unless it already
					// shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.valvotia.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until refreshPlaybackUi has found the seek bar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.valvotia.mp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. While the service is stopped, a
				// non-empty text is replaced by an empty one, except when the title is unset or
				// shows the no-track string.
				String text = intent.getStringExtra("com.valvotia.mp3.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState()
									== AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (!"com.valvotia.mp3.broadcast.TRACK_CHANGED".equals(action)
					&& "com.valvotia.mp3.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered but needs no work here. An ERROR shows its message
				// as the title when one is present.
				String error = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Looks the seek bar up on each call and returns without one. When the service is not playing
	 * this playlist, the controls are reset to an idle, disabled state. Otherwise the seek bar
	 * range becomes the track duration and the title is filled if unset or showing no-track. A
	 * position or duration of -1 shows as 0:00, and a playing service starts the once-a-second
	 * position updater.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			if (titleView == null ||
					statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPosition = audioService.getPosition();
			String playingTime;
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				playingTime = TimeFormatter.format(seekPosition);
			} else {
				seekBar.setProgress(0);
				playingTime = "0:00";
			}
			setCurrentTime(playingTime);
			String duration;
			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				duration = TimeFormatter.format(totalTime);
			} else {
				duration = "0:00";
			}
			setTotalTime(duration);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		// The listener acts only on user drags. It seeks only while this playlist plays, but it
		// shows the dragged time whenever the service is bound.
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean touch) {
						if (touch) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Reposts itself every 1000 ms while the service plays, so it stops once playback does. It
	 * also stops once onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	// Properties
	private int autoPlayTrack = -1;
	/**
	 * The shown playlist. onServiceConnected may swap it for the service's instance, and the
	 * manager broadcasts replace it.
	 */
	private Playlist playlist;
	private boolean refreshPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Returns the attached adapter, or builds a new one for the current playlist without attaching
	 * it; refreshList does the attaching.
	 */
	private PlaylistAdapter getListAdapter() {
		if (recyclerView == null) {
			return null;
		}
		// Create the adapter if necessary
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (listAdapter == null) {
			listAdapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio455085);
		}
		return listAdapter;
	}

	/**
	 * Attaches an adapter, or gives the existing one the current playlist, and restores the
	 * scroll. Then, with a playlist and a bound service, it plays the requested autoplay row once.
	 * It plays only when the service is stopped, or paused on another playlist. Example: with the
	 * service paused on this playlist, playback is left alone, but the request is still dropped.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(getListAdapter());
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean isPlaying = audioService.isStopped() ||
					(audioService.isPaused()
							&& !isPlayingThisPlaylist);
			if (isPlaying) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!refreshPending) {
				return;
			}
			boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean isPlaying = audioService.isStopped() ||
					(audioService.isPaused()
							&& !isPlayingThisPlaylist);
			if (isPlaying) {
				playTrack(0);
			}
		}
		refreshPending = false;
	}

	/**
	 * Preferences win: a missing key gives OFF, so the playlist and service fallbacks apply only
	 * when no preferences object is returned. valueOf throws on a stored name that is not a mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE_PREFERENCE,
					Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(modeName);
		} else {
			return null;
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(SHUFFLE_MODE_PREFERENCE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(modeName);
		} else {
			return null;
		}
	}

	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * Uses the activity's own preferences file, not PREFS_NAME; a missing index scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
	 * playlist's playback state and index. commit writes synchronously. Nothing is stored before
	 * the layout manager exists.
	 */
	private void saveScrollPosition() {
		int scrollPosition = 0;
		if (layoutManager != null) {
			scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == -1) {
				scrollPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, scrollPosition);
					if (playlist != null) {
						editor.putString(PLAYBACK_STATE_PREFERENCE, playlist.playbackState.name());
						editor.putInt(PLAYBACK_TRACK_PREFERENCE, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private MenuItem refreshMenuItem;

	/**
	 * The refresh item is kept only when refreshNeeded is set, and a spinner requested before the
	 * menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item = menu.findItem(R.id.share);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Make these menu item sets look like groups with a checked item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any shuffle mode but SEQUENTIAL checks the "on" item.
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any mode not listed check the "off" item.
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items act only with a playlist. Shuffle items change the mode but leave handled
	 * false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			// Saves the scroll position before expanding, so refreshList can return to it when the
			// expanded list arrives.
			case R.id.refresh: {
				handled = true;
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// With a track in the service, the text is "listening to" its now-playing title, with
			// the uri added for a remote item. Otherwise it is built from the playlist's current
			// item. When both give nothing, it is "listening to" the app name. Example: a remote
			// track titled Song gives the formatted title, a space and its uri.
			case R.id.share: {
				handled = true;
				String text = "";
				if (audioService != null &&
						audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null &&
							title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppUtils.getAppName(this, fallbackNameId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the mode on this playlist, shuffling it when turned on. It also sets the mode on the
	 * service's playlist, which is shuffled too unless isSameContent matches it to this one, as
	 * after the two share an instance. The mode is persisted, and message is toasted only when
	 * non-empty, so the menu path passes null and stays quiet.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null ||
							!servicePlaylist.isSameContent(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told first, then the playlist, the indicator and the preferences. A null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps the current drawable and uses defaultColor. Sequential and any other mode
	 * reset the icon and use the dim tintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK gets the single-repeat icon and ALL_TRACKS the normal icon, both in defaultColor.
	 * OFF and any other mode get the normal icon in tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The dialog's scroll offset is read from its scroll view only while the dialog shows.
	 * Otherwise no offset is saved and onCreate restores 0. Every key here matches one that
	 * onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady",
				progressPending);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		state.putString("StatusText", statusText);
	}

	private void prepareTrackInfoDialog() {
		// Fills the track info dialog shown by showDialog().
		if (trackInfoView == null) {
			return;
		}
		View heading;
		View line;
		// Title
		TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
		// Each section below, with its heading and divider, shows only when its text is non-empty.
		// Only the title falls back to a fixed string.
		if (text != null) {
			text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));
		}
		// Artist
		heading = trackInfoView.findViewById(R.id.artist_heading);
		line = trackInfoView.findViewById(R.id.artist_line);
		text = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoArtist);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		// Album
		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		text = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoAlbum);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		// Year
		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		text = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoYear);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		// Shoutcast
		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoShoutcast);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
		// Description
		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		text = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoDescription);
				text.setVisibility(View.VISIBLE);
				// The saved scroll offset is applied in a post, after the text has been laid out,
				// and only the description branch does this.
				final ScrollView scroller =
						(ScrollView) trackInfoView.findViewById
								(R.id.scrollview);
				if (scroller != null) {
					scroller.post(new Runnable() {
						@Override
						public void run() {
							scroller.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Managed dialogs: this builds each dialog once, and onPrepareDialog refills it before every
	 * show. removeDialog discards it, so the next show builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// This is the message dialog that shows the info about a track
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate
						(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_PROGRESS:
				// Show checking progress to user
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the running lookup and forgets its item. With no task left, the
				// dialog simply closes.
				progress.setOnCancelListener(new DialogInterface
						.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Preparing the progress dialog starts the lookup for pendingItem. Every lookup path ends by
	 * posting handleLookupResult or running the tag callback or its fallback, which remove the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					prepareTrackInfoDialog();
				}
				break;
			case DIALOG_PROGRESS:
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream skips the network lookup when its uri equals lastBadHtml, and
					// handleLookupResult shows empty info at once.
					if (item.source.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							TrackInfoLoadTask shoutcastTask =
									new TrackInfoLoadTask(new Audio455085_TrackInfoLookupListener(this, item));
							pendingTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else {
							handleLookupResult(item, LookupResult.empty());
						}
						break;
					}
					pendingItem = item;
					InfoCallback listener = new TrackInfoReadyCallback(this, item);
					// Asset tracks are opened from the app's assets under the playlist folder:
					// folder "songs" and uri "a.mp3" give "songs/a.mp3", and an empty or null
					// folder uses the uri alone. A failure to open clears the lookup and posts the
					// empty-info runnable.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						pendingTask = assetTask;
						try {
							// Retrieve asset info for this item
							String fromUri = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							String mediaUri = folderName != null && !"".equals(folderName)
									? folderName + "/" + fromUri : fromUri;
							AssetFileDescriptor assetFd = getAssets().openFd(mediaUri);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio455085_EmptyTrackInfoRunnable(this, item));
							}
						}
						break;
					}
					// Any other item is read from its uri by ArtworkLoadTask, which reports to the
					// same callback.
					ArtworkLoadTask metadataTask = new ArtworkLoadTask(listener);
					pendingTask = metadataTask;
					metadataTask.execute(new String[]{item.uri});
				} else {
					// No pending item means nothing to look up, so the progress dialog is closed and
					// the user told. Posted because this runs while the dialog is being prepared.
					if (handler != null) {
						handler.post(new Audio455085_TrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Puts artist, album and year in brackets after the title, each only if non-empty, then the
	 * uri for a remote item, all inside the "listening to" string. Example: title "Song", artist
	 * "A" and year "1999" give "Song (A, 1999)". Without a title the uri stands alone, and a null
	 * item gives the string around an empty track.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String track = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				track = item.title;
				boolean hasArtist =
						item.artist != null && item.artist.length() > 0;
				boolean hasAlbum =
						item.album != null && item.album.length() > 0;
				boolean hasYear =
						item.year != null && item.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String fullTitle = track + " (";
					if (hasArtist) {
						fullTitle = fullTitle + item.artist;
						if (hasAlbum) {
							fullTitle = fullTitle + ", " + item.album;
						}
						if (hasYear) {
							fullTitle = fullTitle + ", " + item.year;
						}
					} else {
						if (hasAlbum) {
							fullTitle = fullTitle + item.album;
							if (hasYear) {
								fullTitle = fullTitle + ", " + item.year;
							}
						} else {
							if (hasYear) {
								fullTitle = fullTitle + item.year;
							}
						}
					}
					fullTitle = fullTitle + ")";
					track = fullTitle;
				}
				if (item.isRemote()) {
					if (track.length() > 0) {
						track = track + " ";
					}
					track = track + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				track = item.uri;
			}
		}
		return getString(R.string.listening_to, track);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service with a START intent unless it is bound or a bind is pending, then
	 * binds the cache service. Each receiver is registered only if onStop cleared it. The controls
	 * are refreshed last and show idle until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !bindRequested) {
			int playerType = 0;
			bindRequested = true;
			Intent intent = new Intent(
					"com.valvotia.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valvotia.mp3.extra.PLAYER_TYPE",
					playerType);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// cacheServiceBound takes bindService's result, so onStop unbinds whenever binding was
			// accepted, even before the connection arrives.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter();
			receiverFilter
					.addAction("com.valvotia.mp3.broadcast.STATE_CHANGED");
			receiverFilter
					.addAction("com.valvotia.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter
					.addAction("com.valvotia.mp3.broadcast.POSITION_CHANGED");
			receiverFilter
					.addAction("com.valvotia.mp3.broadcast.TRACK_CHANGED");
			receiverFilter
					.addAction("com.valvotia.mp3.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction(
					"com.valvotia.mp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction(
					"com.valvotia.mp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction(
					"com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_LOADED");
			// If a playlist could not be loaded, this triggers the expansion.
			playlistFilter.addAction(
					"com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.valvotia.mp3.Audio455085.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver
						(playlistManagerReceiver, playlistFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
		}

		// Update the details of the currently playing track
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and the playback index each time the screen leaves the front.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status expands again, SAVED
	 * reloads a file up to one day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) {
			return;
		}
		AdHelper.refresh();
		PlaylistStatus playlistStatus =
				Audio455085_PlaylistManager.getStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
	 * sync, unbinds both services, unregisters the four receivers and forgets the views, so
	 * onStart can redo each step.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio455085_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// Unbind from the service.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver
					(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Make sure these are updated in onStart
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Clean up the AsyncTask
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkHandler.stop();
		super.onDestroy();
	}

	/**
	 * A swatch of -1 leaves the controls' background alone. The text color goes to
	 * applyThemeColors, where -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout section = (LinearLayout)
					findViewById(R.id.music_controls);
			if (section != null) {
				section.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	int rotation = -1;

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * The timer is stopped only once the time view is known, and the time is made visible so it
	 * does not stay hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write-settings screen opened in
		// requestWriteSettingsPermission. If writing is now allowed, the chain moves on to the
		// storage step with the stored group and row; if not, the request is dropped.
		if (requestCode == 50) {
			boolean canSetRingtone = canWriteSettings();
			if (canSetRingtone) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Request codes are the sound menu groups, and a grant sets the sound for the stored row.
		// An empty result array, as for a cancelled request, or a denial sets nothing. The pending
		// request is cleared for every code.
		switch (requestCode) {
			case MENUGROUP_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, set the ringtone
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENUGROUP_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, set the notification sound
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENUGROUP_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted, set the alarm sound
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before Android M there is no such grant, so this is always true; from M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the request, then asks the user before opening the system write-settings screen for
	 * this package. Its result returns to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.valvotia.mp3"));
								// See onActivityResult
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks in order: mounted external storage, a playlist, an item at a valid position, not a
	 * live stream, and a phone for ringtones. Each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType ==
							RingtoneManager.TYPE_RINGTONE) {
						// A ringtone cannot be set on devices without phone service
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.valvotia.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.valvotia.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
}
