package com.valvotia.mp3;

/**
 * What a playlist manager last did with its playlist. The managers keep it in their
 * SharedPreferences and send it in the STATUS extra by name, so a renamed constant makes earlier
 * stored values unreadable.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
