/*
 * Checks Playlist's moves and shuffle on lists of URL tracks built by tracks(). At either end,
 * moves wrap unless repeat is OFF. Shuffling plays each track once per round and leaves the row
 * order as built.
 */
package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * count tracks whose URLs double as their titles, each typed url.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) files[i] = "http://example.com/" + i + ".mp3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.trackTypeDefaults = "url";
        return builder.addTracks(files, files, null, null).build();
    }

    @Test
    public void movesAtBothEndsFollowRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist list = tracks(3);
            list.repeatMode = mode;
            // On a fresh list, the first advance lands on index 0 and returns true in every mode.
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(0, list.getCurrentIndex());
            list.setCurrentIndex(2);
            // From index 2 of three, advance wraps to 0 unless repeat is OFF, where it stays at 2
            // and returns false.
            assertEquals(mode != Playlist.RepeatMode.OFF, list.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(mode == Playlist.RepeatMode.OFF ? 2 : 0, list.getCurrentIndex());
            list.setCurrentIndex(0);
            list.moveToPrevious();
            assertEquals(mode == Playlist.RepeatMode.OFF ? 0 : 2, list.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsEveryTrackAndTheRows() {
        Playlist list = tracks(6);
        Playlist sequential = tracks(6);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        assertFalse(list.sameTracks(sequential));
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            played.add(list.getCurrentIndex());
            list.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), played);
        // Six advances have covered all six tracks, so one more returns false.
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        // getItem keeps the built order, so shuffle changes the play order, not the rows.
        for (int i = 0; i < 6; i++) assertTrue(list.getItem(i).matches(sequential.getItem(i)));
    }
}
