package com.valvotia.mp3;

/**
 * Marks a component that keeps cache items and reports their changes through a Listener.
 */
public interface ActionLoader {
    interface Listener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
