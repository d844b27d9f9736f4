package com.valvotia.mp3;

/**
 * Receives the tags read by {@link AssetMetadataTask} or {@link ArtworkLoadTask}, on the main
 * thread.
 */
public interface InfoCallback {
    /** @param info null when the media could not be read, so the screen shows the item alone */
    void onTrackInfo(TrackInfo info);
}
