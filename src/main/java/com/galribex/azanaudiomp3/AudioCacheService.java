package com.galribex.azanaudiomp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Delegates each AudioCacheApi query and setter to cacheMap and falls back to empty or false
 * results when cacheMap is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Source URIs whose download is in flight. Created lazily by addPendingDownload and set back
     * to null whenever a receiver empties it, so every reader must test for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to each AudioCacheMap this service creates or adopts; it turns a delete result into a
     * DELETED broadcast, or into an ERROR broadcast carrying the key and a localized message with
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in source order, so deleteListener is already set here while
     * statusBroadcaster, declared below, is still null; onCreate attaches the status listener
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached as statusListener to each map this service uses. Each status change is published
     * three ways: as a pending-change stamp, as a STATUS_CHANGE local broadcast carrying the enum
     * name and the key, and to externalListener when one is set.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping here makes hasPendingChanges true until a SAVED result received later, so
            // any status change, even QUEUED, makes the next saveIfChanged write the map.
            lastChangeTime = System.currentTimeMillis();
            //Broadcast status to local listener
            final Intent intent = new Intent();
            intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galribex.azanaudiomp3.extra.STATUS", status.name());
            intent.putExtra("com.galribex.azanaudiomp3.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);
            //Ext listener
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * File name the current map is saved and loaded under; empty until setCurrentFile runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it, saveIfChanged writes to it, and each download is
     * tagged with it so its result can be matched back to the current map.
     */
    String currentFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads still holding the foreground notification; each receiver that
     * ends one counts down and clamps at zero.
     */
    private int activeDownloads;

    /**
     * Wall-clock times in milliseconds of the last status change or load and of the last confirmed
     * save; both start at zero.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name a saver run is in flight for, or empty when none is. startSaver skips a second run for
     * the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name a loader run is in flight for, or empty; startLoader refuses the same name again until
     * a result for it clears this field.
     */
    private String loadingFileName;
    /**
     * A file name to load once the running save ends; the saver receiver starts its loader on
     * SAVED, CANCELLED or ERROR, and startLoader clears it when it loads that name itself.
     */
    private String queuedFileName = "";

    private AudioCacheApi.StatusListener externalListener;

    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Process-wide registry shared with the saver and loader, which receive only a file name and
     * look the map up here. Being static, it outlives any one service instance. ConcurrentHashMap
     * rejects null keys and values, which is why putCacheMap removes the entry for a null map
     * instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast and receiver registration in this service goes through this in-process
        // manager, so none of these events leave the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The connectivity checks in startDownload and deleteFile rely on this application
        // context, so it is set before either can run.
        ConnectivityCheck.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 on; the id audio_cache must match the
        // one getNotificationBuilder passes to its builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create notification channel on Android Oreo
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights, vibration or lockscreen content keeps the
            // download progress notification unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the static AudioCacheMap.EMPTY instance with a map of its own, so
        // entries never land in that shared static object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Done here rather than at the field because statusBroadcaster did not exist yet when
        // cacheMap was built.
        cacheMap.statusListener = statusBroadcaster;

        IntentFilter intentFilter;
        // Each receiver is registered at most once per instance; onDestroy unregisters it and
        // nulls the field, keeping the two in step.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.galribex.azanaudiomp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.azanaudiomp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh instance has no save running, so the in-flight name starts empty.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service exists,
     * SAVE_CACHE and LOAD_CACHE use FILENAME or fall back to currentFileName, and DOWNLOAD and
     * DELETE take the source URI from FROM_URI. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.galribex.azanaudiomp3.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.galribex.azanaudiomp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
            // With neither an extra nor a current name, filename stays null or empty and the save
            // is dropped inside startSaver.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED makes the save conditional: it runs only when a change has been
            // stamped after the last confirmed save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.galribex.azanaudiomp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // An empty name, or one already loading, makes startLoader return without doing
            // anything.
            startLoader(filename);
        } else if (action.equals("com.galribex.azanaudiomp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.galribex.azanaudiomp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY_INTENT");
            // autoplay and its PendingIntent are passed through to the downloader; OVERWRITE only
            // controls whether an existing cached file ends the request early.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.galribex.azanaudiomp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // With START_NOT_STICKY the system does not restart a killed service with a null intent,
        // so each intent handled here comes from a real start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder holding this instance and call the AudioCacheApi methods on
        // it directly.
        return new AudioServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Receivers are unregistered first, then pending changes are saved while cacheMap is still
     * set, because startSaver returns early on a null map. Both listeners are detached before the
     * field is dropped, since the map may still sit in cacheMaps for the saver, and later changes
     * on it then no longer reach this destroyed service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Writes the current map under currentFileName when a change is newer than the last save; with
     * no current name startSaver drops the request.
     */
    private void saveIfChanged() {

        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }

    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheSaver as a foreground service for one file. The map is registered in
     * cacheMaps under that name first, because only the name travels in the intent. Example:
     * saving a while a is in flight is ignored, but saving b replaces savingFileName with b, so a
     * later SAVED for a no longer matches and the saver receiver ignores it.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename == null || filename.length() == 0
                || map == null || filename.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map); //pass map to saver reference

        //put filename extra
        intent.putExtra("com.galribex.azanaudiomp3.extra.FILENAME", filename);
        // Set before the service starts, so a repeat request for the same name is already rejected
        // by the guard above.
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader as a plain started service for one file name, guarded by
     * loadingFileName the same way the saver is. No map is passed here; when LOADED arrives for
     * the current file, setCurrentFile picks up whatever map is registered under the name.
     */
    final void startLoader(String filename) {

        if (filename == null || filename.length() == 0 || filename.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        // Loading the queued name directly satisfies the queue, so it is cleared to avoid a second
        // load after the next save.
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Registers a map under a file name or, for a null map, unregisters it; null or empty names
     * are ignored. The registry is created on first use, so a lookup before any put finds nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Makes filename the current file. With no registered map it starts over with a fresh empty
     * map, registers it and starts the loader for that name; the previous map is dropped without
     * merging. With a registered map it moves both listeners onto it, merges the old current map
     * into it when merge is set and they are different objects, and adopts it. currentFileName is
     * updated in both cases.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap incoming = getCacheMap(filename);
        if (incoming == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusBroadcaster;

            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            incoming.deleteListener = deleteListener;
            incoming.statusListener = statusBroadcaster;

            // The identity check stops a map from merging into itself when the registered map is
            // already the current one.
            if (merge && cacheMap != null && incoming != cacheMap) {
                incoming.mergeFrom(cacheMap);
            }

            cacheMap = incoming;
        }

        currentFileName = filename;
    }

    /**
     * Strict comparison of millisecond stamps; both start at zero, so nothing is pending until the
     * first status change or load. Example: a change at 1000 and a last save at 900 give true; a
     * SAVED received at 1200 makes it false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set semantics make a repeated key, as when both startDownload and the DOWNLOADING broadcast
     * add it, a no-op.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Null-safe membership test; false when no download is pending at all, since the set is then
     * null.
     */
    final boolean isDownloading(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }



    /**
     * Plain download: an existing cached copy is kept and nothing autoplays.
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each call returns the same builder with whatever text and progress
     * the last caller set; startDownload resets the text to empty and PROGRESS overwrites text and
     * bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, when a cached copy exists and overwrite is
     * false, or when a new download was queued. Returns false with nothing changed when there is
     * no map, the URI is null or empty, or the device is offline. A cache hit sets READY and
     * broadcasts ALREADY_IN_CACHE with the existing path instead of downloading.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (!overwrite && cacheMap.containsFile(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                // An entry can name a file that is no longer on disk; then the code falls through
                // and downloads it again.
                File file = new File(path);

                if (file.exists()) {
                    //already exists
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.galribex.azanaudiomp3.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Offline requests fall out to false without touching status or the counter.
            if (ConnectivityCheck.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a queued download counts: each that finishes, is cancelled or fails counts
                // this down in a receiver. The foreground notification is removed at zero.
                ++activeDownloads;
                // Each call uses the same notification id, so concurrent downloads share one
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);

                // Goes through statusBroadcaster, so the queued state is also stamped as a pending
                // change.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Makes sure the cache directory exists before a temp path inside it is handed
                // out.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                //each download gets a new path
                String dlPath = cacheMap.newTempPath(fromUri);
                cacheMap.setPath(fromUri, dlPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", fromUri);
                // Read back from the map after setPath, so the downloader writes to the new temp
                // path.
                intent.putExtra("com.galribex.azanaudiomp3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.galribex.azanaudiomp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now; if the current file changes
                // before it finishes, the receiver routes the result through AudioCacheUpdater as
                // well.
                intent.putExtra("com.galribex.azanaudiomp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.galribex.azanaudiomp3.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // decided, above, whether an existing copy ends the request.
                intent.putExtra("com.galribex.azanaudiomp3.extra.OVERWRITE", false); //overwrite

                // Passed to the downloader as the list of unacceptable response types, here only
                // text/html.
                ArrayList<String> invalidTypes = new ArrayList<>();
                invalidTypes.add("text/html");
                //rejected mime types
                intent.putStringArrayListExtra("com.galribex.azanaudiomp3.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);

                startService(intent);
                // Added after the service is started; the DOWNLOADING broadcast adds the same key
                // again, which the set ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Because a Service is a Context, this also overrides Context.deleteFile(String), so a
     * deleteFile(name) call on this service lands here. Returns true whenever the device is online
     * and the entry has a file, even if its path is empty and nothing is done; otherwise false. An
     * existing file is removed by FileDeleter and reported through the callback; a missing one
     * just has its flag cleared and status set to READY with no broadcast.
     */
    @Override
    public final boolean deleteFile(final String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && ConnectivityCheck.isConnected() && cacheMap.containsFile(fromUri)) {

            final String filePath = cacheMap.getFilePath(fromUri);

            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    //use fileDeleter
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if (result) {
                                // Flag false and READY is the same end state the code sets for a
                                // file that was already missing.
                                cacheMap.setFlag(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });

                    //execute
                    deleter.execute(filePath);
                } else {
                    //file does not exist
                    cacheMap.setFlag(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * This and the lookups and setters below forward to cacheMap and, without one, return an empty
     * item, false or an empty path, or do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.get(fromUri);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromUri);
        }

        return false;
    }

    @Override
    public final boolean containsFile(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsFile(fromUri);
        }

        return false;
    }

    @Override
    public final void setFlag(String fromUri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, value);
        }
    }

    @Override
    public final void setProgress(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, value);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }

        return "";
    }

    /**
     * Receives results from AudioCacheUpdater, which this service starts for downloads finished on
     * behalf of another cache file. SAVED fires the autoplay intent when asked and broadcasts
     * DOWNLOADED; when the key is still pending it also releases that download's slot. CANCELLED
     * and ERROR only release a still-pending slot and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galribex.azanaudiomp3.extra.KEY");
                // Results without a key cannot be matched to a download and are dropped.
                if (key == null || key.length() == 0) {
                    return;
                }

                String path = intent.getStringExtra("com.galribex.azanaudiomp3.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent iAutoplay = intent.getParcelableExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY_INTENT");
                    if (iAutoplay != null) {
                        try {
                            // A cancelled PendingIntent only means no autoplay; the download
                            // result is still reported.
                            iAutoplay.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if (isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    //dekrement counter, dan stopForeground klu sudah 0
                    --activeDownloads;
                    // Clamping at zero keeps a stray extra result from driving the counter
                    // negative. At zero the map is saved if changed and the foreground
                    // notification removed, so the service leaves the foreground only after its
                    // last counted download.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galribex.azanaudiomp3.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.galribex.azanaudiomp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galribex.azanaudiomp3.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A result is handled when it was tagged with the current
     * file name or the current map already has an entry for its URI; DOWNLOADED for another file
     * is also handed to AudioCacheUpdater. The action checks are separate ifs, but an intent has
     * one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String file = intent.getStringExtra("com.galribex.azanaudiomp3.extra.AUDIO_CACHE_FILENAME");
            // A download started before the current file changed carries the old name and so is
            // not the current file, even if its URI is in the new map.
            final boolean isCurrentFile = file != null && file.equals(currentFileName);

            if ("com.galribex.azanaudiomp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                // Re-adds the URI to the pending set, which also covers downloads the set does not
                // yet know about.
                if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.galribex.azanaudiomp3.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent iDownloading = new Intent();
                    iDownloading.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.DOWNLOADING");
                    iDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    iDownloading.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", fromUri);
                    iDownloading.putExtra("com.galribex.azanaudiomp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(iDownloading);
                }
            }

            if ("com.galribex.azanaudiomp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.galribex.azanaudiomp3.extra.TO_PATH");
                    // Flag true plus DOWNLOADED marks the entry as having a local copy; the status
                    // change is also stamped as pending.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent iAutoplay = intent.getParcelableExtra("com.galribex.azanaudiomp3.extra.AUTOPLAY_INTENT");
                        if (iAutoplay != null) {
                            try {
                                iAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the key is removed, because isDownloading is false
                    // afterwards. Results tagged with the current file always count down, matching
                    // the increment startDownload made when it queued them.
                    boolean unregister = isCurrentFile || isDownloading(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (unregister) {
                        //decreman, and stopForeground klu last active
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Downloads tagged with another cache file are recorded there too, but only when
                // file name, URI and path are all non-empty. Example: a download queued under
                // a.cache that finishes after b.cache became current still carries a.cache, so the
                // updater gets KEY, PATH and a.cache.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.galribex.azanaudiomp3.extra.TO_PATH");
                    if (file != null && !file.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {

                        Intent service = new Intent("com.galribex.azanaudiomp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                        // Copies every downloader extra, autoplay ones included, before the three
                        // keys below are set over them.
                        if (intent != null) {
                            //put extras in same intent
                            service.putExtras(intent.getExtras());
                        }
                        service.putExtra("com.galribex.azanaudiomp3.extra.AUDIO_CACHE_FILENAME", file);
                        service.putExtra("com.galribex.azanaudiomp3.extra.KEY", fromUri);
                        service.putExtra("com.galribex.azanaudiomp3.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, service);
                    }
                }
            }

            if ("com.galribex.azanaudiomp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                    final long progressBytes = intent.getLongExtra("com.galribex.azanaudiomp3.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.galribex.azanaudiomp3.extra.TOTAL_BYTES", 0L);

                    String toPath = intent.getStringExtra("com.galribex.azanaudiomp3.extra.TO_PATH");
                    if (toPath == null) {
                        toPath = "";
                    }

                    //gets filename without path
                    int index = toPath.lastIndexOf('/');
                    // Falls back to a backslash only when no forward slash exists; /cache/x.tmp
                    // becomes x.tmp, and a name with neither stays whole.
                    if (index < 0) {
                        index = toPath.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        toPath = toPath.substring(index + 1);
                    }

                    // setProgress takes ints, so the byte counts are cast; both default to zero
                    // when the extras are missing.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting under the foreground id replaces the foreground notification's
                    // content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.galribex.azanaudiomp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                    // CANCELLED is stamped as a change like any status, so the map is saved once
                    // the last download ends.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean unregister = isCurrentFile || isDownloading(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (unregister) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // With a message, the ERROR rebroadcast carries only ERROR_MESSAGE; without one it is
            // the generic error with an empty FILE extra. Neither carries the URI.
            if ("com.galribex.azanaudiomp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.galribex.azanaudiomp3.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent iError = new Intent();
                        iError.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.ERROR");
                        iError.addCategory(Intent.CATEGORY_DEFAULT);
                        iError.putExtra("com.galribex.azanaudiomp3.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(iError);
                    } else {
                        broadcastError();
                    }
                    boolean unregister = isCurrentFile || isDownloading(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (unregister) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Receives AudioCacheSaver results and acts only on the name currently being saved, so results
     * of superseded saves are ignored. Each outcome frees savingFileName and starts the queued
     * loader if a name is waiting; only SAVED records a save time.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped on receipt, so any change stamped before now, including one made
                    // while the saver ran, no longer counts as pending.
                    lastSaveTime = System.currentTimeMillis();
                    //Local broadcast
                    Intent iSaved = new Intent();
                    iSaved.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.SAVED");
                    iSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    iSaved.putExtra("com.galribex.azanaudiomp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(iSaved);

                    savingFileName = ""; //ready for other file
                    //check if there is queued filename, start loader
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    // The local CANCELLED carries the file name; the same broadcast is used for
                    // loader cancellations.
                    broadcastCancelled(filename);

                    savingFileName = ""; //ready for other file
                    //check if there is queued filename, start loader
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.galribex.azanaudiomp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = ""; //ready for other file
                    //check if there is queued filename, start loader
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }

                }
            }

        }
    }

    /**
     * Receives AudioCacheLoader results. A LOADED for the current file adopts the registered map
     * and broadcasts LOADED. With MERGE_AND_DELETE, a loaded map for another file absorbs the
     * current map, becomes current under currentFileName, and its own file is deleted, marked not
     * found and dropped from the registry. Other outcomes are reported only for the name in
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                final boolean mergeAndDelete = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete requests always return from this branch, so they never touch
                // loadingFileName.
                if (mergeAndDelete) {
                    boolean fileNotFound = false;
                    // The current file is never merged into itself.
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFileName)) {
                        AudioCacheMap incoming = getCacheMap(filename);
                        if (incoming != null) {
                            //do the merge
                            if (incoming != null) {
                                incoming.deleteListener = deleteListener;
                                incoming.statusListener = statusBroadcaster;

                                // The incoming map takes over the current map's entries, so
                                // entries recorded only in memory carry over.
                                if (incoming != cacheMap && cacheMap != null) {
                                    incoming.mergeFrom(cacheMap);
                                }

                                cacheMap = incoming;
                                // Registered under the current name, so the next save of
                                // currentFileName writes the merged map.
                                putCacheMap(AudioCacheService.this.currentFileName, cacheMap);
                            }
                            //delete the file
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolved the name inside the app's private files
                            // directory.
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean result) {
                                    }
                                });
                                // The delete outcome is ignored; the file is marked not found
                                // either way.
                                fileDeleter.execute(path);
                            }

                            // The mark is kept in preferences, so isMarkedNotFound still answers
                            // true for this name after the service or app restarts.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0) {
                                if (cacheMaps != null) {
                                    // Its map now lives under currentFileName, so the entry under
                                    // the old name is removed.
                                    cacheMaps.remove(filename);
                                }
                            }

                            // True once the merge and delete ran; only then is a change stamped
                            // and LOADED broadcast.
                            fileNotFound = true;
                        }
                    }

                    if (fileNotFound) {
                        // Stamped so the merged map counts as unsaved and saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // Without merge-and-delete only the current file's load is accepted; a LOADED for
                // any other name is ignored.
                if (filename.equals(currentFileName)) {
                    // merge=true folds the map held so far into the registered map when they
                    // differ, keeping entries added before the load finished.
                    setCurrentFile(filename, true);
                    //check if this is the queued filename
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // A load is stamped as a change, so saveIfChanged will write the adopted map
                    // back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = ""; //free for other file
                }

            } else if ("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
                // Only the name being loaded frees the slot; other cancellations are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }

            } else if ("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.MERGE_AND_DELETE", false);
                // A missing file during merge-and-delete is only recorded, with no broadcast and
                // no change to loadingFileName.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError(); //report as error
                    loadingFileName = "";
                }

            } else if ("com.galribex.azanaudiomp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.galribex.azanaudiomp3.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.galribex.azanaudiomp3.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are ignored entirely.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * DOWNLOADED carries the source URI as FROM_URI and the local file as TO_PATH, the same extras
     * as ALREADY_IN_CACHE.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", key);
        intent.putExtra("com.galribex.azanaudiomp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FROM_URI", key);
        intent.putExtra("com.galribex.azanaudiomp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one entry, carrying its key in FILE and a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.galribex.azanaudiomp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galribex.azanaudiomp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galribex.azanaudiomp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores true under notfound_ plus the name in the private AudioCacheService preferences.
     * apply writes asynchronously, so the mark is visible in memory at once but may reach disk
     * later. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences pref = context.getSharedPreferences( "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes; for the name data.bin it checks notfound_data.bin. The
     * name must not be null, since its length is read, and an empty name gives false without
     * opening preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences( "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (pref != null) {
                result = pref.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

}
