package com.valvotia.mp3;

/**
 * The app's fixed cache configuration: downloads are allowed, downloaded files are kept, and
 * tracks queued for download are fetched on their own.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
