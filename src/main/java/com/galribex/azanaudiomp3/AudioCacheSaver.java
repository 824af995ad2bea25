package com.galribex.azanaudiomp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that file, on a
 * worker thread. AudioCacheService starts it with startForegroundService, so every start puts it
 * in the foreground with a notification.
 *
 * <p>
 * The reply is a local broadcast SAVED, CANCELLED or ERROR carrying the request's FILENAME.
 * </p>
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 7001;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the service is destroyed before a queued save has been written.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, NOTIFICATION_ID, android.R.drawable.ic_menu_save);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each startForegroundService must be answered with startForeground, even when the service is
     * already running. The notification uses the channel that AudioCacheService, which starts these
     * services, has created.
     */
    static void startInForeground(Service service, int notificationId, int icon) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(icon)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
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
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if (cancelled) {
            broadcast("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.CANCELLED", filename);
        } else if (map == null) {
            // Nothing is registered under that name (or there is no name).
            broadcast("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.ERROR", filename);
        } else {
            try {
                map.save(this, filename);
                broadcast("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.SAVED", filename);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.ERROR", filename);
            }
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
