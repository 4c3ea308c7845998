/*
 * Covers Playlist on its own: index queries at and beyond both ends, advancing and going back
 * under each repeat mode and reason, shuffling, and a save and load through PlaylistLoader that
 * must keep every field. The helpers tracks and describe are package-private, so
 * PlaylistManagerTest builds and compares playlists the same way.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Track i gets a loopback URL ending in i.mp3 and the title "T" + i, which also serves as its
     * description. Only the first track is typed "asset", so a saved copy has two track types to
     * keep.
     */
    static Playlist tracks(String id, int count) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1/" + i + ".mp3";
            titles[i] = "T" + i;
            types[i] = i == 0 ? "asset" : "http";
        }
        return new Playlist.PlaylistExpander(id, "name").addTracks(files, titles, titles, types).build();
    }

    /** Everything a saved playlist keeps, as one string. */
    static String describe(Playlist p) {
        // Fields are joined with "|" and each track adds "|uri,type,title,description". Two
        // playlists compare equal only when header, modes, current index and every track in row
        // order all match.
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.author + "|" + p.category + "|" + p.description
                + "|" + p.imageUrl + "|" + p.shuffleMode + "|" + p.repeatMode + "|" + p.getCurrentIndex());
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            s.append("|").append(item.uri).append(",").append(item.trackType).append(",").append(item.title).append(",").append(item.description);
        }
        return s.toString();
    }

    @Test
    public void cancelledExpanderAddsNoTracks() {
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "n");
        cancelled.cancel();
        // A cancelled expander ignores addTracks, so the built playlist is empty.
        assertEquals(0, cancelled.addTracks(new String[] {"a"}, new String[] {"A"}, new String[] {"d"}, new String[] {"asset"}).build().size());
    }

    @Test
    public void indexQueriesAtTheirEdges() {
        Playlist p = tracks("id", 3);
        // A new playlist has no current track: the index is -1 and the current item is null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        assertFalse(p.isValidIndex(-1));
        assertTrue(p.isValidIndex(0) && p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(3));
        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        assertEquals("T2", p.getCurrentItem().title);
        // An out-of-range index clears the current track to -1 instead of keeping the old index 2.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());

        Playlist copy = tracks("id", 3);
        // indexOf finds items and URIs taken from a separately built copy, so it matches by
        // content rather than by object.
        assertEquals(1, p.indexOf(copy.getItem(1)));
        assertEquals(2, p.indexOf(copy.getUri(2)));
        assertEquals(-1, p.indexOf("http://127.0.0.1/9.mp3"));
        // isSamePlaylist goes by the id given to tracks, so the copy matches and "other" does not.
        // isIdenticalTo is expected to be stricter and reject the copy.
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.isSamePlaylist(tracks("other", 3)));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.isIdenticalTo(copy));
    }

    @Test
    public void advanceAndPreviousFollowRepeat() {
        Playlist p = tracks("id", 3);
        // From no current track the first advance lands on 0; three more stop at the last index,
        // 2, because repeat is off.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.MANUAL);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing past 2 wraps to 0, and previous from 0 wraps back to 2; with
        // OFF, previous at 0 stays there.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track completes; a MANUAL advance still moves on, here
        // from 0 to 1.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentAndKeepsTheRows() {
        Playlist p = tracks("id", 5);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        // The shuffled order starts from the current track, 3, so it counts as played. Each of the
        // next four advances must reach a new index, covering all five tracks once.
        played.add(3);
        for (int i = 0; i < 4; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertTrue(played.add(p.getCurrentIndex()));
        }
        int last = p.getCurrentIndex();
        // At the end of the shuffled order with repeat off, advancing stays put; with ALL_TRACKS
        // it wraps to the start of that order, which is track 3 again.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());
        // Shuffle changes the play order only, not the rows: row 0 is still T0. Because the order
        // begins with 3, it cannot equal the unshuffled order 0 to 4.
        assertEquals("T0", p.getItem(0).title);
        assertFalse(p.hasSameOrder(tracks("id", 5)));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        Playlist p = tracks("id", 4);
        p.author = "au";
        p.imageUrl = "im";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Saving after the shuffle checks that the loader keeps the shuffled play order, not only
        // the fields describe covers.
        p.shuffle();
        new Playlist.PlaylistLoader(p).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = loader.toPlaylist(app);
        assertEquals(describe(p), describe(loaded));
        assertTrue(loaded.hasSameOrder(p));
    }
}
