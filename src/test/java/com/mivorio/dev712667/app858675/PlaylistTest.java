package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
            assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(0, list.getCurrentIndex());
            list.setCurrentIndex(2);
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
        assertTrue(list.sameTracks(list));
        assertFalse(list.sameTracks(sequential));
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            played.add(list.getCurrentIndex());
            list.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), played);
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        for (int i = 0; i < 6; i++) assertTrue(list.getItem(i).matches(sequential.getItem(i)));
    }

    @Test
    public void savesAndReadsBack() throws IOException {
        Playlist list = new Playlist.PlaylistBuilder(context).withResources(context, R.array.Audio432850_track_files,
                R.array.Audio432850_track_titles, R.array.Audio432850_track_descriptions, R.array.Audio432850_track_types).build();
        list.getItem(0).artist = "Artist";
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);
        assertEquals(list.size(), read.size());
        for (int i = 0; i < list.size(); i++) assertTrue(read.getItem(i).matches(list.getItem(i)));
        assertEquals("Artist", read.getItem(0).artist);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

        try {
            new Playlist.PlaylistLoader().open(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
