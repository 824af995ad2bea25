/*
 * Robolectric tests of the download cache: AudioCacheService, the IntentServices it starts
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), AudioCacheMap and
 * FileFetcher. A local HttpServer on a free loopback port serves fixed answers, and a local
 * broadcast receiver records the last part of each AudioCache broadcast so tests can compare their
 * order. Robolectric only records the services the cache starts, so tests take those intents with
 * started() and run them by hand with run(). Three latches let the test thread control how far the
 * /slow.mp3 answer has got.
 */
package com.galribex.azanaudiomp3;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name; tests build the full names from it, such as P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.galribex.azanaudiomp3.";
    /**
     * 1 << 20 = 1048576 bytes.
     */
    private static final int MIB = 1 << 20;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only the part after the prefix. For example,
            // "com.galribex.azanaudiomp3.AudioCache.broadcast.DOWNLOADED" is stored as
            // "DOWNLOADED".
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    /**
     * Counted down by the /slow.mp3 handler once its first part is sent, so the test knows the
     * download is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets the /slow.mp3 handler send its second part.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 connection open until tearDown releases it.
     */
    private final CountDownLatch finish = new CountDownLatch(1);
    private HttpServer server;
    private String host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, so tests do not clash with other listeners.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg", 5000));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", 100));
        server.createContext("/gone.mp3", ex -> {
            // Length -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // Sends a little over 2 MiB, waits, sends as much again, then stalls until the test ends.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 8 MiB but sends only about 4.1 MiB, so the client never reaches the end of
            // the body.
            ex.sendResponseHeaders(200, 8 * MIB);
            try (OutputStream out = ex.getResponseBody()) {
                // 2 * MIB + 65536 = 2162688 bytes, a little past 2 MiB, so a reader waiting for a
                // full 2 MiB chunk gets it before the handler pauses.
                out.write(new byte[2 * MIB + 65536]);
                out.flush();
                requested.countDown();
                resume.await();
                out.write(new byte[2 * MIB + 65536]);
                out.flush();
                finish.await();
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Without an executor, HttpServer handles requests on its own dispatcher thread, so a
        // stalled /slow.mp3 would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();

        // FileDeleter runs at once; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AppHost clears the LocalBroadcastManager singleton, so the receiver must be registered
        // after this line; otherwise it would sit on the old instance.
        new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // A filter matches an intent only if it lists every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The service is created but not started; each test sends its own commands through
        // controller.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Releases a /slow.mp3 handler that may still be waiting, so no server thread stays
        // blocked after the test.
        resume.countDown();
        finish.countDown();
        controller.destroy();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Answers with size zero bytes under the given Content-Type and exact Content-Length.
     */
    private static void reply(HttpExchange ex, String type, int size) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, size);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(new byte[size]);
        }
    }

    /**
     * An explicit intent to AudioCacheService. For example, cacheAction("DOWNLOAD", u) has the
     * action "com.galribex.azanaudiomp3.AudioCache.action.DOWNLOAD" and u as FROM_URI.
     */
    private Intent cacheAction(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /** The last intent that started the given service. */
    private Intent started(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(context).getAllStartedServices()) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                // Later matches overwrite earlier ones, so the newest intent wins; the result is
                // null if none matches.
                found = intent;
            }
        }
        return found;
    }

    /** Starts an IntentService as the system does and waits until its worker and the main looper are idle. */
    private static <T extends IntentService> ServiceController<T> run(Class<T> service, Intent intent) {
        ServiceController<T> sc = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // mServiceLooper is IntentService's worker looper; idling it runs onHandleIntent, and
        // idling the main looper next delivers what the worker posted back.
        shadowOf((Looper) ReflectionHelpers.getField(sc.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return sc;
    }

    private void download(String url) {
        // The cache only starts FileDownloader; the second line runs that request to the end.
        controller.withIntent(cacheAction("DOWNLOAD", url)).startCommand(0, 1);
        run(FileDownloader.class, started(FileDownloader.class));
    }

    @Test
    public void downloadFetchesTheTrackWithProgressAndSendsTheAutoplayIntent() {
        String url = host + "/a.mp3";
        // The anonymous receiver cannot assign locals, so it writes into this array.
        final int[] progress = new int[2];
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification that receiver posted
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Runs after each PROGRESS broadcast and keeps the notification's latest values,
                // so the asserts see the final 5000 of 5000.
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                progress[0] = n.extras.getInt(Notification.EXTRA_PROGRESS);
                progress[1] = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, progressFilter);
        // A PendingIntent that starts AudioCacheService with action test.PLAY; the last assert
        // proves the cache fired it once the download finished.
        PendingIntent play = PendingIntent.getService(context, 1,
                new Intent("test.PLAY", null, context, AudioCacheService.class), 0);

        controller.withIntent(cacheAction("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        // Before the downloader runs, the item is only QUEUED and the service is already in the
        // foreground with the download notification.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(url).status);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        run(FileDownloader.class, started(FileDownloader.class));

        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals(5000, new File(cache.getFilePath(url)).length());
        assertEquals(5000, progress[0]);
        assertEquals(5000, progress[1]);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertEquals("test.PLAY", started(AudioCacheService.class).getAction());
    }

    @Test
    public void downloadAnswersFromTheCacheAndQueuesNothingOfflineAndRejectsHtml() {
        String url = host + "/a.mp3";
        download(url);
        String path = cache.getFilePath(url);
        // Clearing the started services lets started(FileDownloader.class) later see only requests
        // from this point on.
        shadowOf(context).clearStartedServices();
        broadcasts.clear();

        // A second DOWNLOAD of a cached URL sends only ALREADY_IN_CACHE, marks the item READY,
        // keeps its file path and leaves the foreground.
        controller.withIntent(cacheAction("DOWNLOAD", url)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE"), broadcasts);
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertEquals(path, cache.getFilePath(url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network counts as offline: the DOWNLOAD starts no FileDownloader and adds no
        // entry.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.withIntent(cacheAction("DOWNLOAD", host + "/b.mp3")).startCommand(0, 3);
        assertNull(started(FileDownloader.class));
        assertFalse(cache.hasEntry(host + "/b.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        shadowOf(cm).setActiveNetworkInfo(online);
        broadcasts.clear();
        // /page answers text/html, so the download ends in ERROR and its file is removed.
        download(host + "/page");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(host + "/page").status);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts);
        assertFalse(new File(cache.getFilePath(host + "/page")).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadButNotWhenOlderThanIt() throws InterruptedException {
        String url = host + "/slow.mp3";
        controller.withIntent(cacheAction("DOWNLOAD", url)).startCommand(0, 1);
        Intent request = started(FileDownloader.class);
        // The downloader is built by hand so later CANCEL commands reach this same instance while
        // its worker is busy on the stalled download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request)
                .create().startCommand(0, 1);
        // Waits until the first part has arrived, so the download is surely running when the
        // cancels come.
        requested.await();
        long started = request.getLongExtra(P + "extra.TIMESTAMP", 0);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url);

        // A cancel stamped 1 ms before the request is older than it, so the download must keep
        // running.
        downloader.withIntent(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", started - 1)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(url).status);

        // A cancel with the request's own timestamp stops it; resume then lets the server send
        // more, so the worker is not left waiting on the stalled read.
        downloader.withIntent(new Intent(cancel).putExtra(P + "extra.TIMESTAMP", started)).startCommand(0, 3);
        resume.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(cache.getItem(url).cached);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // The receiver listens for CANCELLED and DOWNLOADED, yet neither may be sent for a
        // cancelled download.
        assertEquals(Collections.singletonList("DOWNLOADING"), broadcasts);

        // A cancel without extras is the cancel-everything request
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class))
                .startCommand(0, 4);
    }

    @Test
    public void downloaderNamesTheFileInATargetFolderAfterTheUrl() {
        // With TO_PATH set to a folder, the file gets the last path segment of the URL, "a.mp3".
        File folder = context.getDir("downloads", Context.MODE_PRIVATE);
        run(FileDownloader.class, new Intent(context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", host + "/a.mp3").putExtra(P + "extra.TO_PATH", folder.getPath()));
        assertEquals(5000, new File(folder, "a.mp3").length());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = host + "/a.mp3";
        download(url);
        String path = cache.getFilePath(url);
        broadcasts.clear();

        // FileDeleter runs inline because of the executor set in setUp, but its result comes
        // through the main looper, hence the idle.
        controller.withIntent(cacheAction("DELETE", url)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(url).cached);
        assertFalse(cache.containsFile(url));
        assertEquals(Collections.singletonList("DELETED"), broadcasts);
    }

    @Test
    public void saveAndLoadGoThroughTheirServicesAndAPlaylistCacheIsMergedAndDeleted() throws IOException {
        String url = host + "/a.mp3";
        // As Audio75084 does on binding; the file does not exist yet, so its load reports ERROR
        cache.setCurrentFile("job4.dat", false);
        // setCurrentFile started an AudioCacheLoader; running it gives the ERROR broadcast.
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertEquals(Collections.singletonList("ERROR"), broadcasts);

        // A DOWNLOADED, cached entry gives the saved file something to bring back on load.
        cache.setStatus(url, CacheItem.Status.DOWNLOADED);
        cache.setFlag(url, true);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "job4.dat")).startCommand(0, 2);
        AudioCacheSaver saver = run(AudioCacheSaver.class, started(AudioCacheSaver.class)).get();
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertTrue(context.getFileStreamPath("job4.dat").exists());

        // Kept to show that loading replaces the map object instead of changing it in place.
        AudioCacheMap before = cache.cacheMap;
        controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "job4.dat")).startCommand(0, 3);
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        assertNotSame(before, cache.cacheMap);
        assertTrue(cache.getItem(url).cached);
        // ERROR from the first load of the missing file, then SAVED and LOADED, in that order.
        assertEquals(Arrays.asList("ERROR", "SAVED", "LOADED"), broadcasts);

        // A playlist's own cache file, as Audio75084 asks for it to be merged
        AudioCacheMap playlistCache = new AudioCacheMap(null);
        playlistCache.setStatus(host + "/p.mp3", CacheItem.Status.DOWNLOADED);
        playlistCache.save(context, "job4_playlist.dat");
        // MERGE_AND_DELETE merges the file into the current map, deletes the file and marks its
        // name as not found, as the asserts below check.
        run(AudioCacheLoader.class, new Intent(context, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "job4_playlist.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cache.hasEntry(host + "/p.mp3"));
        assertTrue(cache.getItem(url).cached);
        assertFalse(context.getFileStreamPath("job4_playlist.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(context, "job4_playlist.dat"));
        // The merge sends a fourth broadcast, at index 3.
        assertEquals("LOADED", broadcasts.get(3));
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsSavedByTheUpdater() throws IOException {
        String url = host + "/a.mp3";
        cache.setCurrentFile("job5_old.dat", false);
        controller.withIntent(cacheAction("DOWNLOAD", url)).startCommand(0, 1);
        Intent request = started(FileDownloader.class);
        // The download was requested under job5_old.dat, and the current file is switched before
        // it finishes.
        cache.setCurrentFile("job5_new.dat", false);

        run(FileDownloader.class, request);
        // The finished download belongs to the old cache file, so the cache starts
        // AudioCacheUpdater to write it there instead of into the current map.
        AudioCacheUpdater updater = run(AudioCacheUpdater.class, started(AudioCacheUpdater.class)).get();

        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertFalse(cache.hasEntry(url));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(context, "job5_old.dat");
        assertTrue(saved.containsFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertEquals(5000, new File(saved.getFilePath(url)).length());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void mergeKeepsTheFileOfAnEntryThatComesWithoutOne() {
        // fileName is the last segment of the path: "/x/a.mp3" gives "a.mp3".
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/x/a.mp3");
        map.setFlag("a", true);
        map.setStatus("b", CacheItem.Status.DOWNLOADED);
        map.setStatus("c", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("a", CacheItem.Status.PLAYING);
        other.setProgress("a", 7);
        other.setPath("b", "/x/b2.mp3");
        other.setStatus("b", CacheItem.Status.QUEUED);

        // "a" arrives with status and progress but no path, so it keeps its file and cached flag;
        // "b" brings a new path and status; "c", which other lacks, stays READY.
        map.mergeFrom(other);

        assertEquals("a.mp3", map.get("a").fileName);
        assertTrue(map.containsFile("a"));
        assertEquals(CacheItem.Status.PLAYING, map.getStatus("a"));
        assertEquals(7, map.get("a").progress);
        assertEquals("b2.mp3", map.get("b").fileName);
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("b"));
        assertEquals(CacheItem.Status.READY, map.getStatus("c"));
    }

    @Test
    public void fileRoundTripKeepsEveryEntry() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(host + "/a.mp3", "/x/1_a.mp3");
        map.setFlag(host + "/a.mp3", true);
        map.setProgress(host + "/a.mp3", 1234);
        map.setStatus(host + "/a.mp3", CacheItem.Status.PAUSED);
        map.setStatus(host + "/b.mp3", CacheItem.Status.ERROR);
        // Entry b has a status but no path, so it must load back without a file.
        map.save(context, "roundtrip.dat");

        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(context, "roundtrip.dat");

        CacheItem a = loaded.get(host + "/a.mp3");
        assertTrue(a.cached);
        // Only the file name part of "/x/1_a.mp3" is kept.
        assertEquals("1_a.mp3", a.fileName);
        assertEquals(1234, a.progress);
        assertEquals(CacheItem.Status.PAUSED, a.status);
        assertFalse(loaded.containsFile(host + "/b.mp3"));
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus(host + "/b.mp3"));
    }

    @Test
    public void fetcherRefusesErrorAnswersAndStopsWhenCancelled() throws IOException {
        File file = new File(context.getCacheDir(), "fetched.mp3");
        final List<Long> reports = new ArrayList<>();
        // For /slow.mp3 the total is 8 MiB, so chunks are 2097152 bytes; returning true at 2 MiB
        // or more stops the fetch at the first report.
        FileFetcher.ProgressCallback cancelAtFirstChunk = new FileFetcher.ProgressCallback() {
            long total;

            @Override
            public int getChunkSize() {
                // The cast applies to total before the division; 8388608 fits in an int.
                return (int) total / 4;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total = totalBytes;
            }

            @Override
            public boolean onProgress(long progressBytes) {
                reports.add(progressBytes);
                return progressBytes >= 2 * MIB;
            }
        };

        // A 404 and an answer whose type is on the rejected list must both throw and leave no file
        // behind.
        for (String path : new String[]{"/gone.mp3", "/page"}) {
            try {
                FileFetcher.download(host + path, file, "audio/*", Collections.singletonList("text/html"), cancelAtFirstChunk);
                fail(path);
            } catch (IOException expected) {
                assertFalse(file.exists());
            }
        }

        // A null rejected list accepts any type; the fetch still stops after one report and
        // deletes the partial file.
        FileFetcher.download(host + "/slow.mp3", file, "audio/*", null, cancelAtFirstChunk);
        assertEquals(1, reports.size());
        assertTrue(reports.get(0) >= 2 * MIB);
        assertFalse(file.exists());
    }
}
