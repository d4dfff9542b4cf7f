/*
 * Exercises Playlist and AudioItem through their public members under Robolectric, asserting only
 * what each call returns or leaves behind. Every playlist comes from the playlist helper, and each
 * test builds its own, so no state is shared between tests. Tests change public fields such as
 * repeatMode and playlistMode directly, then call next, previous, shuffle or setShuffleOrder. The
 * tests cover index movement under each repeat and shuffle mode, identity and lookups, a round
 * trip through a saved JSON file, and a round trip through a Parcel.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Playlist's order, repeat and shuffle rules, identity, persistence; AudioItem's types and parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of size tracks through PlaylistExpander from parallel arrays. Entry i gets
     * URL .../t<i>.mp3 and title T<i>, so a test can tell a track's index from its URL or title.
     * Every track gets the type name "file", and the third array is passed empty while the others
     * have size entries.
     */
    private static Playlist playlist(String id, int size) {
        final String[] files = new String[size];
        final String[] titles = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1:1/t" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = "file";
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name");
        return expander.expand(files, titles, new String[0], types).build();
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode() {
        final Playlist p = playlist("a/b", 3);
        // A fresh playlist has no current track (-1), so the first MANUAL next lands on index 0,
        // not 1.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        // OFF: the end of the list stops.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        // Under OFF a button press does not wrap either, and a refused move leaves the index at 2.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last index 2 of 3, the wrap goes to 0; previous from 0 then goes back to the
        // last index, 2.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK repeats at the end of a track, but a button still moves.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // setCurrentIndex places the position directly, whatever the repeat mode.
        p.setCurrentIndex(1);
        // TRACK_ENDED under ONE_TRACK returns true yet keeps index 1, so the same track plays
        // again.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // Back under OFF, previous at the first track returns false and does not wrap to the end.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        final Playlist p = playlist("a/b", 12);
        // The index is set before shuffle so the shuffled order can start from it; the wrap check
        // at the end relies on 5 being first.
        p.setCurrentIndex(5);
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        final Set<Integer> seen = new HashSet<>();
        seen.add(p.getCurrentIndex());
        // The loop ends when next returns false, which under the default OFF mode means the end of
        // the shuffled order; seen.add returning false would mean a track came twice.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue("played twice: " + p.getCurrentIndex(), seen.add(p.getCurrentIndex()));
        }
        // Twelve distinct indices, counting the starting one, mean the order is a permutation of
        // 0..11.
        assertEquals(12, seen.size());
        // Wrapping goes back to the first of the shuffled order, which is where it started.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(5, p.getCurrentIndex());
        // The list itself keeps its order.
        assertEquals("T0", p.getItem(0).title);
        assertEquals("T11", p.getItem(11).title);
    }

    @Test
    public void hasSameOrderComparesThePlayingOrder() {
        final Playlist a = playlist("a/b", 4);
        final Playlist b = playlist("a/b", 4);
        // Two playlists built the same way in sequential mode compare equal, and a playlist
        // compares equal to itself.
        assertTrue(a.hasSameOrder(b));
        assertTrue(a.hasSameOrder(a));
        b.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // An explicit permutation lets the test fix the order instead of depending on a random
        // shuffle.
        b.setShuffleOrder(new int[] {3, 1, 0, 2});
        // b now plays 3,1,0,2 while a still plays 0,1,2,3.
        assertFalse(a.hasSameOrder(b));
        a.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        a.setShuffleOrder(new int[] {3, 1, 0, 2});
        // Same mode and same permutation on both sides compare equal.
        assertTrue(a.hasSameOrder(b));
        assertFalse(a.hasSameOrder(null));
        // A shuffle without an order yet gets one when it is first needed.
        final Playlist c = playlist("a/b", 4);
        c.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // c never had shuffle or setShuffleOrder called, yet next from index -1 still succeeds.
        assertTrue(c.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void identityAndLookups() {
        final Playlist a = playlist("Audio1/list", 3);
        final Playlist b = playlist("Audio1/list", 3);
        final Playlist other = playlist("Audio2/list", 3);
        final Playlist shorter = playlist("Audio1/list", 2);
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(other));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.matches(b));
        // shorter has the same id but only two tracks: isSamePlaylist accepts it while matches
        // rejects it, so matches compares the tracks as well.
        assertTrue(a.isSamePlaylist(shorter));
        assertFalse(a.matches(shorter));
        // matches given a String returns false, even though the String equals the id.
        assertFalse(a.matches("Audio1/list"));
        // The folder is the part of the id before the slash: "Audio1/list" gives "Audio1".
        assertEquals("Audio1", a.assetFolder);

        // Index 3 is one past the end of three tracks and -1 is below the start; both give null
        // instead of throwing.
        assertNull(a.getItem(3));
        assertNull(a.getItem(-1));
        assertFalse(a.isValidIndex(3));
        // b's item 1 is a separate object with the same URL and title as a's, and indexOf still
        // finds it at 1, so the lookup goes by content, not by reference.
        assertEquals(1, a.indexOf(b.getItem(1)));
        assertEquals(2, a.indexOfUrl("http://127.0.0.1:1/t2.mp3"));
        assertEquals(-1, a.indexOfUrl("nothing"));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        // The key of track 0 is its URL.
        assertEquals("http://127.0.0.1:1/t0.mp3", a.getTrackKey(0));
        a.setCurrentIndex(2);
        assertTrue(a.isCurrentIndex(2));
        assertFalse(a.isCurrentIndex(1));
        assertEquals("T2", a.getCurrentItem().title);
        // An out-of-range index such as 7 resets the current index to -1; it is neither kept nor
        // clamped.
        a.setCurrentIndex(7);
        assertEquals(-1, a.getCurrentIndex());
        assertTrue(Playlist.ensureInitialized());
    }

    @Test
    public void theScreensSkeletonTakesItsIdNameAndFolderFromThePath() {
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // With only a path set, build gives a skeleton whose id is the whole path, whose name is
        // the part after the slash and whose folder is the part before it.
        builder.path = "Audio542430/playlist_983815_844351_542430";
        final Playlist skeleton = builder.build();
        assertEquals("Audio542430/playlist_983815_844351_542430", skeleton.id);
        assertEquals("playlist_983815_844351_542430", skeleton.name);
        assertEquals("Audio542430", skeleton.assetFolder);
        assertEquals(AudioService.State.Stopped, skeleton.playerState);
        // Expanding with the same id and name but no tracks gives a playlist that isSamePlaylist
        // accepts, so identity rests on the id, not on the tracks.
        final Playlist expanded = new Playlist.PlaylistExpander(skeleton.id, skeleton.name).build();
        assertTrue(expanded.isSamePlaylist(skeleton));
        assertEquals("Audio542430", expanded.assetFolder);
    }

    @Test
    public void saveAndLoadKeepModesOrderAndIndex() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist p = playlist("a/b", 4);
        p.title = "Title";
        p.imageUrl = "http://127.0.0.1:1/i.png";
        // Item fields set after building must also survive the save.
        p.getItem(0).album = "Album";
        p.getItem(0).artist = "Artist";
        p.getItem(0).year = "2001";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // A fixed permutation together with current index 3 lets the load be checked for both
        // order and position.
        p.setShuffleOrder(new int[] {2, 0, 3, 1});
        p.setCurrentIndex(3);
        // Saves under x.json through the application context; the loader below reads the same name
        // back.
        new Playlist.PlaylistLoader(p).save(context, "x.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "x.json");
        // createPlaylist builds a new Playlist from what load read, so q is a separate object,
        // compared with p through matches and hasSameOrder.
        final Playlist q = loader.createPlaylist(context);
        assertTrue(q.matches(p));
        assertTrue(q.hasSameOrder(p));
        assertEquals(3, q.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, q.repeatMode);
        assertEquals("Title", q.title);
        assertEquals("http://127.0.0.1:1/i.png", q.imageUrl);
        assertEquals("Album", q.getItem(0).album);
        assertEquals("Artist", q.getItem(0).artist);
        assertEquals("2001", q.getItem(0).year);

        final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader marked cancelled before load stays cancelled, and its createPlaylist returns
        // null even though x.json exists from the save above.
        cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
        cancelled.load(context, "x.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.createPlaylist(context));
    }

    @Test
    public void contentTypesDecideWhatAnItemIs() {
        final AudioItem asset = new AudioItem("a.wav", "A", "", AudioItem.ContentType.ASSET);
        final AudioItem file = new AudioItem("http://h/f.mp3", "F", "", AudioItem.ContentType.FILE);
        final AudioItem stream = new AudioItem("http://h/live", "S", "", AudioItem.ContentType.STREAM);
        // ASSET items are neither cacheable nor shareable, FILE items are both, and STREAM items
        // are shareable, not cacheable, and count as live.
        assertTrue(asset.isAsset());
        assertFalse(asset.isCacheable());
        assertFalse(asset.hasShareableUrl());
        assertTrue(file.isCacheable());
        assertTrue(file.hasShareableUrl());
        assertFalse(file.contentType.isLiveStream());
        assertTrue(stream.contentType.isLiveStream());
        assertFalse(stream.isCacheable());
        assertTrue(stream.hasShareableUrl());
        // fromTypeName ignores surrounding spaces and letter case: " Podcast " maps to PODCAST.
        assertEquals(AudioItem.ContentType.PODCAST, AudioItem.ContentType.fromTypeName(" Podcast "));

        // areSame treats two nulls as the same, and a single null on either side as different.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(file, null));
        assertFalse(AudioItem.areSame(null, file));
        // A copy is accepted as the same item by both areSame and isSameAs.
        assertTrue(AudioItem.areSame(file, file.copy()));
        assertFalse(file.isSameAs(null));
        assertFalse(file.isSameAs(AudioItem.empty()));
        assertTrue(file.isSameAs(file.copy()));
    }

    @Test
    public void anItemSurvivesAParcel() {
        final AudioItem item = new AudioItem("a.wav", "A", "desc", AudioItem.ContentType.ASSET);
        item.album = "Al";
        item.artist = "Ar";
        item.year = "1999";
        final Parcel parcel = Parcel.obtain();
        // After writing, the data position goes back to 0 so readParcelable starts from the
        // beginning; the class loader lets it find AudioItem's creator.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        final AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals("a.wav", back.url);
        assertEquals("A", back.title);
        assertEquals("desc", back.description);
        assertEquals("Al", back.album);
        assertEquals("Ar", back.artist);
        assertEquals("1999", back.year);
        // The content type survives as well, which isAsset shows.
        assertTrue(back.isAsset());
    }
}
