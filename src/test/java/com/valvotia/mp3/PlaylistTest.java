/*
 * Tests the playlist model without a service: a save and reload through PlaylistLoader, a file
 * that fails to load, M3U detection and fetching, how advance and previous move the current index
 * under each repeat and shuffle mode, the three comparison methods, and an AudioItem's Parcel
 * round trip. Playlists come from a helper whose tracks are t0.mp3, t1.mp3 and so on, with each
 * title doubling as its description and only index 1 remote.
 */
package com.valvotia.mp3;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The model's rules: saved form, expandable lists, play order under each mode, comparisons. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * For size 3 this gives files t0.mp3..t2.mp3, titles T0..T2 (also used as descriptions), and
     * types asset, remote, asset.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = i == 1 ? "remote" : "asset";
        }
        return new Playlist.Builder("owner", "Audio/playlist_1").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void savedPlaylistLoadsBackWithAllFields() throws Exception {
        Playlist p = playlist(2);
        p.folder = "music";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getItem(1).artist = "Artist";
        p.getItem(1).album = "Album";
        p.getItem(1).year = "1999";
        new Playlist.PlaylistLoader(p).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist q = loader.toPlaylist(context);

        // The loader records a positive timestamp for the file. The type reads back as AUTOMATIC
        // although the test never sets it.
        assertTrue(loader.timestamp > 0);
        assertEquals("owner", q.id);
        assertEquals("Audio/playlist_1", q.key);
        assertEquals("music", q.folder);
        assertEquals(Playlist.PlaylistType.AUTOMATIC, q.type);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertTrue(q.isSameContent(p));
        AudioItem item = q.getItem(1);
        assertEquals("T1", item.title);
        assertEquals("T1", item.description);
        assertEquals("Artist", item.artist);
        assertEquals("Album", item.album);
        assertEquals("1999", item.year);
        assertEquals(AudioItem.TrackType.REMOTE, item.source);
        // A field never set, such as track 0's artist, reads back as null.
        assertNull(q.getItem(0).artist);
    }

    @Test
    public void fileThatIsNoPlaylistFailsTheLoader() throws Exception {
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");

        assertTrue(loader.hasFailed());
        assertNull(loader.toPlaylist(context));
    }

    @Test
    public void listIsExpandableOnlyWithAnM3uEntry() {
        // The screen's types array given as the first argument makes the list expandable; its
        // files array in that place does not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio455076_track_types, R.array.Audio455076_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio455076_track_files, R.array.Audio455076_track_files));
    }

    @Test
    public void unreachableM3uListGivesNoPlaylist() throws Exception {
        // Port 0 lets the system choose a free port. The server has no contexts, so /missing.m3u
        // gets an error response and build returns null.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.m3u";
            Playlist.Builder builder = new Playlist.Builder("owner", "key");

            assertNull(builder.addTracks(new String[] {url}, new String[] {"L"}, new String[] {"D"}, new String[] {"m3u"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sequentialRepeatOffStopsAtEitherEnd() {
        Playlist p = playlist(3);

        // The first manual advance gives t0, and previous from there is null. One more advance
        // reaches t1, completion moves to t2, and a manual advance past the end returns null while
        // index 2 stays current.
        assertEquals("t0.mp3", p.advance(Playlist.AdvanceReason.MANUAL).uri);
        assertNull(p.previous());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("t2.mp3", p.advance(Playlist.AdvanceReason.COMPLETED).uri);
        assertNull(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysOnlyACompletedTrack() {
        Playlist p = playlist(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);

        // With ONE_TRACK, completion at index 2 returns the same track, but a manual advance from
        // there gives t0.
        assertEquals("t2.mp3", p.advance(Playlist.AdvanceReason.COMPLETED).uri);
        assertEquals("t0.mp3", p.advance(Playlist.AdvanceReason.MANUAL).uri);
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = playlist(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);

        // With ALL_TRACKS, completion at the last index wraps to t0, and previous from t0 wraps
        // back to t2.
        assertEquals("t0.mp3", p.advance(Playlist.AdvanceReason.COMPLETED).uri);
        assertEquals("t2.mp3", p.previous().uri);
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = playlist(10);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(4);
        // The shuffled order starts at the current index 4. Manual advances until null visit all
        // ten indices once, and previous then returns the same items in reverse, ending with null
        // at the first.
        p.shuffle();

        List<Integer> played = new ArrayList<>();
        played.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.MANUAL) != null) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(10, new HashSet<>(played).size());
        for (int k = played.size() - 2; k >= 0; k--) {
            assertSame(p.getItem(played.get(k)), p.previous());
        }
        assertNull(p.previous());
    }

    @Test
    public void listSetToShuffleWithoutAnOrderShufflesOnItsFirstStep() {
        // No shuffle() call is made, yet stepping through the list still plays all 20 tracks once
        // each, in an order that is not ascending.
        Playlist p = playlist(20);
        // as a screen does with its stored mode after a load
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;

        List<Integer> played = new ArrayList<>();
        while (p.advance(Playlist.AdvanceReason.MANUAL) != null) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(20, new HashSet<>(played).size());
        assertNotEquals(new ArrayList<>(new TreeSet<>(played)), played);
    }

    @Test
    public void comparisonsTellCopyObjectAndOrderApart() {
        Playlist a = playlist(10);
        Playlist b = playlist(10);

        // isSameAs holds for two separately built playlists with equal ids, and isIdenticalTo only
        // for the same object. isSameContent holds until b is shuffled, and changing b's id breaks
        // isSameAs.
        assertTrue(a.isSameAs(b));
        assertFalse(a.isIdenticalTo(b));
        assertTrue(a.isIdenticalTo(a));
        assertTrue(a.isSameContent(b));
        b.shuffle();
        assertFalse(a.isSameContent(b));
        b.id = "other";
        assertFalse(a.isSameAs(b));
    }

    @Test
    public void trackSurvivesAParcel() {
        AudioItem item = playlist(2).getItem(1);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        // The parcel is rewound to position 0 before CREATOR reads it back. The copy must match
        // the original under areSame, keep its year, and differ from an empty item.
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(AudioItem.areSame(copy, item));
        assertEquals("2001", copy.year);
        assertFalse(AudioItem.areSame(AudioItem.empty(), item));
    }
}
