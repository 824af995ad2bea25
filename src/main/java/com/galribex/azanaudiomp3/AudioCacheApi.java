package com.galribex.azanaudiomp3;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Every key is a track URL.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean downloadFile(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean containsFile(String fromUri);

    void setFlag(String fromUri, boolean value);

    void setProgress(String fromUri, int value);

    void setStatus(String fromUri, CacheItem.Status status);

    String getFilePath(String fromUri);
}
