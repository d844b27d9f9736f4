package com.valvotia.mp3;

/**
 * One entry of an AudioCacheMap. The map hands out copies, so a reader on another thread never
 * sees an item change under it.
 */
public class CacheItem {
    /**
     * NONE to ERROR follow the download; PLAYING to STOPPED mirror the player on the screens'
     * rows. States are saved and broadcast by name.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean saved;
    /** The file's name in the cache folder; AudioCacheService.getFilePath accepts it as a key. */
    public String fileName = "";
    public String path = "";
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        saved = other.saved;
        fileName = other.fileName;
        path = other.path;
        progress = other.progress;
    }

    /**
     * Stands for a track the cache doesn't hold, so callers need no null check.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
