/*
 * Robolectric checks of Audio75084_PlaylistManager's EXPAND, LOAD, SAVE and CANCEL actions, and of
 * how the running screen reacts to the manager's broadcasts. Each action is run by calling
 * onHandleIntent directly on the test thread. The local broadcasts it sends are collected and
 * reduced to the action name plus any STATUS extra, so they compare as plain strings. The
 * manager's current playlist is a static slot read and written with getCurrentPlaylist and
 * setCurrentPlaylist. setUp empties it, and the helpers fill it. Stored status is read through
 * getStatus.
 */
package com.galribex.azanaudiomp3;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action prefix comes from the manager itself. Action names, broadcast names and the
     * trimming in handle all depend on it.
     */
    private static final String PREFIX = Audio75084_PlaylistManager.getActionPrefix();
    /**
     * Extras use this fixed prefix, which differs from PREFIX.
     */
    private static final String EXTRA = "com.galribex.azanaudiomp3.PlaylistManager.extra.";
    private static final String FILENAME = "Audio75084_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Every broadcast the receiver gets. It is cleared at the start of each handle call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        // Empties the static current playlist so one test's playlist cannot leak into the next.
        Audio75084_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category match; send below adds that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistered so receivers from earlier tests stop adding to their lists.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, context, Audio75084_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // As Audio75084.expandPlaylist sends it, after handing over its playlist without tracks
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = "Audio75084/playlist_505140_504518_75084";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The empty playlist becomes the manager's current one, and EXPAND fills it from the
        // resource arrays named in the extras. The first test checks that its id, owner, folder
        // and repeat mode survive.
        Audio75084_PlaylistManager.setCurrentPlaylist(builder.build());
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio75084_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio75084_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio75084_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio75084_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Audio75084_PlaylistManager manager(Intent intent) {
        // The service is only created, not started. Callers run onHandleIntent themselves, so the
        // work completes before the call returns.
        return Robolectric.buildService(Audio75084_PlaylistManager.class, intent).create().get();
    }

    // Runs the intent as the worker thread would and returns the broadcasts it sent
    private List<String> handle(Audio75084_PlaylistManager manager, Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so it is idled before the receiver's
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Strips PREFIX and "broadcast.", so a PLAYLIST_NOT_LOADED with STATUS STALE becomes
            // "PLAYLIST_NOT_LOADED STALE", and one with no status stays just the name.
            result.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return result;
    }

    /**
     * Runs a full EXPAND with saving and returns the filled current playlist. It also leaves
     * FILENAME on disk for later loads.
     */
    private Playlist expandAndSave() {
        Intent expand = expandIntent();
        handle(manager(expand), expand);
        return Audio75084_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        final List<String> steps = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(
                "com.galribex.azanaudiomp3.Audio75084.PlaylistManager", Context.MODE_PRIVATE);
        // Reads getStatus at each preference change, which exposes the sequence of statuses the
        // manager stores.
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                steps.add(Audio75084_PlaylistManager.getStatus(context).name());
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(listener);

        Intent expand = expandIntent();
        Playlist empty = Audio75084_PlaylistManager.getCurrentPlaylist();
        // A PLAY for track 1 of this playlist waits in the service until the tracks are there
        AudioService service = host.service(AudioService.class);
        // The PLAY names the empty playlist by id and asks for track 1.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.galribex.azanaudiomp3.extra.TRACK_INDEX", 1)
                .putExtra("com.galribex.azanaudiomp3.extra.PLAYLIST_ID", empty.id), 0, 1);
        List<String> sent = handle(manager(expand), expand);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        // Each step stores an -ING status, then its finished status, with expanding before saving.
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), steps);
        Playlist expanded = Audio75084_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.getTrackCount());
        assertEquals("azan_makkah.mp3", expanded.getItem(0).url);
        // Expanding keeps the id, owner, folder and repeat mode of the empty playlist it started
        // from.
        assertEquals(Arrays.asList(empty.id, empty.ownerClassName, empty.folder, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(expanded.id, expanded.ownerClassName, expanded.folder, expanded.repeatMode));
        assertTrue(context.getFileStreamPath(FILENAME).exists());
        // The service receives the very same expanded object and carries out the waiting PLAY.
        assertSame(expanded, service.getPlaylist());
        assertTrue(service.isPlaying());
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Test
    public void loadReadsTheFileOrTellsWhyNot() throws Exception {
        Playlist saved = expandAndSave();
        // Index 2 is saved so the load can be shown to restore the position.
        saved.setCurrentIndex(2);
        Intent save = intent("SAVE").putExtra(EXTRA + "FILENAME", FILENAME);
        handle(manager(save), save);
        Audio75084_PlaylistManager.setCurrentPlaylist(null);

        Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
        Audio75084_PlaylistManager manager = manager(load);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, load));
        assertEquals(saved.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio75084_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(2, loaded.getCurrentIndex());
        // Loading keeps the saved lastUpdated value, not a new time.
        assertEquals(saved.lastUpdated, loaded.lastUpdated);
        assertEquals(PlaylistStatus.FRESH, Audio75084_PlaylistManager.getStatus(manager));

        // After 20 ms the same file is older than a 10 ms maximum age, so it is reported STALE and
        // not loaded.
        Thread.sleep(20);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(manager, load));
        // The intent from createLoadIntent loads the now-stale file, so no 10 ms limit applies to
        // it.
        Intent anyAge = Audio75084_PlaylistManager.createLoadIntent(context, FILENAME);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(manager, anyAge));

        Intent missing = intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json");
        // An absent file gives NOT_LOADED with NOT_FOUND. An empty name is instead an ERROR
        // broadcast with ERROR_LOADING.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(manager, missing));
        Intent noName = intent("LOAD").putExtra(EXTRA + "FILENAME", "");
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), handle(manager, noName));

        // Truncated JSON overwrites the file. Reading it gives NOT_LOADED with ERROR_LOADING, not
        // an ERROR broadcast.
        OutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(manager, anyAge));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsNone() {
        Intent save = intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json");
        Audio75084_PlaylistManager manager = manager(save);
        // setUp left no current playlist, so SAVE has nothing to write and reports ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), handle(manager, save));

        expandAndSave();
        // Once expandAndSave has filled the current playlist, the same manager writes a non-empty
        // saved.json.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(manager, save));
        assertTrue(context.getFileStreamPath("saved.json").length() > 0);
    }

    @Test
    public void cancelEndsLoadingAndExpanding() {
        expandAndSave();
        Intent cancel = intent("CANCEL");

        Intent load = Audio75084_PlaylistManager.createLoadIntent(context, FILENAME);
        Audio75084_PlaylistManager manager = manager(load);
        // CANCEL is delivered through onStartCommand before the LOAD is handled, and the LOAD then
        // ends with CANCELLED_LOADING.
        manager.onStartCommand(cancel, 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), handle(manager, load));

        Intent expand = expandIntent();
        manager = manager(expand);
        manager.onStartCommand(cancel, 0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), handle(manager, expand));
        // The cancelled status can still be read through getStatus afterwards.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio75084_PlaylistManager.getStatus(manager));
    }

    @Test
    public void managerResultsReachTheRunningScreen() {
        // A local AppHost takes the place of the field for this test.
        AppHost host = new AppHost();
        ActivityController<Audio75084> controller = host.launch(AppHost.launcherIntent());
        // Selecting track 1 plays Madinah, so the service's current URL is azan_madinah.mp3.
        controller.get().onTrackSelected(1);
        host.deliver();
        // The manager hands over an equivalent playlist whose file carried other settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(controller.get());
        builder.folder = "Audio75084/playlist_505140_504518_75084";
        builder.ownerClassName = Audio75084.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Fajr then Madinah, so the service's track sits at index 1 in this list.
        Playlist loaded = builder.addTracks(new String[]{"azan_fajr.mp3", "azan_madinah.mp3"},
                new String[]{"Azan Fajr", "Azan Madinah"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        Audio75084_PlaylistManager.setCurrentPlaylist(loaded);
        // A stale stored index, so only the search by URL can find the service's track
        host.service(AudioService.class).getPlaylist().setCurrentIndex(0);

        // On PLAYLIST_LOADED the screen hands the manager's playlist to the service and finds the
        // playing track by URL. It also shows the two rows and starts a SAVE in the manager.
        send(new Intent(PREFIX + "broadcast.PLAYLIST_LOADED"));
        assertSame(loaded, host.service(AudioService.class).getPlaylist());
        assertEquals(Playlist.RepeatMode.OFF, loaded.repeatMode);    // the stored mode wins
        assertEquals(1, loaded.getCurrentIndex());    // the service's track, found by URL
        assertEquals(2, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(PREFIX + "action.SAVE", shadowOf(context).getNextStartedService().getAction());

        // PLAYLIST_NOT_LOADED makes the screen start an EXPAND. It also sets a flag, visible in
        // its saved state, to start progress once the action is ready.
        send(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals(PREFIX + "action.EXPAND", shadowOf(context).getNextStartedService().getAction());
        assertTrue(savedState(controller).getBoolean("StartProgressWhenActionReady"));

        // An ERROR with status ERROR_EXPANDING clears that flag.
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "STATUS", "ERROR_EXPANDING"));
        assertFalse(savedState(controller).getBoolean("StartProgressWhenActionReady"));
    }

    private void send(Intent broadcast) {
        // The default category is added to fit the filters used here. The main looper is then
        // idled so registered receivers run before the caller checks anything.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the screen's state by having the controller save into a fresh Bundle.
     */
    private static Bundle savedState(ActivityController<Audio75084> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state;
    }
}
