/*
 * Checks Playlist's play order and comparisons on small lists built by PlaylistExpander: shuffling
 * around the current item, moving forward and back under each repeat mode, and the three ways two
 * lists compare.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Playlist rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist list(String id, String... files) {
        // Every item is typed audio, and each file name doubles as title and description, so items
        // are told apart by URI.
        String[] types = new String[files.length];
        Arrays.fill(types, "audio");
        return new Playlist.PlaylistExpander(id, "Audio454942/playlist").expand(files, files, files, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentItemAndPlaysEveryOtherOnce() {
        Playlist p = list("a", "0", "1", "2", "3", "4", "5");
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 3 keeps item 3 current. Five manual steps then visit the other five
        // once each, and a sixth runs off the end.
        p.shuffle();
        assertEquals("3", p.getCurrentItem().uri);

        Set<String> played = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            played.add(p.getCurrentItem().uri);
        }
        assertEquals(5, played.size());
        assertFalse(played.contains("3"));
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a", "0", "1", "2");

        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());       // OFF: the list ends
        p.setCurrentIndex(0);
        // With repeat off, stepping back from the first item stays on it; with all tracks it wraps
        // to the last.
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A single track repeats only on COMPLETED; a MANUAL step still moves on.
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());        // the track plays again
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void sameListChecks() {
        Playlist p = list("a", "0", "1", "2");
        // Lists with the same id count as the same list whatever their tracks, while isEqualTo
        // also needs the tracks in the same order.
        assertTrue(p.isSameAs(list("a", "9")));
        assertFalse(p.isSameAs(null));
        assertTrue(p.isEqualTo(list("a", "0", "1", "2")));
        assertFalse(p.isEqualTo(list("a", "0", "2", "1")));
        assertFalse(p.isEqualTo(list("b", "0", "1", "2")));

        Playlist shuffled = list("a", "0", "1", "2");
        assertTrue(p.sameTracks(shuffled));
        shuffled.setCurrentIndex(2);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, the play order differs but the track list does not, so sameTracks fails
        // and isEqualTo still holds.
        shuffled.shuffle();
        assertFalse(p.sameTracks(shuffled));         // it plays "2" first
        assertTrue(shuffled.isEqualTo(p));
    }
}
