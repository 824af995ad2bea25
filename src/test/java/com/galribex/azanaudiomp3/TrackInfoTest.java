/*
 * Robolectric tests for the track-info feature of the Audio75084 screen. Each screen test launches
 * the activity and hands it a one-track playlist through the local broadcast the playlist manager
 * sends. It then picks the track-info context item, drains the paused AsyncTask executor and the
 * main looper, and reads the dialog's text views. A local HttpServer serves status pages,
 * playlists and tracks and counts every request, so tests can check which lookups reached the
 * network. closedPort gives an address no server answers. setUp must redirect AsyncTask work
 * before any activity starts it, and tearDown stops that work and the server.
 */
package com.galribex.azanaudiomp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The body carries seven comma fields. The parse test reads them as current listeners 12,
     * status 1, peak 40, max 100, unique 9, bitrate 128, then the song title, whose own comma
     * stays inside "Artist - Song, Live".
     */
    private static final String STATUS_PAGE = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
    /**
     * The dialog's expected texts join lines with the platform separator, so expectations are
     * built with it rather than a literal newline.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * AsyncTask work waits here until finishLookup calls runAll. Tests can therefore see the
     * progress dialog or cancel before a lookup runs, and hasQueuedTasks shows whether a lookup
     * was started at all.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Counts hits on every context of the one server; tests compare it with 0, 1 or 2 to tell
     * which URLs a lookup fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * Kept in a field so the scroll test can recreate the same activity.
     */
    private ActivityController<Audio75084> controller;

    @Before
    public void setUp() {
        // Must run before launch, so each AsyncTask the screen starts is held rather than run.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        // Drops any task a test left queued; the server exists only if serve was called, and
        // stop(0) closes it without waiting.
        background.shutdownNow();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsTheTagsOfItsFile() throws IOException {
        Audio75084 activity = launch();
        String[] files = activity.getResources().getStringArray(R.array.Audio75084_track_files);
        // The tags belong to the first track's own file, named as AppHost names the bundled files.
        try (AssetFileDescriptor afd = activity.getAssets().openFd(AppHost.FOLDER + "/" + files[0])) {
            // The shadow retriever matches metadata by data source, so the key uses this asset's
            // own descriptor, offset and length; a different offset or length would not find these
            // tags.
            DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }

        askTrackInfo(activity, 0);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // While the lookup is still queued, a progress dialog is the latest one and is showing.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        finishLookup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Once the lookup reports, the progress dialog managed under GET_TRACK_INFO_DIALOG is
        // expected to be gone.
        assertNull(shadowOf(activity).getDialogById(Audio75084.GET_TRACK_INFO_DIALOG));
        assertEquals(activity.getResources().getStringArray(R.array.Audio75084_track_titles)[0],
                shown(dialog, R.id.title_text));
        assertEquals("Muezzin", shown(dialog, R.id.artist_text));
        // No album tag was added, so both the album text and its heading are hidden.
        assertNull(shown(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2019", shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(activity.getResources().getStringArray(R.array.Audio75084_track_descriptions)[0],
                shown(dialog, R.id.description_text));
    }

    @Test
    public void bundledTrackThatCannotBeReadShowsTitleAndDescriptionOnly() {
        Audio75084 activity = launch();
        // Every descriptor maps to the key "bundled", so the tag and the exception below apply to
        // whichever asset is opened; the exception means the artist tag is never shown.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muezzin");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("bundled"), new IllegalArgumentException());

        // The file is not there at all: no lookup starts.
        handPlaylist(activity, "missing.mp3", "asset", "Gone");
        askTrackInfo(activity, 0);
        // For a file that is not among the assets nothing is queued, and the dialog shows the
        // playlist's title and description at once.
        assertFalse(background.hasQueuedTasks());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", shown(dialog, R.id.title_text));
        assertEquals("Gone", shown(dialog, R.id.description_text));

        // The retriever cannot read the file: TrackInfoTask reports no tags.
        handPlaylist(activity, "azan_makkah.mp3", "asset", "Makkah");
        askTrackInfo(activity, 0);
        finishLookup();
        assertEquals("Makkah", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
        // The task reference is cleared once the task has reported.
        assertNull(activity.pendingTask);
    }

    @Test
    public void liveStreamShowsTheServerStatusFromItsPlaylistsServer() throws IOException {
        String status = serve("/7.html", STATUS_PAGE);
        // The .pls lists the same server's /stream, so the expected two requests are the playlist
        // and the status page; the stream itself is never fetched.
        String pls = serve("/listen.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + status.replace("7.html", "stream") + "\n");
        Audio75084 activity = launch();
        handPlaylist(activity, pls, "stream", "A live stream");

        askTrackInfo(activity, 0);
        finishLookup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Playlist title, a blank line, then the song title from the status page.
        assertEquals("Radio" + NL + NL + "Artist - Song, Live", shown(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + activity.getString(R.string.metadata_peak_listeners, 40) + NL
                + activity.getString(R.string.metadata_max_listeners, 100) + NL
                + activity.getString(R.string.metadata_bitrate, 128), shown(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", shown(dialog, R.id.description_text));
        assertEquals(2, requests.get());
    }

    @Test
    public void liveStreamWhoseServerDoesNotAnswerIsNotAskedAgain() throws IOException {
        Audio75084 activity = launch();
        // Nothing listens on this port, so the lookup fails with a refused connection.
        handPlaylist(activity, "http://127.0.0.1:" + closedPort() + "/stream", "stream", "A live stream");

        askTrackInfo(activity, 0);
        finishLookup();
        assertEquals("Radio", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertNull(shown(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().cancel();

        // The second request for the same track is expected to queue no task and to show the
        // playlist text straight away.
        askTrackInfo(activity, 0);
        assertFalse(background.hasQueuedTasks());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Radio", shown(dialog, R.id.title_text));
        assertEquals("A live stream", shown(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTheStatusOfItsServer() throws IOException {
        serve("/7.html", STATUS_PAGE);
        // The song sits under /tracks while the status page is at the server root; a count of 1
        // means only the status page was fetched.
        String song = serve("/tracks/song.mp3", "");
        Audio75084 activity = launch();
        handPlaylist(activity, song, "remote", "A remote song");

        askTrackInfo(activity, 0);
        finishLookup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio" + NL + NL + "Artist - Song, Live", shown(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancelledLookupNeverReportsAndARecreatedScreenShowsTheDialogAtItsScrollPosition() throws IOException {
        String status = serve("/7.html", STATUS_PAGE);
        Audio75084 activity = launch();
        handPlaylist(activity, status.replace("7.html", "stream"), "stream", "A live stream");

        askTrackInfo(activity, 0);
        // Cancelled while still queued: running it afterwards makes no request, no info dialog
        // replaces the progress dialog, and the task reference is cleared.
        ShadowDialog.getLatestDialog().cancel();
        finishLookup();
        assertEquals(0, requests.get());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(activity.pendingTask);

        StringBuilder longText = new StringBuilder();
        // Two hundred lines make the description tall enough to scroll 300 pixels.
        for (int i = 0; i < 200; i++) {
            longText.append("Line ").append(i).append('\n');
        }
        // A closed port makes the lookup fail, so the dialog shows only the playlist text.
        handPlaylist(activity, "http://127.0.0.1:" + closedPort() + "/song.mp3", "remote", longText.toString());
        askTrackInfo(activity, 0);
        finishLookup();
        ScrollView scrollView = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 300);
        assertEquals(300, scrollView.getScrollY());

        Dialog old = ShadowDialog.getLatestDialog();
        // recreate saves and restores instance state; the flag and the scroll offset are expected
        // to survive it.
        Audio75084 recreated = controller.recreate().get();
        idle();
        assertTrue(recreated.showingTrackInfo);
        // The platform shows the saved managed dialog again; Robolectric leaves that to the caller.
        recreated.showDialog(Audio75084.TRACK_INFO_DIALOG);
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new dialog instance, yet the scroll offset of 300 is carried over.
        assertNotSame(old, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Radio", shown(dialog, R.id.title_text));
        assertEquals(300, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageLineGivesTheServersFigures() {
        TrackMetadata metadata = TrackMetadata.parse(STATUS_PAGE);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.serverStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live", metadata.getSongTitle());

        // parse gives null when the body has no comma line and also when a numeric field, here
        // "many", is not a number.
        assertNull(TrackMetadata.parse("<html><body>Server is down</body></html>"));
        assertNull(TrackMetadata.parse("<html><body>1,1,many,100,9,128,Song</body></html>"));
    }

    @Test
    public void failedLookupsReportTheirCodeAndThenNoMetadata() throws IOException {
        serve("/7.html", "<html><body>Server is down</body></html>");
        String stream = serve("/stream", "");
        String missingPlaylist = stream.replace("stream", "missing.pls");
        List<String> reports = new ArrayList<>();
        MetadataFetchTask.PlaylistLoadListener listener = new MetadataFetchTask.PlaylistLoadListener() {
            @Override
            public void onPlaylistLoaded(TrackMetadata metadata) {
                // An identity check: empty() is expected to return one shared instance.
                reports.add(metadata == TrackMetadata.empty() ? "empty" : "metadata");
            }

            @Override
            public void onPlaylistLoadFailed(String url, int errorCode) {
                reports.add(url + " " + errorCode);
            }
        };
        // The expected codes are -1 for this refused connection, -2 for the playlist the server
        // has no context for, and -3 for a stream whose status page does not parse. Each failure
        // is followed by an empty report.
        String noServer = "http://127.0.0.1:" + closedPort() + "/stream";

        new MetadataFetchTask(listener).execute(noServer);
        new MetadataFetchTask(listener).execute(missingPlaylist);
        new MetadataFetchTask(listener).execute(stream);
        TrackMetadata[] remote = new TrackMetadata[1];
        // A one-element array lets the lambda store the result.
        new RemoteInfoTask(metadata -> remote[0] = metadata).execute(stream);
        // All four tasks run together; the expected list assumes they run in the order they were
        // submitted.
        finishLookup();

        assertEquals(Arrays.asList(noServer + " -1", "empty", missingPlaylist + " -2", "empty", stream + " -3", "empty"),
                reports);
        assertSame(TrackMetadata.empty(), remote[0]);
    }

    private Audio75084 launch() {
        new AppHost();
        // setup takes the activity through create, start and resume; idle then delivers messages
        // it posted.
        controller = Robolectric.buildActivity(Audio75084.class, AppHost.launcherIntent()).setup();
        idle();
        return controller.get();
    }

    /**
     * Hands the screen a one-track playlist as the playlist manager does after loading one.
     */
    private void handPlaylist(Audio75084 activity, String url, String trackType, String description) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.folder = "Audio75084/playlist_505140_504518_75084";
        // The parallel arrays hold one entry each: URL, title, description and track type.
        Audio75084_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{url},
                new String[]{"Radio"}, new String[]{description}, new String[]{trackType}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.galribex.azanaudiomp3.Audio75084.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    private void askTrackInfo(Audio75084 activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);     // CONTEXT_MENU_GROUP_TRACK_INFO, as onCreateTrackContextMenu adds it
        activity.onContextItemSelected(item);
        idle();
    }

    private void finishLookup() {
        // The first idle delivers posted work that may submit tasks; runAll runs them, and the
        // second idle delivers their results on the main thread.
        idle();
        background.runAll();
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The text of a dialog's view, or null while the view is hidden.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returning null for a hidden view lets tests tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String serve(String path, String body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and every path in one test shares this
            // server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // Length -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // response.
            exchange.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static int closedPort() throws IOException {
        // Binding port 0 and closing the socket on return leaves a port where connections are
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
