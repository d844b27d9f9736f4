package com.valvotia.mp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset, file or URL. A tag the media lacks stays null, and the screens hide its
 * row.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the four tags from a retriever that already has its data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
