package com.valvotia.mp3;

/**
 * The values of a SHOUTcast v1 /7.html status page. Screens compare with {@link #empty()} by
 * identity to tell "nothing to show" apart from a real reply.
 */
public class LookupResult {
    private static final LookupResult EMPTY = new LookupResult("");

    /** streamstatus: 1 while a source feeds the stream; screens only test it against 0. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    LookupResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** Never null: screens call length() on it without a check. */
    public String getSongTitle() {
        return songTitle;
    }

    public static LookupResult empty() {
        return EMPTY;
    }
}
