package com.galribex.azanaudiomp3;

/**
 * One entry of the audio cache: what is known about a track URL.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True when the file named by fileName holds the whole track.
     */
    public boolean cached;

    /**
     * Name of the track's file inside the cache directory; null or empty when it has none.
     */
    public String fileName;

    public Status status = Status.NONE;

    /**
     * Stored playback progress of the track.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
