/*
 * Checks Playlist and AudioItem under Robolectric: building from parallel arrays, stepping through
 * tracks in sequential and shuffle order under each repeat mode, identity comparison, parcel and
 * URL rules, and saving and loading a playlist file. Each test builds its own playlists through
 * the build helper, which types every track as an asset in one folder. The navigation tests set
 * order, repeatMode and the current index directly before each move, because every expected index
 * depends on that state.
 */
package com.galribex.azanaudiomp3;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Shared by the builder and by the file tests, which write into the app's private storage
     * through openFileOutput.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes the file names as all three string arrays so their lengths always match the types
     * array; with no names it yields an empty playlist, which the empty-navigation check relies
     * on.
     */
    private Playlist build(String folder, String... files) {
        String[] types = new String[files.length];
        // Every track gets the type name "asset"; the next test shows an unknown name such as
        // "tape" is refused.
        Arrays.fill(types, "asset");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The folder is set on the builder after construction; the isSameAs test shows that
        // playlists of different folders are not the same.
        builder.folder = folder;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void builderFailsOnBadArraysAndCancel() {
        String[] one = {"a.mp3"};
        // A third array shorter than the others makes build return null rather than a partial
        // playlist.
        assertNull(new Playlist.PlaylistBuilder(context).addTracks(one, one, new String[0], new String[]{"asset"}).build());
        assertNull(new Playlist.PlaylistBuilder(context).addTracks(one, one, one, new String[]{"tape"}).build());

        // The id-and-source constructor needs no context; after cancel, build returns null even
        // though the arrays are valid.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "source");
        builder.addTracks(one, one, one, new String[]{"stream"}).cancel();
        assertNull(builder.build());

        // The bundled tracks need no network
        assertFalse(Playlist.isExpandable(context));
    }

    @Test
    public void sequentialNavigationFollowsRepeatAtTheEnd() {
        Playlist playlist = build("music", "a.mp3", "b.mp3", "c.mp3");
        playlist.order = Playlist.PlaylistOrder.SEQUENTIAL;
        // In SEQUENTIAL order, moving back from the first of three tracks wraps to the last, index
        // 2, and reports true.
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // At the last track with repeat OFF, a completed track does not advance and the index
        // stays 2.
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index and still reports a move.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index back to 0.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // A MANUAL move wraps to 0 even with repeat OFF, so in these cases the repeat mode only
        // changes what a TRACK_COMPLETED advance does.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentIndex());

        // With no tracks both directions report false.
        Playlist empty = build("music");
        assertFalse(empty.moveNext(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.movePrevious());
    }

    @Test
    public void shuffleNavigationFollowsShuffleOrder() {
        Playlist playlist = build("music", "a.mp3", "b.mp3", "c.mp3", "d.mp3");
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(0, 1));    // does not fit: made again

        // The two-entry order cannot cover four tracks, so this move replaces it with a
        // permutation of 0 to 3, as the set check confirms.
        assertTrue(playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        ArrayList<Integer> order = playlist.shuffleOrder;
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
        // The move lands on the first entry of the new order, not on the old index plus one.
        assertEquals(order.get(0).intValue(), playlist.getCurrentIndex());
        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(order.get(1).intValue(), playlist.getCurrentIndex());
        // From position 1 of the order, two steps back pass position 0 and wrap to position 3.
        playlist.movePrevious();
        playlist.movePrevious();
        assertEquals(order.get(3).intValue(), playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Position 3 is the end of the order; with repeat OFF a completed track does not move and
        // the order is kept rather than reshuffled.
        assertFalse(playlist.moveNext(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(order, playlist.shuffleOrder);
    }

    @Test
    public void isSameAsComparesIdOwnerAndFolder() {
        Playlist playlist = build("music", "a.mp3", "b.mp3");
        Playlist again = build("music", "a.mp3", "b.mp3");
        // Repeat mode and current index differ from the first playlist, yet the two still count as
        // the same.
        again.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        again.setCurrentIndex(1);
        assertTrue(playlist.isSameAs(again));
        assertFalse(playlist.isSameAs(null));
        assertFalse(playlist.isSameAs(build("other", "a.mp3", "b.mp3")));
        // A playlist with fewer tracks still counts as the same, so the track list is not part of
        // the comparison.
        assertTrue(playlist.isSameAs(build("music", "a.mp3")));
    }

    @Test
    public void audioItemParcelAndUrlRules() {
        AudioItem item = new AudioItem();
        item.url = "HTTPS://host/a.mp3";
        item.title = "A";
        item.artist = "B";
        item.trackType = AudioItem.TrackType.REMOTE;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading, or CREATOR would read from the end of
        // the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Equality and hash code both survive the parcel round trip.
        assertEquals(item, copy);
        assertEquals(item.hashCode(), copy.hashCode());

        assertTrue(item.isRemote());
        assertTrue(item.isDownloadable());
        assertFalse(item.isAsset());
        item.trackType = AudioItem.TrackType.LIVE_STREAM;
        // A REMOTE track is downloadable; once its type is LIVE_STREAM it is not.
        assertFalse(item.isDownloadable());
        assertFalse(AudioItem.none().isRemote());

        assertEquals("http://host/a.mp3", AudioItem.normalizeUrl(" http://host/a.mp3/#t=10 "));
        AudioItem other = new AudioItem();
        other.url = "https://host/A.mp3#start";
        assertTrue(AudioItem.isSame(copy, other));
        assertFalse(AudioItem.isSame(copy, null));
        // Two nulls are the same; null against an item is not.
        assertTrue(AudioItem.isSame(null, null));
    }

    @Test
    public void playlistFileRoundTrip() throws IOException {
        Playlist playlist = build("music", "a.mp3", "http://host/b.mp3");
        playlist.ownerClassName = "Owner";
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        // shuffle fills shuffleOrder so the saved order can be compared after loading.
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.items.get(1).album = "Album";

        // PlaylistFile takes the playlist's state, write puts it on the stream and load reads it
        // back by name from the context's private files.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        DataOutputStream dos = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE));
        saved.write(dos);
        dos.close();

        Playlist.PlaylistFile loadedFile = new Playlist.PlaylistFile();
        loadedFile.load(context, "p.json");
        // The saved timestamp is read back unchanged.
        assertEquals(saved.timestamp, loadedFile.timestamp);
        Playlist loaded = new Playlist(loadedFile, context);
        assertTrue(loaded.isSameAs(playlist));
        // The fields are compared as one list so a mismatch shows them all; the trailing 1 is the
        // index set before saving.
        assertEquals(Arrays.asList(playlist.id, playlist.source, playlist.loadMode, playlist.order,
                        playlist.repeatMode, playlist.version, playlist.lastUpdated, playlist.shuffleOrder, 1),
                Arrays.asList(loaded.id, loaded.source, loaded.loadMode, loaded.order,
                        loaded.repeatMode, loaded.version, loaded.lastUpdated, loaded.shuffleOrder, loaded.getCurrentIndex()));
        // A playlist rebuilt from a file reports Stopped.
        assertEquals(AudioService.PlayerState.Stopped, loaded.playerState);
    }

    @Test
    public void playlistFileMissingOrDamaged() throws IOException {
        try {
            new Playlist.PlaylistFile().load(context, "missing.json");
            // fail runs only if load returns instead of throwing.
            fail();
        } catch (FileNotFoundException expected) {
            // no such file
        }

        DataOutputStream dos = new DataOutputStream(context.openFileOutput("bad.json", Context.MODE_PRIVATE));
        // JSON cut off after a key, so parsing ends mid-object.
        dos.writeBytes("{\"id\":\"x\",\"version\":");
        dos.close();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistFile.PlaylistFileState.ERROR, file.state);
        }
    }
}
