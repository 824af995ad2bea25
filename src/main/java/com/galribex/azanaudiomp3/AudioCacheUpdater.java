package com.galribex.azanaudiomp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after AudioCacheService had moved to another cache file: the
 * track is marked downloaded in the map of the file the download was started under (the
 * registered map, else the file's contents, else a new map), and that map is written to its file.
 * AudioCacheService starts it with startForegroundService, so every start puts it in the
 * foreground with a notification.
 *
 * <p>
 * The reply is a local broadcast SAVED, CANCELLED or ERROR carrying the extras of the request (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 * </p>
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 7002;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the service is destroyed before a queued update has been written.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID, android.R.drawable.stat_sys_download_done);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.galribex.azanaudiomp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        final String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.galribex.azanaudiomp3.extra.KEY");
        final String path = intent.getStringExtra("com.galribex.azanaudiomp3.extra.PATH");

        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A file never saved starts out empty.
                }
            }

            if (cancelled) {
                broadcast("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }

            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            broadcast("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    private void broadcast(String action, Intent source) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(source.getExtras());
        broadcastManager.sendBroadcast(intent);
    }
}
