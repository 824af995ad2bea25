/*
 * Robolectric checks of the playlist screen working against a live AudioService. Each test
 * launches Audio75084 through AppHost and acts through clicks, menu items, recycler rows or the
 * seek bar listener. host.deliver() runs after each action, and the test then reads both the
 * service getters and the screen's views. Looper time is advanced so tracks progress, the paused
 * display changes and scheduled errors fire. One test builds a second AppHost to show that repeat
 * and shuffle settings carry over to a new service.
 */
package com.galribex.azanaudiomp3;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs as a user runs them on the playlist screen, with AudioService bound and
 * started as the app does. The host's media player knows the bundled tracks: Azan Makkah (2 s),
 * Azan Madinah (3 s) and Azan Fajr (1.5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {

    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    /**
     * Marks the launch as coming from the notification, which the screen treats as a reason not to
     * auto-play.
     */
    private static Intent fromNotification() {
        return AppHost.launcherIntent().putExtra("fromNotification", true);
    }

    /**
     * Returns only after host.deliver(), so whatever command the click starts has reached the
     * service before the caller asserts.
     */
    private void click(Audio75084 activity, int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    /**
     * Menu counterpart of click: the item is picked through the activity shadow, then delivered.
     */
    private void menu(Audio75084 activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    private static String text(Audio75084 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchAutoPlaysTrackZeroOrTheAutoPlayTrack() {
        // A plain launch auto-plays track 0. After STOP, a launch with AutoPlayTrack 2 plays Fajr
        // instead.
        Audio75084 activity = host.launch(AppHost.launcherIntent()).get();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Azan Makkah", text(activity, R.id.track_title));

        menu(activity, R.id.stop);
        host.launch(AppHost.launcherIntent().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isPlaying());
        assertEquals("Azan Fajr", service.getNowPlayingText());
    }

    @Test
    public void launchFromNotificationOrRecreatedDoesNotPlay() {
        // With fromNotification set, the AutoPlayTrack extra is ignored and nothing plays.
        ActivityController<Audio75084> controller = host.launch(fromNotification().putExtra("AutoPlayTrack", 2));
        assertTrue(service.isStopped());

        controller = host.launch(AppHost.launcherIntent().putExtra("AutoPlayTrack", 2));
        menu(controller.get(), R.id.stop);
        // Recreating the activity after STOP must not repeat the auto-play from its launch intent.
        // The title view then shows the no-track text.
        controller.recreate();
        host.deliver();
        assertTrue(service.isStopped());
        assertEquals("No track", text(controller.get(), R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndTheBarFollowsPauseResumeStop() {
        Audio75084 activity = host.launch(fromNotification()).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Row 1 of the recycler is Madinah. Tapping it plays that track and swaps the play button
        // for pause.
        list.getChildAt(1).performClick();
        host.deliver();
        assertEquals("Azan Madinah", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // Two seconds into the 3 s track, the bar's max equals the duration in ms, and its
        // progress lies from 2000 up to, but not including, 2100. The time views read 0:02 and
        // 0:03.
        idle(2000);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() < 2100);
        assertEquals("0:02", text(activity, R.id.time_current));
        assertEquals("0:03", text(activity, R.id.time_total));

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The elapsed view's visibility is sampled and compared again after 500 ms while paused,
        // because it changes over time rather than holding one value.
        View elapsed = activity.findViewById(R.id.time_current);
        int visibility = elapsed.getVisibility();
        idle(500);
        assertNotEquals(visibility, elapsed.getVisibility());

        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // Resumed where it paused, not from the start.
        assertTrue(service.getCurrentPosition() >= 2000);

        // STOP returns the bar to 0 and the elapsed text to 0:00.
        menu(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void prevNextChangeThePlayingTrackOrOnlyTheHighlight() {
        Audio75084 activity = host.launch(AppHost.launcherIntent()).get();
        // From Makkah (0), next gives Madinah (1). Two prevs then go to 0 and wrap to 2, Fajr.
        click(activity, R.id.next);
        assertEquals("Azan Madinah", service.getNowPlayingText());
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Azan Fajr", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // A service that holds no playlist of this screen keeps its track.
        service.setPlaylist(null);
        // The service no longer holds this screen's playlist, so next only moves the adapter's
        // highlight, from index 2 back to 0. The service keeps playing Fajr.
        click(activity, R.id.next);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(0, ((PlaylistAdapter) list.getAdapter()).playlist.getCurrentIndex());
        assertEquals("Azan Fajr", service.getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio75084 activity = host.launch(AppHost.launcherIntent()).get();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the bar's listener as a drag would (fromUser true) at 1500 ms. The service seeks
        // there, and the elapsed text shows 0:01 because the half second is dropped.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.deliver();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndSurviveARestart() {
        Audio75084 activity = host.launch(AppHost.launcherIntent()).get();
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The repeat indicator's tint while repeat is OFF, kept to show that the other modes
        // change it.
        Object offTint = repeat.getColorFilter();

        // The service holds an equivalent playlist of its own, as one the manager loaded.
        Playlist screenList = service.getPlaylist();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.folder = AppHost.FOLDER;
        Resources res = activity.getResources();
        Playlist own = builder.addTracks(res.getStringArray(R.array.Audio75084_track_files),
                res.getStringArray(R.array.Audio75084_track_titles),
                res.getStringArray(R.array.Audio75084_track_descriptions),
                res.getStringArray(R.array.Audio75084_track_types)).build();
        // From here the service holds its own playlist object, not the screen's, so mode changes
        // have to travel through the service.
        service.setPlaylist(own);

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
        // Turning shuffle on gives the service playlist an equal copy of the screen's shuffle
        // order, not the same list object.
        assertEquals(screenList.shuffleOrder, own.shuffleOrder);
        assertNotSame(screenList.shuffleOrder, own.shuffleOrder);
        // Each repeat click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The checked states
        // show their own toast.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNotEquals(offTint, repeat.getColorFilter());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // The menu sets the modes directly. The settings left here, ALL_TRACKS and SHUFFLE, are
        // the ones the new host must see.
        menu(activity, R.id.repeat_mode_all);
        menu(activity, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getShuffleMode());
        menu(activity, R.id.shuffle_mode_on);

        // A fresh AppHost and service stand in for a restart. Launching the screen there carries
        // both saved modes into the new service.
        host = new AppHost();
        service = host.service(AudioService.class);
        host.launch(AppHost.launcherIntent());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheTitleOrARowsTrack() {
        // Launched from the notification nothing plays, so share falls back to the activity title
        // string.
        Audio75084 activity = host.launch(fromNotification()).get();
        menu(activity, R.id.share);
        assertEquals("Listening to " + activity.getString(R.string.Audio75084_activity_title),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once Makkah plays, share uses the service's now-playing text.
        click(activity, R.id.play);
        menu(activity, R.id.share);
        assertEquals("Listening to Azan Makkah",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioItem item = service.getPlaylist().getItem(1);
        item.album = "Haram";
        item.artist = "Muezzin";
        // Selecting this context item shares Madinah, the track whose album and artist were just
        // set. Both are appended in parentheses after the title.
        RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        assertEquals("Listening to Azan Madinah (Haram, Muezzin)",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playbackErrorShowsTheServiceMessage() throws Exception {
        // Makkah's media info is looked up by the asset's file descriptor, start offset and
        // length, and an unknown error is scheduled 1000 ms in. The auto-played track 0 therefore
        // fails after one second. try-with-resources closes the descriptor.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(AppHost.FOLDER + "/azan_makkah.mp3")) {
            ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength())).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        Audio75084 activity = host.launch(AppHost.launcherIntent()).get();
        // By 1.5 s the error has fired. The player is no longer prepared, and the title view shows
        // the service's error message in place of the track title.
        idle(1500);
        assertFalse(service.isPrepared());
        assertEquals("Unable to play Azan Makkah", text(activity, R.id.track_title));
    }
}
