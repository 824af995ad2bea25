package com.galribex.azanaudiomp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file written by AudioCacheSaver into a new AudioCacheMap on a worker thread and
 * registers the map with AudioCacheService under the file's name.
 *
 * <p>
 * The reply is a local broadcast LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the extras
 * of the request (FILENAME and, when given, MERGE_AND_DELETE).
 * </p>
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the service is destroyed while a file is being read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }

        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.load(this, filename);
        } catch (FileNotFoundException e) {
            broadcast("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }

        // A map read after a cancel is dropped.
        if (cancelled) {
            broadcast("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.CANCELLED", intent);
            return;
        }

        // Registered before LOADED is sent: the service's receiver takes the map from the registry.
        AudioCacheService.putCacheMap(filename, map);
        broadcast("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.LOADED", intent);
    }

    private void broadcast(String action, Intent source) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source.getExtras() != null) {
            intent.putExtras(source.getExtras());
        }
        broadcastManager.sendBroadcast(intent);
    }
}
