package com.galribex.azanaudiomp3;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track URL. Each entry keeps the track's status, whether its
 * file is cached, the file's name and the playback progress. Files live in the "audio" folder of
 * the application's external cache directory.
 *
 * <p>
 * AudioCacheService changes a map on the main thread while AudioCacheSaver and AudioCacheUpdater
 * write it on their worker threads, so every access to the entries is synchronized.
 * </p>
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /**
         * Told when the map deleted the file it dropped for key; result is false when the file
         * could not be deleted.
         */
        void onDelete(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry for key; an empty item when there is none.
     */
    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return get(key).status;
    }

    /**
     * True when the entry for key has a cached file. Whether the file still exists is not checked.
     */
    public synchronized boolean containsFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            entry(key).status = status;
        }

        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean value) {
        entry(key).cached = value;
    }

    public synchronized void setProgress(String key, int value) {
        entry(key).progress = value;
    }

    /**
     * Gives key's entry the file at path, which must lie in the cache directory, and marks it not
     * cached until its download completes. A different file the entry had before is deleted, and
     * the delete listener is told the result.
     */
    public void setPath(final String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = entry(key);
            oldPath = item.fileName != null && item.fileName.length() > 0 ? getFilePath(key) : null;
            item.fileName = new File(path).getName();
            item.cached = false;
        }

        if (oldPath != null && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(key, oldPath, result);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Full path of the file of key's entry, or "" when the entry has no file. Callers pass either a
     * URL key or an entry's stored file name, so a key without an entry is taken as a file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(ConnectivityCheck.context.getExternalCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in the cache directory that no earlier download of key used: the file name taken
     * from the URL, prefixed with the current time.
     */
    public String newTempPath(String key) {
        String name = System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Takes in the entries of other. An entry of other replaces this map's entry for the same key,
     * except that an entry without a file keeps the file this map has for the key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        synchronized (other) {
            incoming = new HashMap<>(other.items);
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem theirs = e.getValue();
                CacheItem mine = items.get(e.getKey());
                CacheItem merged = new CacheItem();
                merged.status = theirs.status;
                merged.progress = theirs.progress;
                if (mine != null && (theirs.fileName == null || theirs.fileName.length() == 0)) {
                    merged.cached = mine.cached;
                    merged.fileName = mine.fileName;
                } else {
                    merged.cached = theirs.cached;
                    merged.fileName = theirs.fileName;
                }
                items.put(e.getKey(), merged);
            }
        }
    }

    /**
     * Writes the entries to the app's private file filename, replacing it.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads the entries written by save into this map.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public synchronized void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = entry(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
