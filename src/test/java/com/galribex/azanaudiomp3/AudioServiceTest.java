/*
 * Robolectric checks of AudioService, driven by start intents and by direct calls, against three
 * bundled tracks. A local-broadcast receiver set up in setUp records every state or error message
 * the service sends. Playlists are built from the resource arrays and given to the service with
 * setPlaylist before a PLAY, because the intents carry only a track index. The main looper is
 * advanced by fixed milliseconds so tracks can end. Results are read back through the service
 * getters, the recorded list and Robolectric shadows.
 */
package com.galribex.azanaudiomp3;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven by its start intents, with the bundled tracks Azan Makkah (2 s), Azan
 * Madinah (3 s) and Azan Fajr (1.5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix for the service's actions, broadcasts and extras; every such name below is
     * built by appending to it.
     */
    private static final String P = "com.galribex.azanaudiomp3.";

    private AppHost host;
    private AudioService service;
    /**
     * Filled in arrival order by the receiver from setUp. Each entry holds the STATE extra, or the
     * ERROR_MESSAGE extra when STATE is absent, so state changes and errors can be compared as one
     * ordered list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                broadcasts.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * Track i is entry i of each of the files, titles and types arrays, so the three arrays must
     * stay the same length and order.
     */
    private Playlist bundledPlaylist() {
        Resources res = host.app.getResources();
        return playlist(res.getStringArray(R.array.Audio75084_track_files),
                res.getStringArray(R.array.Audio75084_track_titles),
                res.getStringArray(R.array.Audio75084_track_types));
    }

    private Playlist playlist(String[] files, String[] titles, String[] types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.folder = AppHost.FOLDER;
        // The titles array also fills the descriptions slot, so each track's description equals
        // its title.
        return builder.addTracks(files, titles, titles, types).build();
    }

    /**
     * Callers pass -1 for actions such as PAUSE, STOP and NEXT, which act on the current track
     * rather than an index. The call returns only after host.deliver().
     */
    private void send(String action, int trackIndex) {
        host.app.startService(new Intent(P + "audio.action." + action, null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", trackIndex));
        host.deliver();
    }

    /**
     * Moves the main looper's clock forward and runs whatever falls due in that window, such as a
     * track's completion from the shadow media player.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndOrder() {
        Playlist playlist = bundledPlaylist();
        service.setPlaylist(playlist);

        // Fajr (index 2) lasts 1.5 s, so it has ended by 1.6 s. With repeat OFF and sequential
        // order the service stops, and the playlist stays on index 2.
        send("PLAY", 2);
        idle(1600);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK restarts Fajr at 1.5 s, so at 1.6 s it plays again about 100 ms in, which is
        // under its 1500 ms length.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 2);
        idle(1600);
        assertEquals("Azan Fajr", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1500);

        // Switching to ALL_TRACKS mid-track: the replayed Fajr ends about 1.4 s later, and because
        // it is the last track playback wraps to index 0, Makkah.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        idle(1500);
        assertEquals("Azan Makkah", service.getNowPlayingText());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        // With shuffle order 2, 0, 1: Fajr ends at 1.5 s, Makkah runs until 3.5 s, and Madinah
        // until 6.5 s. The checks at 1.6 s, 3.6 s and 6.6 s find Makkah, then Madinah, then a
        // stopped service, because Madinah is the last entry in the order.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        send("PLAY", 2);
        idle(1600);
        assertEquals("Azan Makkah", service.getNowPlayingText());
        idle(2000);
        assertEquals("Azan Madinah", service.getNowPlayingText());
        idle(3000);
        assertTrue(service.isStopped());
    }

    @Test
    public void everyTransitionIsBroadcastAndPlayingIsForeground() {
        service.setPlaylist(bundledPlaylist());
        send("PLAY", 0);
        // Playing puts the service in the foreground. The notification's title names the track,
        // and its content intent opens Audio75084 with fromNotification set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Azan Makkah", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio75084.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        send("PAUSE", -1);
        send("PLAY", 0);
        send("STOP", -1);
        // Only the first PLAY goes through Preparing. Resuming after PAUSE goes straight to
        // Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), broadcasts);
        // STOP leaves the foreground and also records Stopped in the playlist's playerState.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void remoteTrackStreamsAndAMissingOneFails() {
        // Gives the remote URL a 60 s duration with no preparation delay, so the shadow player can
        // prepare it. missing.mp3 is given no media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/adhan.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        service.setPlaylist(playlist(new String[] {"http://127.0.0.1/adhan.mp3", "missing.mp3"},
                new String[] {"Remote", "Missing"}, new String[] {"remote", "asset"}));

        send("PLAY", 0);
        // A track of type remote is played as a stream.
        assertTrue(service.isPlaying() && service.isStreaming());

        // Cleared so that only the NEXT outcome is compared.
        broadcasts.clear();
        send("NEXT", -1);
        // NEXT to the missing asset prepares, fails and stops, then broadcasts an error message
        // built from the track title. With nothing prepared, the duration reads -1.
        assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play Missing"), broadcasts);
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void playForAnotherPlaylistLoadsItAndPlaysTheTrackByTitle() throws Exception {
        Playlist screenPlaylist = bundledPlaylist();
        // Wrapped in a PendingIntent that the service can fire when a PLAY names a playlist it
        // does not hold.
        Intent load = Audio75084_PlaylistManager.createLoadIntent(host.app, "Audio75084_playlist.json");
        // onStartCommand is called directly. The PLAY's PLAYLIST_ID matches nothing in the
        // service, since no playlist was set, and it asks for index 1, titled Azan Madinah.
        service.onStartCommand(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", screenPlaylist.id)
                .putExtra(P + "extra.TITLE", "Azan Madinah")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)), 0, 1);
        // Instead of playing, the service fires the load intent and stays stopped until a playlist
        // arrives.
        assertEquals(load.getAction(), shadowOf(host.app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // The saved playlist now holds the track at another index.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screenPlaylist.id, screenPlaylist.source);
        builder.folder = AppHost.FOLDER;
        // In this order Madinah sits at index 2, not 1, so the service must find the requested
        // track by its title. The descriptions are three nulls.
        final Playlist loaded = builder.addTracks(new String[] {"azan_fajr.mp3", "azan_makkah.mp3", "azan_madinah.mp3"},
                new String[] {"Azan Fajr", "Azan Makkah", "Azan Madinah"}, new String[3],
                new String[] {"asset", "asset", "asset"}).build();
        // The playlist is handed over from a thread other than main. Idling the main looper then
        // runs whatever that call posted there, before the checks.
        Thread managerThread = new Thread(() -> AudioService.notifyPlaylistLoaded(loaded));
        managerThread.start();
        managerThread.join();
        shadowOf(getMainLooper()).idle();

        // The service keeps the delivered object itself and plays the track that matched by title.
        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
