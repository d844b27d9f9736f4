/*
 * Runs as an Android service that keeps a cache of downloaded audio files, tracking each URL's
 * state in an AudioCacheMap that is persisted under a string key and can be switched between keys.
 * The work itself happens in other services started by intent. FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read a map, and AudioCacheUpdater records a
 * finished download in a map that is no longer current. Each reports back through local broadcasts
 * caught by the four inner receivers. Maps travel through the static registry by name, so a save
 * registers its map before its intent goes out. Every item change is stamped and re-broadcast
 * locally, and pending downloads are counted to hold the foreground notification until the last
 * one ends, when unsaved changes are written out.
 */
package com.valvotia.mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valvotia.mp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActionLoader {
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Shared registry from key to map, created lazily by putCache. It is static, so a map
     * registered here outlives this service instance and is reachable by its key from any code in
     * the process.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Key of the map held in cache. The empty string means no key has been chosen yet, which
     * switchTo treats as the first switch and handles by keeping the current entries rather than
     * saving them.
     */
    private String currentKey = "";
    /**
     * Key whose load waits for a save to finish. Each saver outcome loads it when it is non-empty
     * and then clears it, and loadCache clears it when it starts that same load itself.
     */
    private String pendingKey = "";

    /**
     * Stamped by cacheListener on every item change and by the loader receiver after a load or
     * merge; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves hasChanged true and the next check saves again.
     */
    private long lastSaveTime;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSaving drops a second request for the same name,
     * and only saver broadcasts whose name matches it are acted on.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in flight, or empty. loadCache skips a repeat for the same name, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when they match it.
     */
    private String loadingFile;
    /**
     * URLs handed to FileDownloader and not yet finished. It is null rather than empty when none
     * remain, because every removal drops the set once it empties.
     */
    private Set<String> downloadingKeys;
    private ActionLoader.Listener statusListener;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of download starts still awaiting an end broadcast. Each end that belongs here
     * decrements it; at zero it is clamped, unsaved changes are written and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    static int getDefaultCapacity() { return DEFAULT_CAPACITY; }

    /**
     * Counts the download before startForeground so the count and the notification stay paired.
     * The progress updates reuse the same notification id, so repeated calls replace one
     * notification rather than add more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers cache under key, or removes the registration when cache is null; a null or empty
     * key is ignored. Example: putCache("a", m) makes getCache("a") return m, and putCache("a",
     * null) makes it return null again.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map was registered, or when nothing is
     * registered under key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null)
            return caches.get(key);
        return null;
    }

    /**
     * Reads a flag persisted in the private preferences file under "notfound_" plus the key. It
     * survives restarts, and this class has no call that clears it.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean r = false;
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
                r = preferences.getBoolean("notfound_" + key, false);
        }
        return r;
    }

    /**
     * Marks a key as gone. apply writes to disk in the background, but a read made right after
     * already sees the value in memory.
     */
    private static void setNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under fn before starting AudioCacheSaver, whose intent carries only the
     * name, and records fn as savingFile. A request for a name already being saved is dropped
     * until a saver broadcast clears savingFile. On API 26 and up, startForegroundService obliges
     * the saver to call startForeground soon after it starts.
     */
    private void startSaving(String fn, AudioCacheMap cache) {
        if (fn != null && fn.length() > 0 && cache != null) {
            if (!fn.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(fn, cache);
                intent.putExtra("com.valvotia.mp3.extra.FILENAME", fn);
                savingFile = fn;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Forwards a map's delete result as a DELETED broadcast or, on failure, as an ERROR broadcast
     * carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Map used before any key is chosen. onCreate attaches its listener, and switchKey or the
     * loader receiver later replace it with the map for a key.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    /**
     * Attached as the listener of whichever map is current. Every state change then stamps the
     * change time, which later drives saves, and is relayed as a STATUS_CHANGE broadcast and to
     * statusListener when one is set.
     */
    private ActionLoader.Listener cacheListener = new ActionLoader.Listener() {
        @Override
        public void onStateChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (statusListener != null)
                statusListener.onStateChanged(key, state);
        }
    };

    /**
     * Sent when a download request finds the file already on disk, with the url and the path of
     * the existing file.
     */
    private void broadcastAlreadyInCache(String url, String dest) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.FROM_URI", url);
        intent.putExtra("com.valvotia.mp3.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String dest) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.FROM_URI", url);
        intent.putExtra("com.valvotia.mp3.extra.TO_PATH", dest);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.FROM_URI", url);
        intent.putExtra("com.valvotia.mp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so a receiver can turn it back with CacheState.valueOf.
     */
    final void broadcastStatusChange(String key, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.STATUS", state.name());
        intent.putExtra("com.valvotia.mp3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message: FILE is sent as an empty string, unlike broadcastErrorMessage,
     * which names the key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valvotia.mp3.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These setters forward to the current map, whose listener then reports the change. After
     * onDestroy has cleared the cache they do nothing.
     */
    public final void setItemState(String url, CacheState state) {
        if (cache != null)
            cache.setState(url, state);
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cache != null)
            cache.setFlag(url, flag);
    }

    public final void setProgressState(String url, int progress, CacheState state) {
        if (cache != null)
            cache.setProgressState(url, progress, state);
    }

    public final void setProgress2(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    /**
     * Builds the template once on the "audio_cache" channel created in onCreate. Later calls reuse
     * and mutate the same builder, so text and progress set for one update remain until they are
     * overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Empty string when no map exists, as after onDestroy.
     */
    public final String getCachePath() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * False when the set is null, which stands for no pending downloads.
     */
    final boolean isDownloading(String key) {
        return downloadingKeys != null && key != null && downloadingKeys.contains(key);
    }

    /**
     * Creates the set lazily. Adding a URL twice leaves one entry, and adding does not touch
     * activeDownloads.
     */
    private void addDownloading(String key) {
        if (downloadingKeys == null)
            downloadingKeys = new ArraySet<>();
        downloadingKeys.add(key);
    }

    public final boolean isSaved(String key) {
        if (cache != null)
            return cache.isSaved(key);
        return false;
    }

    public final boolean hasItem(String url) {
        if (cache != null)
            return cache.contains(url);
        return false;
    }

    public final boolean downloadSimple(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true for a url already being downloaded without doing anything else. Every call that
     * starts a download raises activeDownloads and shows the notification; the receivers lower
     * the count when a download ends and leave the foreground state at zero.
     */
    public final boolean download(String url, boolean overwrite, boolean play, PendingIntent intent) {
        // This check runs before the url is validated. isDownloading is false for null, so a null
        // url falls through to the validation below and returns false.
        if (isDownloading(url))
            return true;
        if (cache != null && url != null && url.length() > 0) {
            // Without overwrite, a saved item whose file still exists is marked READY and reported
            // as already in cache instead of fetched again. If the saved file is gone from disk,
            // the code falls through to a fresh download.
            if (!overwrite && cache.isSaved(url)) {
                String path = cache.getFilePath(url);
                if (new File(path).exists()) {
                    cache.setState(url, CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
                // audio file not found, download again
            }
            // When downloads are not allowed the method returns false without touching the item.
            if (CacheSettings.isDownloadAllowed()) {
                // The notification and its count come first, so the service is in the foreground
                // before FileDownloader starts.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setState(url, CacheState.QUEUED);
                // The cache directory may not exist yet. mkdirs returns false when it already
                // exists, and that result is ignored.
                new File(cache.getDirectory()).mkdirs();
                // The item records the partial path while the download runs, but the downloader is
                // given the final file path as its destination.
                String path = cache.getPartialPath(url);
                cache.setPath(url, path);
                Intent intent1 = new Intent(this, FileDownloader.class);
                intent1.putExtra("com.valvotia.mp3.extra.FROM_URI", url);
                intent1.putExtra("com.valvotia.mp3.extra.TO_PATH", cache.getFilePath(url));
                intent1.putExtra("com.valvotia.mp3.extra.ACCEPT_HEADER", "audio/*");
                intent1.putExtra("com.valvotia.mp3.extra.AUTOPLAY", play);
                // Tags the request with the key current now. The receiver compares this tag with
                // currentKey when the reply arrives to tell whether the download still belongs to
                // the current map.
                intent1.putExtra("com.valvotia.mp3.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent1.putExtra("com.valvotia.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null)
                    intent1.putExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT", intent);
                // The downloader always gets false here, whatever this method's overwrite argument
                // was. That argument only decides whether an existing copy is reused above.
                intent1.putExtra("com.valvotia.mp3.extra.OVERWRITE", false);
                ArrayList<String> errorMessages = new ArrayList<>();
                errorMessages.add("text/html");
                intent1.putStringArrayListExtra("com.valvotia.mp3.extra.UNACCEPTABLE_MIME_TYPES", errorMessages);
                startService(intent1);
                // Recorded after startService, so the next call for the same url returns early at
                // the top.
                addDownloading(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item in QUEUED or DOWNLOADING state is cancelled. The outcome comes back as a
     * CANCELLED broadcast, which the receiver turns into the CANCELLED state and a lower download
     * count.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheState state = cache.getState(url);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.valvotia.mp3.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.valvotia.mp3.extra.FROM_URI", url);
                intent.putExtra("com.valvotia.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.valvotia.mp3.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a saved item with a non-empty path is found, even though the file is
     * deleted later by a background task. It also returns true for a saved item with an empty
     * path, where nothing is done. It returns false for an invalid key, when downloads are
     * disallowed, or when the item is not saved.
     */
    public final boolean deleteCached(final String key) {
        boolean r = false;
        if (cache != null && key != null && key.length() > 0) {
            if (CacheSettings.isDownloadAllowed()) {
                if (cache.isSaved(key)) {
                    final String path = cache.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The delete result arrives later. Only on success are the flag
                            // cleared and the item put back to READY, so a failed delete leaves
                            // the item as it was and sends an error message.
                            new FileDeleteTask(new FileDeleteTask.Listener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        cache.setFlag(key, false);
                                        cache.setState(key, CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        }
                        else {
                            // The file is already gone, so the item is reset directly and no
                            // DELETED broadcast is sent.
                            cache.setFlag(key, false);
                            cache.setState(key, CacheState.READY);
                        }
                    }
                    r = true;
                }
                else
                    return false; // not in cache - no delete necessary
            }
            else
                return false; // downloads not allowed - delete disabled
        }
        else
            return false; // invalid key or no cache available for deletion
        return r;
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.valvotia.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvotia.mp3.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for fn unless a load for that same name is in flight. If fn was the
     * waiting key, pendingKey is cleared so the saver receiver does not load it a second time.
     */
    final void loadCache(String fn) {
        if (fn != null && fn.length() > 0) {
            if (!fn.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.valvotia.mp3.extra.FILENAME", fn);
                loadingFile = fn;
                startService(intent);
                if (fn.equals(pendingKey))
                    pendingKey = "";
            }
        }
    }

    /**
     * Saves the current map under currentKey only when a state change is newer than the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long currentTime = System.currentTimeMillis();
            startSaving(currentKey, cache);
        }
    }

    private void saveCache(String fn) {
        startSaving(fn, cache);
    }

    /**
     * Registers the current map under its key again before saving, so the registry holds it even
     * if that entry was replaced or removed.
     */
    private void saveCurrentCache() {
        putCache(currentKey, cache);
        saveCache(currentKey);
    }

    /**
     * Example: a change at time 2000 after a save completed at 1500 gives true. A save completing
     * at 2500 makes it false until the next change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * With no map registered under key, a fresh empty map (or, when load is set, the current map)
     * is published and loading starts in the
     * background; the loader's LOADED reply calls back here with load=true. If a different map is
     * registered under key by then, the entries gathered meanwhile are merged into it before it
     * becomes current.
     */
    private void switchKey(String key, boolean load) {
        AudioCacheMap map = getCache(key);
        if (map == null) {
            // Example: with currentKey empty and two items already downloaded, switchTo("a")
            // arrives here with load true. Those two items stay in the map now registered under
            // "a" while its file loads, instead of being replaced by an empty map.
            if (!load || cache == null) {
                cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
                cache.cacheListener = cacheListener;
            }
            putCache(key, cache);
            loadCache(key);
        }
        else {
            // Reattaches both listeners on every switch, so changes to the incoming map are
            // stamped and broadcast by this service.
            map.deleteListener = deleteListener;
            map.cacheListener = cacheListener;
            // The merge runs only during a load and only when the registered map is a different
            // object, which avoids merging a map into itself.
            if (load && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }
        // currentKey changes on every path, including before the load has finished.
        currentKey = key;
    }

    /**
     * key must be non-null, and an empty key is ignored. After the first switch, any later switch
     * saves the current map under its old key and then starts the new key from its registered map
     * or an empty one. With no current map, it goes straight to switchKey without saving.
     */
    public final void switchTo(String key) {
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentKey))
                    return;
                if (currentKey == null || currentKey.length() <= 0) {
                    switchKey(key, true);
                    return;
                }
                else
                    saveCurrentCache();
            }
            switchKey(key, false);
        }
    }

    /**
     * Asks the loader to read key's file in merge mode. It is skipped for the current key and for
     * keys already marked not found in preferences, so a file known to be gone is not requested
     * again.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0 && !isNotFound(this, key)) {
            if (!key.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.valvotia.mp3.extra.FILENAME", key);
                intent.putExtra("com.valvotia.mp3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With no current map, the result of CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Partial-file path, the one download records on the item while fetching, as opposed to
     * getFilePath, which gives the finished file.
     */
    public final String getTempPath(String key) {
        if (cache != null)
            return cache.getPartialPath(key);
        return "";
    }

    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" has to match the one used by getNotificationBuilder.
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel (API 26+)
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Register the channel with the system.  You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so the listener set
        // next is not attached to the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cache.cacheListener = cacheListener;

        // Each receiver is created and registered once. These null checks pair with onDestroy,
        // which unregisters the receivers and nulls them.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valvotia.mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valvotia.mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valvotia.mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valvotia.mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valvotia.mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valvotia.mp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valvotia.mp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valvotia.mp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaving for any name goes ahead.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.valvotia.mp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valvotia.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.valvotia.mp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valvotia.mp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.valvotia.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valvotia.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valvotia.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action. Actions that match no branch are
        // ignored.
        String action = intent.getAction();
        if (action.equals("com.valvotia.mp3.AudioCache.action.START")) {

        }
        else if (action.equals("com.valvotia.mp3.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentKey. If both are empty, startSaving
            // ignores the request.
            String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
            if (fn == null || fn.length() == 0)
                if (currentKey != null && currentKey.length() > 0)
                    fn = currentKey;
            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // completed save.
            if (intent.getBooleanExtra("com.valvotia.mp3.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged())
                    saveCache(fn);
            }
            else
                saveCache(fn);
        }
        else if (action.equals("com.valvotia.mp3.AudioCache.action.LOAD_CACHE")) {
            String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
            if (fn == null || fn.length() == 0)
                if (currentKey != null && currentKey.length() > 0)
                    fn = currentKey;
            // Same fallback as for saving; loadCache ignores a null or empty name.
            loadCache(fn);
        }
        else if (action.equals("com.valvotia.mp3.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.valvotia.mp3.AudioCache.action.DOWNLOAD")) {
            // The reply intent may be absent, and download then adds no AUTOPLAY_INTENT extra.
            download(intent.getStringExtra("com.valvotia.mp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.valvotia.mp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.valvotia.mp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.valvotia.mp3.AudioCache.action.DELETE")) {
            // The boolean result is dropped. Callers learn the outcome from the DELETED or ERROR
            // broadcasts when the file was on disk.
            deleteCached(intent.getStringExtra("com.valvotia.mp3.extra.FROM_URI"));
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and savingFile is cleared before the final save, so that save
        // is not dropped as a duplicate and its replies are not handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Writes the map under currentKey if any state changed since the last completed save.
        // startSaving registers the map in the static registry first, so it stays reachable after
        // cache is cleared below.
        saveIfChanged();
        if (cache != null) {
            // Detaches the listeners, because the map may outlive this service in the registry and
            // would otherwise keep calling back into it.
            cache.cacheListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Turns FileDownloader broadcasts into map states. A reply is handled when its cache-file tag
     * equals currentKey or when the current map already has the url; anything else belongs to a
     * map that is no longer loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fn = intent.getStringExtra("com.valvotia.mp3.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested under key "a" that finishes after switchTo("b")
            // arrives with fn "a". isCurrent is then false, and the reply is handled only if map
            // "b" also holds the url.
            boolean isCurrent = fn != null && fn.equals(currentKey);
            if ("com.valvotia.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // A DOWNLOADING report for a url the current map does not know is ignored
                    // entirely.
                    if (!isCurrent)
                        if (!cache.contains(url))
                            return;
                    String path = intent.getStringExtra("com.valvotia.mp3.extra.TO_PATH");
                    cache.setState(url, CacheState.DOWNLOADING);
                    // Re-adds the url so a download reported here is tracked, without changing the
                    // count.
                    addDownloading(url);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.valvotia.mp3.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.valvotia.mp3.extra.FROM_URI", url);
                    broadcast.putExtra("com.valvotia.mp3.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // This starts a new if chain, so an action handled above is also tested against the
            // actions below and matches none of them.
            if ("com.valvotia.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.contains(url)) {
                        String path = intent.getStringExtra("com.valvotia.mp3.extra.TO_PATH");
                        // Sets the flag before the state. deleteCached clears the same flag when
                        // it removes the file.
                        cache.setFlag(url, true);
                        cache.setState(url, CacheState.DOWNLOADED);
                        // The reply intent is sent only when AUTOPLAY was requested; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.valvotia.mp3.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the url is removed from the set below, because
                        // isDownloading would be false afterwards.
                        boolean isActive = isCurrent || isDownloading(url);
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(url);
                            if (downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        broadcastDownloaded(url, path);
                        // Only a current-key reply or a tracked url lowers the count, so a stray
                        // report does not take the foreground notification down while other
                        // downloads run. The count is clamped at zero.
                        if (isActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String dest = intent.getStringExtra("com.valvotia.mp3.extra.TO_PATH");
                        // All three values are needed to address the other map. The full reply
                        // extras are copied so the updater also gets AUTOPLAY and the reply
                        // intent.
                        if (fn != null && !fn.isEmpty() && url != null && !url.isEmpty() &&
                                dest != null && !dest.isEmpty()) {
                            Context appContext = getApplicationContext();
                            Intent intent2 = new Intent("com.valvotia.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    appContext, AudioCacheUpdater.class);
                            if (intent != null)
                                intent2.putExtras(intent.getExtras());
                            if (cache.contains(url)) // autoplay already sent above
                                intent2.removeExtra("com.valvotia.mp3.extra.AUTOPLAY");
                            intent2.putExtra("com.valvotia.mp3.extra.AUDIO_CACHE_FILENAME", fn);
                            intent2.putExtra("com.valvotia.mp3.extra.KEY", url);
                            intent2.putExtra("com.valvotia.mp3.extra.PATH", dest);
                            // Updater broadcasts with the SAVED, CANCELLED and ERROR actions are
                            // caught by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            }
            else if ("com.valvotia.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.contains(url)) {
                        // Byte counts arrive as longs and are cast to int for the progress bar.
                        // Example: 512 of 1024 bytes shows the bar half full.
                        long progress = intent.getLongExtra("com.valvotia.mp3.extra.PROGRESS_BYTES", 0);
                        long maxProgress = intent.getLongExtra("com.valvotia.mp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.valvotia.mp3.extra.TO_PATH");
                        String text = "";
                        // Shows only the file name: the part after the last '/' or, when there is
                        // none, the last '\\'. Example: "/x/y/song.mp3" becomes "song.mp3", and a
                        // path without separators is shown whole.
                        if (path != null) {
                            text = path;
                            int i = text.lastIndexOf('/');
                            if (i < 0)
                                i = text.lastIndexOf('\\');
                            if (i >= 0)
                                text = text.substring(i + 1);
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) maxProgress, (int) progress, false);
                        Notification notification = builder.build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.valvotia.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.contains(url)) {
                        // The item is marked CANCELLED whenever it is known here, but the count
                        // drops only for a tracked url or a current-key reply.
                        cache.setState(url, CacheState.CANCELLED);
                        if (isCurrent || isDownloading(url)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(url);
                                if (downloadingKeys.isEmpty())
                                    downloadingKeys = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.valvotia.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.contains(url)) {
                        // A message from the downloader is forwarded with the url. Without one, a
                        // bare ERROR is sent.
                        cache.setState(url, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.valvotia.mp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(url, errorMessage);
                        else
                            broadcastError();
                        if (isCurrent || isDownloading(url)) {
                            if (downloadingKeys != null) {
                                downloadingKeys.remove(url);
                                if (downloadingKeys.isEmpty())
                                    downloadingKeys = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies only for the save named in savingFile; replies for other names are ignored.
     * Each outcome clears savingFile so a new save may start, and then starts the load waiting in
     * pendingKey.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
                if (fn != null && fn.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, which makes hasChanged false
                    // until the next state change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fn);
                    savingFile = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.valvotia.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
                if (fn != null && fn.equals(savingFile)) {
                    broadcastCancelled(fn);
                    savingFile = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.valvotia.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
                if (fn != null && fn.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        loadCache(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }

        final void broadcastSaved(String key) {
            Intent intent = new Intent();
            intent.setAction("com.valvotia.mp3.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valvotia.mp3.extra.FILENAME", key);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles loader replies in two modes chosen by the MERGE_AND_DELETE extra. A plain load makes
     * the loaded map current; a merge folds the current entries into another key's map, makes that
     * map current and removes the other key's file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
                if (fn != null && fn.length() > 0) {
                    if (intent.getBooleanExtra("com.valvotia.mp3.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (fn.length() > 0) {
                            if (!fn.equals(currentKey)) {
                                // Nothing happens when no map is registered under fn. merged then
                                // stays false and no LOADED broadcast is sent.
                                AudioCacheMap map = AudioCacheService.getCache(fn);
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.cacheListener = cacheListener;
                                    // After the merge, the other map becomes current and is
                                    // registered under currentKey, so the merged result is what
                                    // gets saved under the current key.
                                    if (map != cache && cache != null)
                                        map.mergeFrom(cache);
                                    cache = map;
                                    putCache(currentKey, cache);
                                    // getFileStreamPath resolves fn inside the app's private files
                                    // directory. The delete result is ignored.
                                    File file = getFileStreamPath(fn);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.Listener() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // Marks fn not found and drops its registration, so
                                    // mergeAndDelete skips it from now on and getCache(fn) returns
                                    // null.
                                    setNotFound(AudioCacheService.this, fn);
                                    if (fn.length() > 0 && caches != null)
                                        caches.remove(fn);
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the merged map count as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    }
                    else {
                        // A plain load is applied only if fn is still the current key. A load for
                        // a key switched away from is dropped, and loadingFile is left as it was.
                        if (fn.equals(currentKey)) {
                            // switchKey with load set merges the entries gathered while loading
                            // into the map registered under fn. loadingFile is cleared only
                            // afterwards, so if switchKey starts a load for fn again, loadCache
                            // skips it.
                            switchKey(fn, true);
                            if (fn.equals(pendingKey))
                                pendingKey = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.valvotia.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
                // A cancel counts only for the load in flight.
                if (fn != null && fn.equals(loadingFile)) {
                    broadcastCancelled(fn);
                    loadingFile = "";
                }
            }
            else if ("com.valvotia.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
                // In merge mode a missing file is recorded in preferences so mergeAndDelete skips
                // that key afterwards. Otherwise an ERROR is sent, but only for the load in
                // flight.
                if (intent.getBooleanExtra("com.valvotia.mp3.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, fn);
                }
                else {
                    if (fn != null && fn.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.valvotia.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.valvotia.mp3.extra.FILENAME");
                // Errors during a merge are not reported.
                if (!intent.getBooleanExtra("com.valvotia.mp3.extra.MERGE_AND_DELETE", false)) {
                    if (fn != null && fn.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads recorded in another key's map, with
     * the url in the KEY extra. The reply intent is sent only if AUTOPLAY survived; the DOWNLOADED
     * handler removes it when the current map already fired the reply intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvotia.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.valvotia.mp3.extra.PATH");
                    if (intent.getBooleanExtra("com.valvotia.mp3.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvotia.mp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Example: a download tagged "a" finishes after a switch to "b", which lacks
                    // the url. The DOWNLOADED handler skips its bookkeeping, so the url is still
                    // tracked and this reply lowers the count; otherwise only the DOWNLOADED
                    // broadcast is sent.
                    boolean isActive = isDownloading(url);
                    if (isActive) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(url);
                            if (downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(url, path);
                }
            }
            else if ("com.valvotia.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Cancel and error replies only release the tracking and the count; no
                    // broadcast is sent for them.
                    boolean isActive = isDownloading(url);
                    if (isActive) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(url);
                            if (downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valvotia.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.valvotia.mp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    boolean isActive = isDownloading(url);
                    if (isActive) {
                        if (downloadingKeys != null) {
                            downloadingKeys.remove(url);
                            if (downloadingKeys.isEmpty())
                                downloadingKeys = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
