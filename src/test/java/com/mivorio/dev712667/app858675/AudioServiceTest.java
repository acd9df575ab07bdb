/*
 * Drives AudioService directly, through onStartCommand and setters, while a local broadcast
 * receiver records each player broadcast as "NAME" or "NAME:extra". The tests assert the exact
 * list of events each step produces. idle clears the list and advances the paused main looper, so
 * each list holds only the broadcasts of one step. The media info provider gives every source 1000
 * ms and no preparation delay, so idle(1000) plays a track through to its end.
 */
package com.mivorio.dev712667.app858675;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player service driven as a screen drives it; ShadowMediaPlayer plays 1 s tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The package prefix that is joined to the action, broadcast and extra names below.
     */
    private static final String P = "com.mivorio.dev712667.app858675.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver as looper tasks run, and cleared at the start of each idle.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsScreen() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring((P + "broadcast.").length());
                // The first extra present wins, in the order STATE, SEEK_POSITION,
                // NOW_PLAYING_TEXT, ERROR_MESSAGE. TRACK_CHANGED carries none of them, so it is
                // recorded by name alone.
                String extra = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                        : intent.hasExtra(P + "extra.SEEK_POSITION") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                events.add(extra == null ? name : name + ":" + extra);
            }
        }, filter);

        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a ServiceBinder whose serviceRef leads to the running service; later
        // calls go to that object.
        service = (AudioService)((ServiceBinder)controller.get().onBind(start)).serviceRef.get();

        playlist = new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(new String[] {"sounds/chime.wav", "sounds/bell.wav"}, new String[] {"Chime", "Bell"},
                        new String[0], new String[] {"asset", "asset"})
                .build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        // Disabling play on load means nothing plays until a test sends play.
        service.setPlayOnLoad(false);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private List<String> send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // An index of -2 leaves the TRACK_INDEX extra out; any other value, including -1, is sent.
        if (index != -2) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        return idle(0);
    }

    private List<String> idle(int ms) {
        events.clear();
        // idleFor moves the main looper's clock forward by ms and runs the tasks that fall due, so
        // idle(0) runs only what is already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return new ArrayList<>(events);
    }

    @Test
    public void playPauseResumeSeekStop() {
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Bell", "STATE_CHANGED:Playing"),
                send(service.getPlayAction(), 1));
        assertEquals("sounds/bell.wav", service.getCurrentItem().url);
        assertEquals(1000, service.getDuration());
        assertEquals(List.of("STATE_CHANGED:Paused"), send(service.getPauseAction(), -2));
        // The play button sends the current index: a paused track resumes.
        assertEquals(List.of("STATE_CHANGED:Playing"), send(service.getPlayAction(), playlist.getCurrentIndex()));
        service.seekTo(400);
        assertEquals(List.of("POSITION_CHANGED:400"), idle(0));
        assertEquals(400, service.getPosition());
        assertEquals(List.of("STATE_CHANGED:Stopped"), send(service.getStopAction(), -2));
        assertFalse(service.hasTrack());
        // After stop there is no track, and the position reads -1.
        assertEquals(-1, service.getPosition());
        // An unreadable track ends in an error.
        service.setPlaylist(new Playlist.PlaylistBuilder("bad", "Bad")
                .addTracks(new String[] {"sounds/none.wav"}, new String[] {"Missing"}, null, null).build());
        // The missing asset fails after it has been announced, so Stopped and the error come after
        // the title broadcast.
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Missing",
                "STATE_CHANGED:Stopped", "ERROR:Unable to play Missing"), send(service.getPlayAction(), 0));
    }

    @Test
    public void nextAndPrevious() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Bell", "STATE_CHANGED:Playing"),
                send(service.getNextAction(), -2));
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -2);
        assertEquals("Chime", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // The third event of a track start is its title. After 1000 ms, ONE_TRACK replays Bell,
        // ALL_TRACKS wraps from the last track to Chime, and OFF moves from Chime on to Bell.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Bell", idle(1000).get(2));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Chime", idle(1000).get(2));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Bell", idle(1000).get(2));
        // With repeat off, the end of the last track stops playback and leaves the index at 1.
        assertEquals(List.of("STATE_CHANGED:Stopped"), idle(1000));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void managerHooksHandOverAndReleaseLists() {
        service.setPlaylist(null);
        // The static hooks reach the running service. idle(0) before each check lets any work they
        // posted run, so the loaded list is installed and the expanded one is released.
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertSame(playlist, service.getPlaylist());
        AudioService.onPlaylistExpanded(playlist);
        idle(0);
        assertNull(service.getPlaylist());
    }
}
