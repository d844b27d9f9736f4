package com.valvotia.mp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, because screens keep the track whose info is being
 * fetched across a restart and hand a track to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, as the types array names it ("asset", "file", "remote", "live",
     * "m3u"). An M3U entry is a list of remote tracks that the playlist manager fetches when it
     * expands the playlist, so no built playlist holds one.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, LIVE, M3U;

        /** A live stream has no end and no file, so it can be neither downloaded nor a ringtone. */
        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    /** Shown after the title in the now-playing text, when a tag lookup fills them in. */
    public String artist;
    public String album;
    public String year;
    /** Never null. */
    public TrackType source;

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An asset is opened with getAssets().openFd, under the playlist's folder when it has one. */
    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** Only a remote file can go to the download cache: assets and files are local already. */
    public boolean isDownloadable() {
        return source == TrackType.REMOTE;
    }

    /** Tracks on the network; the share and now-playing texts append their URI. */
    public boolean isRemote() {
        return source == TrackType.REMOTE || source == TrackType.LIVE;
    }

    /** The same track: a copy loaded from the saved playlist matches the one the service plays. */
    public boolean matches(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /** Compared where there is no current track: every real track has a URI, this one none. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
