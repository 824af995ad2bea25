package com.galribex.azanaudiomp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. A bundled track's url is a file name relative to the playlist's
 * folder; a remote track's url is an http or https address.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in the Audio75084_track_types array by the strings "asset", "remote"
     * and "stream".
     */
    public enum TrackType {
        // A file bundled in the app's assets
        ASSET("asset"),
        // A file on a server, which can be streamed or downloaded
        REMOTE("remote"),
        // A live stream from a server: it has no end and cannot be downloaded
        LIVE_STREAM("stream");

        private final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type a track types array string names, or null when it names none.
         */
        public static TrackType fromTypeName(String typeName) {
            for (TrackType trackType : values()) {
                if (trackType.typeName.equals(typeName)) {
                    return trackType;
                }
            }
            return null;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String year;
    public String artist;
    public TrackType trackType;

    public AudioItem() {
    }

    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        year = in.readString();
        artist = in.readString();
        String typeName = in.readString();
        trackType = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /**
     * An item with no url, so it matches no track.
     */
    public static AudioItem none() {
        return new AudioItem();
    }

    public boolean isRemote() {
        if (url == null) {
            return false;
        }
        String lowerUrl = url.toLowerCase(Locale.US);
        return lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded; a live stream never ends, so it cannot.
     */
    public boolean isDownloadable() {
        return isRemote() && trackType != null && !trackType.isLiveStream();
    }

    /**
     * The form in which two urls of one track are compared (callers also ignore case): surrounding
     * blanks, a "#fragment" and a trailing "/" are dropped.
     * Example: " http://host/a.mp3#t=10 " and "http://host/a.mp3" give "http://host/a.mp3".
     */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        int fragment = normalized.indexOf('#');
        if (fragment >= 0) {
            normalized = normalized.substring(0, fragment);
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both name the same track: equal items, or urls that match after normalizeUrl,
     * ignoring case. A null item is the same only as another null.
     */
    public static boolean isSame(AudioItem item1, AudioItem item2) {
        if (item1 == item2) {
            return true;
        }
        if (item1 == null || item2 == null) {
            return false;
        }
        if (item1.equals(item2)) {
            return true;
        }
        return item1.url != null && item2.url != null
                && normalizeUrl(item1.url).equalsIgnoreCase(normalizeUrl(item2.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectsEquality.equal(url, other.url)
                && ObjectsEquality.equal(title, other.title)
                && ObjectsEquality.equal(description, other.description)
                && ObjectsEquality.equal(album, other.album)
                && ObjectsEquality.equal(year, other.year)
                && ObjectsEquality.equal(artist, other.artist)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, album, year, artist, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(artist);
        dest.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
