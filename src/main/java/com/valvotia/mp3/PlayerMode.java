package com.valvotia.mp3;

/** How a remote track is played: streamed while it plays, or downloaded to the cache first. */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
